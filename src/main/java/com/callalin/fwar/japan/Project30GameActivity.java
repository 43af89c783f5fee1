package com.callalin.fwar.japan;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;

import com.androidnative.AndroidNativeBridge;
import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.util.ArrayList;

import kr.co.nexon.npaccount.NPAccountForUnity;

public class Project30GameActivity extends AndroidNativeBridge implements XigncodeClientSystem.Callback
{    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// permitAll lifts every StrictMode thread check, so disk or network work on the main
		// thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// system services used by the connectivity and notification helpers
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// XigncodeClient initialization
		int s = XigncodeClient.getInstance().initialize(this, "YOUR_XIGNCODE_LICENSE", "", this);
		// Any nonzero status is reported to Unity as a detection with info "InitFail".
		if (s != 0) {
			OnHackDetected(s, "InitFail");
		}
    }
    
    @Override
    public void onBackPressed() {
	   // Skipping super means the back button does nothing.
	   return;
	}

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
		// Results are passed to NPAccountForUnity after the base class has seen them.
		NPAccountForUnity.getInstance(this).onActivityResult(this , requestCode, resultCode, data);
    }
   
    @Override
    public void onDestroy()
    {
		// The client is cleaned up before the activity itself is torn down.
		XigncodeClient.getInstance().cleanup();
	    super.onDestroy();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	XigncodeClient.getInstance().onPause();
    }
    
    @Override 
    protected void onResume() {
    	super.onResume(); 
    	XigncodeClient.getInstance().onResume(); 
    	// Clears notifications posted while the app was in the background, such as those from
    	// GcmIntentService.
    	cancelAllNotification();
    }
	   
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		NPAccountForUnity.getInstance(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
    @Override
    public void OnHackDetected(int errorcode, String info)
    {
    	String result;
    	try {
    		// error code as 8-digit hex, followed by its decimal value
    		result = String.format("%s|%08x|%d", info, errorcode, errorcode);
    	} catch (Exception e) {
    		result = String.format("%s|%d|%d", info, errorcode, errorcode);
    	}
    	
    	// The same result string goes to two Unity objects, "GameApp" and "PatchGUI(Clone)".
    	UnityPlayer.UnitySendMessage("GameApp", "OnHackDetected", result);
    	UnityPlayer.UnitySendMessage("PatchGUI(Clone)", "OnHackDetected", result);
    }
    
	@Override
	public int SendPacket(byte[] packet) {
		return 0;
	}

	@Override
	public void OnLog(String reportMessage) {
	}
	
	public String GetXigncodeCookie(){
		return XigncodeClient.getInstance().getCookie();
	}
	
	public String GetXigncodeCookie2(String authKey){
		return XigncodeClient.getInstance().getCookie2(authKey);
	}
	
	public void SaveUrlScheme(Intent intent) {
		try {
			if(intent != null) {
				Uri uri = intent.getData();
				
				if(uri != null) {
					String findString = uri.toString();
					// Only URIs with this exact prefix are kept.
					if(findString != null && findString.startsWith("fwarscheme://external")) {
						//find same string
						if(usedUrlSchemeList == null) {
							usedUrlSchemeList = new ArrayList<String>();
						}
						
						// Each distinct URI becomes current only the first time it is seen.
						// Opening the same link again leaves currentUrlScheme unchanged, which
						// after a reset is still "".
						if(usedUrlSchemeList.contains(findString) == false) {
							currentUrlScheme = findString;
							usedUrlSchemeList.add(currentUrlScheme);
						}
					}
				}
			}
		} catch(Exception e) {
			Log.e("Project30GameActivity", "Failed to get URL scheme: " + e.getMessage());
		}
	}
	
	public String GetCurrentUrlScheme() {
		return currentUrlScheme;	
	}
	
	public boolean ResetCurrentUrlScheme()
	{
		// Only the current value is cleared; the list of used URIs is kept, so a link already seen
		// is never accepted again.
		currentUrlScheme = "";
		
		return true;
	}
	
	/***
	 * Check the internet network is active or not.
	 */
	public boolean IsConnectedInternet()
	{
		// Wi-Fi is checked first, and mobile only when Wi-Fi is not connected. The result is false
		// while connManager has not been set by onCreate.
		boolean connectivity = false;
		if(connManager != null) {
			NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected()) {
				connectivity = true;
			} else {
				NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo != null && mobileInfo.isConnected()) {
					connectivity = true;
				}
			}
		}
		return connectivity;
	}
	
	/***
	 * Check the internet mobile network is active or not.
	 */
	public boolean IsConnectedMobile()
	{
		boolean connectivity = false;
		
		if(connManager != null) {
			// Wi-Fi is ignored here, so this returns false on a Wi-Fi-only connection.
			NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileInfo != null && mobileInfo.isConnected()) {
				connectivity = true;
			}
		}
		return connectivity;
	}
	
	/***
	 * Cancel all notifications of this app.
	 */
	public boolean cancelAllNotification()
	{
		boolean isSuccess = false;
		// Reports false when onCreate has not yet stored the manager.
		if(notiManager == null) {
			
		} else {
			notiManager.cancelAll();
			isSuccess = true;
		}
		return isSuccess;
	}
	
	/**
	 * Static, so these values are shared by all instances of the activity and persist beyond any
	 * one of them; the two managers are assigned in onCreate.
	 */
	private static ConnectivityManager connManager = null;
	private static NotificationManager notiManager = null;
	private static ArrayList<String> usedUrlSchemeList = null;
	private static String currentUrlScheme = "";
}
