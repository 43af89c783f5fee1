/*
 * Tests the game activity under Robolectric and provides launch, sentToUnity and setConnected to
 * the other test classes. Messages to Unity are read from the log lines that the UnityPlayer stub
 * writes under its tag, and calls forwarded to the account SDK are read from that stub's log tag.
 */
package com.callalin.fwar.japan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.nexon.npaccount.NPAccountForUnity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class Project30GameActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches the game as Android does, from the manifest's launcher entry. */
    public static ActivityController<Project30GameActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the activity that the manifest marks as the launcher entry, so a wrong manifest
        // shows up here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and visible, as a real launch
        // does.
        return Robolectric.buildActivity(Project30GameActivity.class, intent).setup();
    }

    /** What Unity has been sent so far, in order. */
    public static List<String> sentToUnity() {
        // A new list on each call, so the result is a snapshot of the messages logged up to that
        // call.
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            sent.add(item.msg);
        }
        return sent;
    }

    public static void setConnected(ConnectivityManager cm, int type, boolean connected) {
        // Both the detailed and the plain state follow connected; the network is always marked
        // available with subtype 0.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void launchReportsTheLicenceRefusalToBothUnityObjects() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Project30GameActivity.class.getName(), intent.getComponent().getClassName());
        launch();

        List<String> sent = sentToUnity();
        // One message to each of the two objects, and nothing else.
        assertEquals(2, sent.size());
        // The payload is InitFail, the error code as 8 lowercase hex digits, then the same code as
        // a signed decimal.
        Matcher m = Pattern.compile("UnitySendMessage\\(GameApp, OnHackDetected, InitFail\\|([0-9a-f]{8})\\|(-?\\d+)\\)")
                .matcher(sent.get(0));
        assertTrue(sent.get(0), m.matches());
        // Both groups must be the same int, e.g. "ffffffff" parsed unsigned and "-1" both give -1.
        assertEquals(Integer.parseInt(m.group(2)), Integer.parseUnsignedInt(m.group(1), 16));
        assertEquals(sent.get(0).replace("GameApp", "PatchGUI(Clone)"), sent.get(1));
    }

    @Test
    public void resumeClearsNotificationsBackIsIgnoredAndResultsReachTheAccountSdk() {
        ActivityController<Project30GameActivity> controller = launch();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Posts a notification first so that the resume below has something to clear.
        nm.notify(1, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(nm).size());

        // Resuming the activity clears every notification of the app.
        controller.pause().resume();
        assertEquals(0, shadowOf(nm).size());

        controller.get().onBackPressed();
        // Back does not finish the game.
        assertFalse(controller.get().isFinishing());

        // A grant result of 0 is PERMISSION_GRANTED; the call must reach the account SDK stub with
        // its request code first.
        controller.get().onRequestPermissionsResult(5, new String[] {"android.permission.CAMERA"}, new int[] {0});
        assertTrue(ShadowLog.getLogsForTag(NPAccountForUnity.TAG).get(0).msg.startsWith("onRequestPermissionsResult(5, "));
    }

    @Test
    public void onlyNewFwarschemeLinksBecomeCurrent() {
        Project30GameActivity activity = launch().get();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fwarscheme://external/event?id=1"));
        // The manifest's filter sends fwarscheme links to the game activity.
        assertEquals(Project30GameActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        activity.SaveUrlScheme(link);
        assertEquals("fwarscheme://external/event?id=1", activity.GetCurrentUrlScheme());

        // Another scheme, a null intent and an intent without data all leave the current link
        // unchanged.
        activity.SaveUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("otherscheme://external/event?id=2")));
        activity.SaveUrlScheme(null);
        activity.SaveUrlScheme(new Intent(Intent.ACTION_VIEW));
        assertEquals("fwarscheme://external/event?id=1", activity.GetCurrentUrlScheme());

        // After a reset, saving the link that was already used gives "", so a handled link is not
        // taken again.
        assertTrue(activity.ResetCurrentUrlScheme());
        activity.SaveUrlScheme(link);
        assertEquals("", activity.GetCurrentUrlScheme());

        // A different fwarscheme link is accepted after the reset.
        activity.SaveUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("fwarscheme://external/event?id=3")));
        assertEquals("fwarscheme://external/event?id=3", activity.GetCurrentUrlScheme());
    }

    @Test
    public void internetIsWifiOrMobileAndMobileIsMobileOnly() {
        Project30GameActivity activity = launch().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);

        setConnected(cm, ConnectivityManager.TYPE_WIFI, true);
        setConnected(cm, ConnectivityManager.TYPE_MOBILE, false);
        // Internet counts Wi-Fi or mobile, while mobile counts only the mobile network.
        assertTrue(activity.IsConnectedInternet());
        assertFalse(activity.IsConnectedMobile());

        setConnected(cm, ConnectivityManager.TYPE_WIFI, false);
        setConnected(cm, ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(activity.IsConnectedInternet());
        assertTrue(activity.IsConnectedMobile());

        setConnected(cm, ConnectivityManager.TYPE_MOBILE, false);
        assertFalse(activity.IsConnectedInternet());
        assertFalse(activity.IsConnectedMobile());
    }
}
