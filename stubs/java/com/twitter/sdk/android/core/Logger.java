// Stand-in for the Twitter SDK's Logger: the type of logger handed to TwitterConfig.
package com.twitter.sdk.android.core;

public interface Logger {
}
