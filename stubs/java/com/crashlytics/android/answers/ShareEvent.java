// Stand-in for Crashlytics Answers' ShareEvent: holds the values put into it.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareEvent {

    String method;
    String contentName;
    String contentType;
    final Map<String, String> customAttributes = new LinkedHashMap<>();

    public ShareEvent() {
    }

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public ShareEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ShareEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }
}
