package com.wellbia.xigncode;

import android.app.Activity;

/**
 * Stand-in for the anti-cheat SDK's client. Its licence check always refuses, whatever licence it
 * is given, so the client never initializes and has no cookie to give.
 */
public class XigncodeClient {
    /** The error code of a refused licence. */
    private static final int E_LICENSE_REFUSED = 0xE0010007;

    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String license, String params, XigncodeClientSystem.Callback callback) {
        return E_LICENSE_REFUSED;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void cleanup() {
    }

    public String getCookie() {
        return "";
    }

    public String getCookie2(String authKey) {
        return "";
    }
}
