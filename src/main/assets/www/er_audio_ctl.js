// Injected into book pages: a tap on a sentence ([data-audio]) plays it through ERNative, the
// "全部播放" button plays every sentence in order; the native player reports which one plays.
(function () {
  if (window.__erAudioCtl || !window.ERNative || !document.body) return;
  window.__erAudioCtl = true;
  function items() { return Array.prototype.slice.call(document.querySelectorAll('[data-audio]')); }
  function abs(el) { return new URL(el.getAttribute('data-audio'), location.href).href; }
  function mark(file) {
    items().forEach(function (el) { el.classList.toggle('er-playing', el.getAttribute('data-audio') === file); });
  }
  window.__erAudioAt = function (i, file) { if (file) mark(file); };
  window.__erAudioEnd = function () { mark(null); };

  var style = document.createElement('style');
  style.textContent = '.er-playing{background:#FFF3C4}'
    + '#er-bar{position:fixed;top:8px;right:8px;z-index:2147483646}'
    + '#er-bar button{margin-left:6px;padding:8px 12px;border:0;border-radius:6px;background:#1E88E5;color:#fff}';
  document.head.appendChild(style);
  var bar = document.createElement('div');
  bar.id = 'er-bar';
  bar.innerHTML = '<button data-er="back">目录</button><button data-er="all">全部播放</button>';
  document.body.appendChild(bar);

  document.addEventListener('click', function (ev) {
    var ctl = ev.target.closest('[data-er]');
    if (ctl && ctl.getAttribute('data-er') === 'back') { ERNative.goBack(); return; }
    if (ctl) {
      if (ERNative.isPlaying()) { ERNative.stop(); return; }
      var list = items();
      ERNative.playList(JSON.stringify(list.map(abs)),
        JSON.stringify(list.map(function (el) { return el.getAttribute('data-audio'); })));
      return;
    }
    var el = ev.target.closest('[data-audio]');
    if (!el) return;
    mark(el.getAttribute('data-audio'));
    ERNative.play(abs(el));
  });
})();
