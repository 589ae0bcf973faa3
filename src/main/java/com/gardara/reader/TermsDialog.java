/*
 * Shows the terms in a dialog before registration; only the agree button runs the caller's
 * callback, and the other button just closes the dialog.
 */
package com.gardara.reader;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/** 注册前的条款弹窗：同意则执行 onAgree，不同意只关闭。 */
public final class TermsDialog {

    private static final String TITLE = "《法律风险告知、知识产权声明及免责协议》";
    private static final String TEXT =
            "1. 本应用仅供学生课后自学英语使用，课本内容的知识产权归原出版方所有，请勿复制、传播或用于商业用途。\n\n"
            + "2. 会员权益以账号为准，一个账号的授权只用于已绑定的设备；转借、转售账号或激活码造成的损失由使用者自行承担。\n\n"
            + "3. 点读音频和译文仅供学习参考，如与课本不一致，以课本为准。\n\n"
            + "4. 因网络、设备或不可抗力导致暂时无法使用的，本应用不承担责任，会员期限不因此中断。\n\n"
            + "5. 注册即表示您是孩子的监护人，或已取得监护人同意。";

    private TermsDialog() {}

    /**
     * Closing the dialog with back or by tapping outside it runs nothing, the same as declining.
     */
    public static void show(Activity act, Runnable onAgree) {
        new AlertDialog.Builder(act)
                .setTitle(TITLE)
                .setMessage(TEXT)
                .setPositiveButton("同意", (d, w) -> onAgree.run())
                .setNegativeButton("不同意", null)
                .show();
    }
}
