/*
 * Exercises RenewActivity, the screen an unlicensed user reaches, against the server AppTest
 * provides. The tests click its buttons and read the toasts, dialogs, log lines, DownloadManager
 * requests and started intents it produces. open() builds the activity through resume and waits
 * until the contacts list from the server is filled in, so each test starts after that exchange.
 * Both the manual sync and a finished reward video end with the REFUSED toast, since the server
 * here does not activate the device.
 */
package com.gardara.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RenewActivityTest extends AppTest {
    /**
     * The toast expected whenever the server turns down activation, whether it was asked through a
     * sync or through an ad reward.
     */
    private static final String REFUSED = "授权服务暂不可用，本机未能激活";

    private RenewActivity open() {
        RenewActivity a = Robolectric.buildActivity(RenewActivity.class).setup().get();
        // Contacts arrive asynchronously; the wait ends once at least one row has been added.
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.contactsBox)).getChildCount() > 0);
        return a;
    }

    @Test
    public void accountShowsStatusAndContactsRefusesCodeAndSyncAndSwitchesAccount() {
        RenewActivity a = open();
        View root = a.getWindow().getDecorView();
        assertEquals("未开通会员", text(root, R.id.tvStatus));
        String contacts = screen(a.findViewById(R.id.contactsBox));
        assertTrue(contacts, contacts.contains("王老师  电话：13800000001  微信：reader_wang"));
        // tvNoContacts stays hidden because the list is not empty.
        assertEquals(View.GONE, a.findViewById(R.id.tvNoContacts).getVisibility());

        a.findViewById(R.id.btnCode).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = find(dlg.getWindow().getDecorView(), EditText.class);
        // Nine characters are typed, but the message reports 8, so the dash is not counted; the
        // code is refused on length with a toast.
        code.setText("ABCD-EFGH");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler post its toast before it is read.
        idle();
        assertEquals("激活码应为 20 位，当前只有 8 位，请核对后重输", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnSync).performClick();
        waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));

        // Switching accounts opens LoginActivity and finishes this screen.
        a.findViewById(R.id.btnSwitch).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewardVideoGoesThroughTheAdToTheServersRefusal() {
        // Loads the ad settings before the screen opens, so the first click already has a reward
        // video to show.
        AdConfig.refreshBlocking(RuntimeEnvironment.getApplication(), 5000);
        RenewActivity a = open();
        a.findViewById(R.id.btnRewardAd).performClick();
        // One show log per click; this first video is watched to its end, so its reward goes on to
        // the server and is refused.
        assertEquals(1, logs("AdManager", "激励视频展示"));
        waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));

        // closed before the reward: the caller hears so and nothing goes to the server
        TTRewardVideoAd.watchedToEnd = false;
        // With watchedToEnd false, showRewardVideoAd reports only shown and closed, so no reward
        // arrives and the user gets the unfinished-viewing toast.
        a.findViewById(R.id.btnRewardAd).performClick();
        assertEquals(2, logs("AdManager", "激励视频展示"));
        assertEquals("未完成观看，未获得奖励", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualUpdateCheckDownloadsTheNewApkAndInstallsItWhenDone() {
        RenewActivity a = open();
        // The check is asynchronous; the dialog appears once the server has named the newer
        // version.
        a.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dlg).getMessage().toString().contains("最新版本 v1.0.34"));

        // Install permission is granted ahead of time, so the positive button can go on to the
        // download.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The download id is kept in app_update preferences; it finds the request, whose URI must
        // be the server's files path for that version.
        long id = a.getSharedPreferences("app_update", Context.MODE_PRIVATE).getLong("download_id", -1);
        DownloadManager.Request req = shadowOf(dm).getRequest(id);
        assertEquals(server + "/files/reader-1.0.34.apk", shadowOf(req).getUri().toString());

        // Marks the download successful and broadcasts completion with its id to this package,
        // which must start a VIEW intent for the APK type.
        shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(a.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
