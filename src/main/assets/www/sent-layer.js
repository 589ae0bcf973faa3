// Injected into book pages after window.ERSentZh ({"English sentence": "中文"}): a tapped sentence
// shows its Chinese in a layer at the bottom of the page.
(function () {
  if (window.__erSentLayer || !document.body) return;
  window.__erSentLayer = true;
  var layer = document.createElement('div');
  layer.style.cssText = 'position:fixed;left:8px;right:8px;bottom:12px;padding:10px 14px;border-radius:8px;'
    + 'background:rgba(0,0,0,.8);color:#fff;font-size:16px;display:none;z-index:2147483646';
  document.body.appendChild(layer);
  document.addEventListener('click', function (ev) {
    var el = ev.target.closest('[data-audio]');
    var zh = el && window.ERSentZh && window.ERSentZh[el.textContent.trim()];
    layer.textContent = zh || '';
    layer.style.display = zh ? 'block' : 'none';
  });
})();
