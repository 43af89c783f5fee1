/*
 * Drives pushes through GcmBroadcastReceiver into GcmIntentService under Robolectric and checks
 * where each one lands: a status-bar notification when the game is not the top task, a message to
 * Unity's NPAccount object when it is, or nowhere. setForeground fakes the running-task list, and
 * push sends the GCM broadcast, lets the receiver start the service, then runs the service's
 * handling on the test thread. Results are read back from the Unity log lines (via sentToUnity),
 * the shadow NotificationManager and the latest wake lock. Other test classes reuse setForeground,
 * push and extras.
 */
package com.callalin.fwar.japan;

import static com.callalin.fwar.japan.Project30GameActivityTest.sentToUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
    /**
     * The test strips this prefix and the final ")" to get the JSON payload of a foreground push.
     */
    private static final String TO_UNITY = "UnitySendMessage(NPAccount, OnReceiveNotification, ";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** Sets the top task as a device has it: the game in the foreground, the home screen otherwise. */
    public static void setForeground(boolean foreground) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Only the top activity of the single task is set; the tests expect a launcher on top to
        // count as background.
        task.topActivity = foreground ? new ComponentName(app, Project30GameActivity.class)
                : new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Delivers a push as GCM does, then handles the service intent that the receiver started. */
    public static void push(Bundle extras) {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver gets this only if its registered filter matches the action and the package
        // category and the permission check passes.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtras(extras), Manifest.permission.C2D_MESSAGE);
        // Broadcasts are queued on the main looper; idling it runs onReceive, whose
        // startWakefulService call queues the service intent that the next line reads.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one started intent, so every push consumes the one its own broadcast
        // produced.
        Intent started = shadowOf(app).getNextStartedService();
        // The shadow does not run the service by itself, so onHandleIntent is called directly and
        // has finished before push returns.
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    /**
     * Takes key, value pairs, all as strings; extras("message", "hi") holds one key, and an odd
     * count throws when i + 1 passes the end.
     */
    public static Bundle extras(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return extras;
    }

    /**
     * startWakefulService acquires the wake lock, so false here shows the service completed the
     * wakeful intent.
     */
    private static boolean wakeLockHeld() {
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void backgroundPushBecomesOneNotificationThatOpensTheGame() {
        setForeground(false);
        push(extras("message", "See you at the castle"));

        // Exactly one notification, so a push is not posted twice.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_BAR_ID);
        assertEquals("Project30", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at the castle", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The small icon is looked up by resource name so the test does not depend on a generated
        // id.
        assertEquals(app.getResources().getIdentifier("ic_launcher", "drawable", app.getPackageName()),
                n.getSmallIcon().getResId());
        // Auto-cancel: tapping the notification removes it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Project30GameActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(sentToUnity().isEmpty());
        assertFalse(wakeLockHeld());

        // screen on but the game has no task: the running-task list is empty
        nm.cancelAll();
        // Clears the list that setForeground had set.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        push(extras("message", "Your troops are back"));
        assertEquals("Your troops are back",
                shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_BAR_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void foregroundPushGoesToUnityWithAllSixKeys() throws Exception {
        setForeground(true);
        push(extras("message", "Guild war starts", "msgType", "guild"));

        assertEquals(1, sentToUnity().size());
        String sent = sentToUnity().get(0);
        assertTrue(sent, sent.startsWith(TO_UNITY));
        // With TO_UNITY stripped, only the JSON object and a trailing ")" remain.
        JSONObject json = new JSONObject(sent.substring(TO_UNITY.length(), sent.length() - 1));
        // The push carried two keys; the other four are filled with the defaults asserted below.
        assertEquals(6, json.length());
        assertEquals("guild", json.getString("msgType"));
        assertEquals("", json.getString("senderNPSN"));
        assertEquals("Guild war starts", json.getString("message"));
        assertEquals(0, json.getInt("notificationID"));
        assertFalse(json.getBoolean("repeat"));
        assertFalse(json.getBoolean("isLocalPush"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushFromGoogleIsOnlyLogged() {
        setForeground(false);
        // A registration-reset push from Google's instance-id sender is neither shown nor sent to
        // Unity.
        push(extras("CMD", "RST_FULL", "from", "google.com/iid"));

        assertEquals(0, shadowOf(nm).size());
        assertTrue(sentToUnity().isEmpty());
    }

    @Test
    public void pushTypeSetToZeroIsDroppedAndAnUnreadableOptionsFileLeavesItOn() throws IOException {
        setForeground(true);
        File options = new File(app.getCacheDir(), "nativePlatformOption.txt");
        // The "meta" value names the key looked up in the options file's JSON.
        Bundle event = extras("meta", "event", "message", "Double drops today");

        // "event" set to 0 drops the push, even in the foreground.
        write(options, "{\"event\": 0}");
        push(event);
        assertTrue(sentToUnity().isEmpty());

        // Text that is not JSON cannot turn the type off, so the push is delivered.
        write(options, "event off");
        push(event);
        assertEquals(1, sentToUnity().size());
    }

    @Test
    public void otherMessageTypeDeliversNothingAndReleasesTheWakeLock() {
        setForeground(true);
        // A message_type other than the stub's "gcm" default is skipped, yet the wake lock is
        // still released.
        push(extras("message_type", "deleted_messages", "message", "lost"));

        assertTrue(sentToUnity().isEmpty());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void localPushTakesTheSameForegroundAndBackgroundSplit() {
        Bundle local = extras("message", "Stamina is full");
        // Set separately because extras only stores strings.
        local.putBoolean("isLocalPush", true);

        setForeground(true);
        // onLocalPush is static and skips the receiver and service.
        GcmIntentService.onLocalPush(app, local);
        assertEquals(1, sentToUnity().size());
        assertTrue(sentToUnity().get(0).contains("\"isLocalPush\":true"));
        assertEquals(0, shadowOf(nm).size());

        setForeground(false);
        GcmIntentService.onLocalPush(app, local);
        // Still one, because the background call adds a notification and no Unity message.
        assertEquals(1, sentToUnity().size());
        assertEquals("Stamina is full",
                shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_BAR_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
