/*
 * Sets up the shared base for the app's fragments. Its onCreate starts crash reporting, ads,
 * analytics, Twitter and Facebook, then loads the stored email and token from the "USER_INFO"
 * preferences so that subclasses can read them. During view creation, subclasses call setHelp and
 * setMessage to bind and style the help and message text views. showError and showMessage only
 * work after setMessage has run, because before that mMessage is null and they would throw a
 * NullPointerException.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elmargomez.typer.Typer;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garvelia.wordcraft.R;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import io.fabric.sdk.android.Fabric;

/**
 * Base fragment of all other fragments
 * Provides commons resources and functions to child fragments
 */
public class BaseFragment extends Fragment {
    /**
     * Analytics handle fetched once per onCreate for subclasses to log events with.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    protected TextView mHelp;
    protected TextView mMessage;
    /**
     * Preferences are opened in onCreate, so subclasses can use them from onCreateView onward.
     */
    protected SharedPreferences sharedPreferences;
    /**
     * The email is read once in onCreate and is empty when no PREF_EMAIL key is stored.
     */
    protected String userEmail;
    /**
     * The token is read once in onCreate and is empty when no PREF_TOKEN key is stored.
     */
    protected String userToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize components of Fabric
        Fabric.with(getActivity(), new Crashlytics());
        // Initialize Ads
        MobileAds.initialize(getActivity(), "YOUR_ADMOB_APP_ID");

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Enable Twitter
        TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        TwitterConfig config = new TwitterConfig.Builder(getActivity())
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(authConfig)
                .debug(true)
                .build();
        Twitter.initialize(config);

        // Enable Facebook
        initializeFacebook();

        // The file is private to the app, and each getString below falls back to "" when its key
        // is absent.
        sharedPreferences = getActivity().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        userEmail = sharedPreferences.getString("PREF_EMAIL", "");
        userToken = sharedPreferences.getString("PREF_TOKEN", "");
    }

    /**
     * Return true if user is logged in
     */
    protected boolean isLoggedIn() {
        // Login is judged by the email alone and the token is not checked, so an empty stored
        // email counts as logged out.
        return !TextUtils.isEmpty(userEmail);
    }

    /**
     * Get instance of TextView that has help text
     */
    protected void setHelp(View view) {
        // The layout passed in must contain R.id.help_text, or findViewById returns null and the
        // setTypeface call throws.
        mHelp = (TextView)view.findViewById(R.id.help_text);
        mHelp.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
    }

    /**
     * Get instance of TextView that has error message
     */
    protected void setMessage(View view) {
        // The layout must contain R.id.message, and this must run before showError or showMessage,
        // which write to mMessage.
        mMessage = (TextView)view.findViewById(R.id.message);
        mMessage.setTypeface(Typer.set(getActivity()).getFont("Roboto-Italic.ttf"));
    }

    /**
     * Show error message
     */
    protected void showError(String message) {
        // showError and showMessage differ only in the text colour resource they apply.
        mMessage.setText(message);
        mMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.errorColor));
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Show general message
     */
    protected void showMessage(String message) {
        mMessage.setText(message);
        mMessage.setTextColor(ContextCompat.getColor(getActivity(), R.color.notificationColor));
        mMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Enable Facebook
     */
    private void initializeFacebook() {
        // The SDK is given the application context rather than the activity.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        AppEventsLogger.activateApp(getActivity().getApplication());
    }
}
