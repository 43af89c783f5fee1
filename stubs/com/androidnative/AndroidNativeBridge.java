package com.androidnative;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for a third-party Unity plug-in's activity base. As Unity's player activity does, it
 * makes itself UnityPlayer.currentActivity when it is created.
 */
public class AndroidNativeBridge extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
