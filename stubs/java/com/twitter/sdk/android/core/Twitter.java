// Stand-in for the Twitter SDK's Twitter entry point: initialising only logs the call.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {

    private static final String TAG = "Twitter";

    private Twitter() {
    }

    public static void initialize(TwitterConfig config) {
        Log.d(TAG, "initialize");
    }
}
