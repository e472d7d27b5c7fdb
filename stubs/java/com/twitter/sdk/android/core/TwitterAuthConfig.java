// Stand-in for the Twitter SDK's TwitterAuthConfig: takes the consumer key and secret; nothing here uses them.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
