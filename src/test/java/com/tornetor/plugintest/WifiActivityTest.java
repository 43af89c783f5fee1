/*
 * Tests the plug-in's WifiActivity helpers, reusing launch, sentToUnity and setConnected from the
 * game activity's tests.
 */
package com.tornetor.plugintest;

import static com.callalin.fwar.japan.Project30GameActivityTest.launch;
import static com.callalin.fwar.japan.Project30GameActivityTest.sentToUnity;
import static com.callalin.fwar.japan.Project30GameActivityTest.setConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Environment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    @Test
    public void bothFuncsSendTheArgumentWithParkToWifiTest() {
        // The static and instance functions send the same message: the argument with "Park"
        // appended, to the Wifi object's WifiTest method.
        WifiActivity.staticFunc("a");
        new WifiActivity().normalFunc("b");
        assertEquals(Arrays.asList("UnitySendMessage(Wifi, WifiTest, aPark)", "UnitySendMessage(Wifi, WifiTest, bPark)"),
                sentToUnity());
    }

    @Test
    public void sdCardCapacityIsWholeMegabytesRoundedDown() {
        // 1000 available blocks of 4096 bytes: 3.9 MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
        // 4,096,000 bytes divided by 1,048,576 is 3.906, and the fraction is dropped.
        assertEquals(3, new WifiActivity().GetSDCardCapacity());
    }

    @Test
    public void wifiConnectReadsTheUnityActivitysWifi() {
        // A launched game activity is needed first; WifiActivity itself is created with new, never
        // started, and the test sets Wi-Fi on that game activity's ConnectivityManager.
        Activity activity = launch().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);

        setConnected(cm, ConnectivityManager.TYPE_WIFI, true);
        assertTrue(new WifiActivity().IsWifiConnect());

        setConnected(cm, ConnectivityManager.TYPE_WIFI, false);
        assertFalse(new WifiActivity().IsWifiConnect());

        // a device without Wi-Fi has no network info for it
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Missing Wi-Fi info reads as not connected instead of throwing.
        assertFalse(new WifiActivity().IsWifiConnect());
    }
}
