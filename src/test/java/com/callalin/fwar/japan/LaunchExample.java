/*
 * Runs as a JUnit test only so that Robolectric provides an Android runtime; it asserts nothing
 * and reuses the launch, push and extras helpers of the other test classes.
 */
package com.callalin.fwar.japan;

import static com.callalin.fwar.japan.GcmPushTest.extras;
import static com.callalin.fwar.japan.GcmPushTest.push;
import static com.callalin.fwar.japan.GcmPushTest.setForeground;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.tornetor.plugintest.WifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start: does the hosts' part once. Android launches the game from its launcher entry, Unity's
 * scripts call the public helpers, and GCM delivers a push in the foreground and in the
 * background. Prints each answer and, through the log, what Unity is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void run() {
        // Sends every Log line to standard output as it is written, including the Unity messages
        // that the UnityPlayer stub logs.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== Android launches the game");
        // The stub anti-cheat licence refusal makes this launch print two OnHackDetected messages.
        Project30GameActivity game = Project30GameActivityTest.launch().get();

        System.out.println("== Unity's scripts call the helpers");
        System.out.println("IsConnectedInternet: " + game.IsConnectedInternet());
        System.out.println("IsConnectedMobile: " + game.IsConnectedMobile());
        game.SaveUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("fwarscheme://external/event?id=1")));
        System.out.println("GetCurrentUrlScheme: " + game.GetCurrentUrlScheme());
        // Quoted so that the empty cookie still shows.
        System.out.println("GetXigncodeCookie: \"" + game.GetXigncodeCookie() + "\"");
        WifiActivity wifi = new WifiActivity();
        wifi.normalFunc("Hello");
        // 50000 available blocks of 4096 bytes are 204,800,000 bytes, which in whole
        // 1,048,576-byte megabytes prints 195.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        System.out.println("GetSDCardCapacity: " + wifi.GetSDCardCapacity());
        System.out.println("IsWifiConnect: " + wifi.IsWifiConnect());

        System.out.println("== GCM delivers a push with the game in the foreground");
        setForeground(true);
        // In the foreground the push shows up as a logged Unity message, not a notification.
        push(extras("msgType", "guild", "message", "Guild war starts"));

        System.out.println("== GCM delivers a push with the game in the background");
        setForeground(false);
        push(extras("message", "See you at the castle"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Only the background push posts a notification, so this loop is expected to print one
        // line.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
