/*
 * Routes each incoming push message either into the running Unity game or into a status-bar
 * notification, depending on whether the app's launcher activity is on top with the screen on.
 * onHandleIntent and the public onLocalPush both lead into the same two paths,
 * SendLocalPushToUnity and sendNotification. Both paths first ask isEnabledPush whether the
 * message's "meta" type is switched off in a JSON options file in the cache directory. Messages
 * whose extras carry "CMD" and a "from" containing "google" are only logged. onHandleIntent ends
 * every call by passing the intent to GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.callalin.fwar.japan;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Used both as the PendingIntent request code and as the notification id, so each posted
     * notification replaces the one before it.
     */
    public static int NOTIFICATION_BAR_ID = 1;
    public static final String TAG = "GCM Demo";
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle 
    		// Only ordinary data messages are handled; send-error and deleted message types skip
    		// straight to completing the intent.
    		if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) ) {
    			// Checked before the foreground test, so such messages never reach Unity or the
    			// notification bar.
    			if ( GcmIntentService.isFromGoogle(intent) ) {
    				Log.i(TAG, "Messsage from google");
    			} else if ( GcmIntentService.isRunningForeground(this) ) {
    				// application is running as foreground
    				SendLocalPushToUnity(this, extras);
    			} else {
    				// application is running as background
    				sendNotification(this, extras);
    			}
    			
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        
        // Runs on every path, including empty extras and unhandled message types.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Same foreground/background routing as onHandleIntent, but with no message-type or google
     * check, so the bundle is trusted to hold the keys read by convertBundleToJsonString and
     * sendNotification.
     */
    public static void onLocalPush(Context context, Bundle bundleData) {
		if ( GcmIntentService.isRunningForeground(context) ) {
			// application is running as foreground
			// fires SendLocalPushToUnity() call 
			SendLocalPushToUnity(context, bundleData);
		} else {
			// application is running as background
			// fires sendNotification call 
			sendNotification(context, bundleData);
		}
    }
    
	/**
	 * Hands the whole bundle, flattened to JSON, to the Unity object "NPAccount" through its
	 * "OnReceiveNotification" method, unless its push type is disabled.
	 */
	private static void SendLocalPushToUnity(Context context, Bundle bundleData) {
		String pushTypeName = GetPushTypeName(bundleData);
		
		if ( isEnabledPush(context, pushTypeName) ) {
			UnityPlayer.UnitySendMessage("NPAccount", "OnReceiveNotification", convertBundleToJsonString(bundleData));
		}
	}
	
    // Put the message into a notification and post it.
    private static void sendNotification(Context ctx, Bundle bundleData) {
		String pushTypeName = GetPushTypeName(bundleData);
		
		if ( isEnabledPush(ctx, pushTypeName) ) {
		    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		    // Tapping the notification opens Project30GameActivity.
		    Intent intent = new Intent(ctx, Project30GameActivity.class);

		    // With flags 0 and the fixed request code, a matching PendingIntent that already
		    // exists is reused rather than replaced.
		    PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFICATION_BAR_ID,
		            intent, 0);
		    
		    // Looked up by name in the fixed package; getIdentifier returns 0 when no such
		    // drawable exists.
		    int iconid = ctx.getResources().getIdentifier(// Explicit icon selection
		    		"ic_launcher", "drawable", "com.callalin.fwar.japan");

		    // The title is the app_name string, and the "message" extra fills both the short text
		    // and the expanded big-text view. The vibration pattern is 0 ms delay, 200 ms on, 200
		    // ms off, then 400 ms on.
		    NotificationCompat.Builder mBuilder =
		            new NotificationCompat.Builder(ctx)
		    		.setSmallIcon(iconid)
		        	.setContentTitle(ctx.getResources().getString(// Show app name
		        			ctx.getResources().getIdentifier(
		        			"app_name", "string", "com.callalin.fwar.japan")))     		
		    		.setStyle(new NotificationCompat.BigTextStyle()                      
		            .bigText(bundleData.getString("message")))     
		            .setContentText(bundleData.getString("message"))
		            .setPriority(NotificationCompat.PRIORITY_MAX)
		            .setAutoCancel(true) // Dismiss from notification bar automatically
		            .setVibrate(new long[] { 0, 200, 200, 400 });

		    mBuilder.setContentIntent(contentIntent);
		    // Because the id is fixed, a newer push overwrites the older notification instead of
		    // stacking.
		    mNotificationManager.notify(NOTIFICATION_BAR_ID, mBuilder.build());
		}
    }
	
	private static String GetPushTypeName(Bundle bundleData) {
		// The "meta" extra names the push type, which is the key looked up in the options file.
		return bundleData.getString("meta");
	}

	/**
	 * Searched for in the internal cache directory first and the external cache directory second.
	 */
	private static final String nativePlatformOptionFilePath = "nativePlatformOption.txt";
	
	/**
	 * Starts from true and returns false only when the file parses as a JSON object holding 0
	 * under pushTypeName. For example, meta "event" with file {"event":0} gives false, {"event":1}
	 * gives true, and a file without the key makes getInt throw, which also gives true.
	 */
	private static boolean isEnabledPush(Context ctx, String pushTypeName) {
		boolean bIsEnable = true;
		File cacheFile = new File(ctx.getCacheDir(), nativePlatformOptionFilePath);
		if ( !cacheFile.exists() ) {
			// The external copy is consulted only when no internal copy exists.
			cacheFile = new File(ctx.getExternalCacheDir(), nativePlatformOptionFilePath);
			if ( !cacheFile.exists() ) {
				Log.i(TAG,"isEnabledPush: Cache file is not exist : " + nativePlatformOptionFilePath);
				return bIsEnable;
			}
		}
		
		StringBuilder builder = new StringBuilder();
		try {
			BufferedReader bufferedreader = new BufferedReader(new FileReader(cacheFile));
			String tmpString;

			// Lines are joined with no separator, which leaves JSON content intact.
			while( (tmpString = bufferedreader.readLine()) != null ) {
				builder.append(tmpString);
			}

			bufferedreader.close();
		} catch (FileNotFoundException e) {
			Log.i(TAG,"isEnabledPush: FileNotFoundException:"+e.toString());
			return bIsEnable;
		} catch (IOException e) {
			Log.i(TAG,"isEnabledPush: IOException:"+e.toString());
			return bIsEnable;
		}
		
		try {
			String tmpBuffer = builder.toString();
			// An empty file counts as "all pushes enabled".
			if (tmpBuffer.isEmpty()) {
				Log.i(TAG,"isEnabledPush: empty");
				return bIsEnable;
			}
			
			JSONObject json = new JSONObject(tmpBuffer);
			int enabled = json.getInt(pushTypeName);
			if ( enabled == 0 ) {
				bIsEnable = false;
			}
		} catch (JSONException e1) {
			Log.i(TAG,"isEnabledPush: JSONException:"+e1.toString());
			return bIsEnable;
		}

		return bIsEnable;
	}

	/**
	 * Emits exactly six keys. A missing string becomes "", a missing notificationID becomes 0, and
	 * missing booleans become false. For example, a bundle with only message "hi" yields msgType
	 * "", senderNPSN "", message "hi", notificationID 0, repeat false and isLocalPush false.
	 */
	private static String convertBundleToJsonString(Bundle bundle) {
		JSONObject convertedJson = new JSONObject();

		// parse
		String msgType = bundle.getString("msgType");
		String senderNPSN = bundle.getString("senderNPSN");
		String message = bundle.getString("message");
		int notificationID = bundle.getInt("notificationID");
		boolean repeat = bundle.getBoolean("repeat");
		boolean isLocalPush = bundle.getBoolean("isLocalPush");

		// JsonString 만들기
		try {
			convertedJson.put("msgType", msgType != null ? msgType : "");
			convertedJson.put("senderNPSN", senderNPSN != null ? senderNPSN : "");
			convertedJson.put("message", message != null ? message : "");
			convertedJson.put("notificationID", notificationID);
			convertedJson.put("repeat", repeat);
			convertedJson.put("isLocalPush", isLocalPush);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertedJson.toString();
	}
	
	private static boolean isRunningForeground(Context cxt) {
		// Foreground means the screen is on and the top task's top activity has the launcher
		// activity's class name. getMainActivity is the receiver of equals, so a null from
		// getTopActivity yields false instead of throwing.
		if (isScreenOn(cxt) && getMainActivity(cxt).equals(getTopActivity(cxt))) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isScreenOn(Context cxt) {
		PowerManager pm = (PowerManager)cxt.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	@SuppressWarnings("unused")
	private static String getTopActivityPackageName(Context con) {
		ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
		// With no task there is no top activity.
		if ( info.isEmpty() ) {
			return null;
		}
		ComponentName topActivity = info.get(0).topActivity;

		return topActivity.getPackageName();

	}
	
	private static String getTopActivity(Context con) {
		ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for just one task, the one currently on top.
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);
		// With no task there is no top activity.
		if ( info.isEmpty() ) {
			return null;
		}
		ComponentName topActivity = info.get(0).topActivity;

		// The class name is what isRunningForeground compares against the launcher activity.
		return topActivity.getClassName();
	}

	private static String getMainActivity(Context ctx) {
		String pkn = ctx.getPackageName();
		// The launch intent resolves to the activity declared as the app's launcher entry.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkn);
		return intent.getComponent().getClassName();
	}

	public static boolean isFromGoogle(Intent intent) {
		Bundle bundle = intent.getExtras();
		if ( bundle != null ) {
			// All three must hold: both keys present and "from" containing "google".
			if ( bundle.containsKey("CMD") && bundle.containsKey("from") ) {
				if ( bundle.getString("from").contains("google") ) {
					return true;
				}
			}
		}
		return false;
	}
}
