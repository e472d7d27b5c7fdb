// Stand-in for the Twitter SDK's DefaultLogger: a Logger; the log level is not used here.
package com.twitter.sdk.android.core;

public class DefaultLogger implements Logger {

    public DefaultLogger(int logLevel) {
    }
}
