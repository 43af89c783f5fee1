/*
 * Offers helpers for Unity: two echo methods that send their input plus a fixed suffix to the
 * Unity object "Wifi", a free-space query for external storage in megabytes, and a Wi-Fi check
 * that uses the current Unity activity.
 */
package com.tornetor.plugintest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class WifiActivity {
	
	private int MEGABYTE = 1024 * 1024;

	public static void staticFunc(String temp)
	{
		Log.i("Unity", "In staticFunc");
		UnityPlayer.UnitySendMessage("Wifi", "WifiTest", temp+"Park");
	}
	
	public void normalFunc(String temp)
	{
		Log.i("Unity", "In normalFunc");
		UnityPlayer.UnitySendMessage("Wifi", "WifiTest", temp+"Park");		
	}
	
	public long GetSDCardCapacity()
	{
		Log.i("Unity", "GetSDCardCapacity");
		
		// -1 is returned when the storage query throws.
		long ret = -1; 
		
		try {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()); 
			statFs.restat(Environment.getExternalStorageDirectory().getPath());
			long blockSize = statFs.getBlockSize(); 
			long availableBlocks = statFs.getAvailableBlocks(); 
			// For example, 262144 available blocks of 4096 bytes is 1073741824 bytes, which
			// divided by 1048576 gives 1024.
			ret = (availableBlocks * blockSize) / MEGABYTE;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		Log.i("Unity", "Result value : " + ret);
		
		return ret;
	}
	
	public boolean IsWifiConnect()
	{
		Log.i("Unity", "IsWifiConnect");
		boolean ret = false;
		ConnectivityManager connMngr = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null on a device without Wi-Fi
		NetworkInfo wifiInfo = connMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A link that is still connecting also counts as connected.
		ret = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
		Log.i("Unity", "IsWifiConnect value : " + ret);
		
		return ret;
	}
}
