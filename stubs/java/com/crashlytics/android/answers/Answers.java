// Stand-in for Crashlytics Answers: events are written to the log instead of being sent anywhere.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";

    private static Answers instance;

    private Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        Log.d(TAG, "contentView name=" + event.contentName
                + " type=" + event.contentType
                + " id=" + event.contentId
                + " attributes=" + event.customAttributes);
    }

    public void logShare(ShareEvent event) {
        Log.d(TAG, "share method=" + event.method
                + " name=" + event.contentName
                + " type=" + event.contentType
                + " attributes=" + event.customAttributes);
    }
}
