/*
 * Logs each activity result and permission result it is given; getInstance ignores its activity
 * argument.
 */
package kr.co.nexon.npaccount;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the account sign-in SDK, which is not rebuilt here. It logs what the activity hands
 * it.
 */
public class NPAccountForUnity {
    public static final String TAG = "NPAccountForUnity";

    private static final NPAccountForUnity instance = new NPAccountForUnity();

    public static NPAccountForUnity getInstance(Activity activity) {
        return instance;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult(" + requestCode + ", " + Arrays.toString(permissions)
                + ", " + Arrays.toString(grantResults) + ")");
    }
}
