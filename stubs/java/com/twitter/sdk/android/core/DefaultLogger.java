// Stand-in for the Twitter SDK's DefaultLogger: a Logger that keeps its log level.
package com.twitter.sdk.android.core;

public class DefaultLogger implements Logger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
