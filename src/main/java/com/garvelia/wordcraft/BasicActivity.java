/*
 * Every screen extends this class. It holds the analytics instance, reads login state from the
 * USER_INFO preferences and turns onClick handlers into activity starts. The user screens all open
 * UserActivity with an ITEM_ID extra, while the test and guest screens each have their own
 * activity. logout is the only method here that writes the preferences.
 */
package com.garvelia.wordcraft;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of every screen: login state, analytics and the navigation handlers that buttons and
 * layouts' android:onClick call.
 */
public class BasicActivity extends FragmentActivity {
    private static final String TAG = "BasicActivity";

    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Return true if user is logged in
     */
    protected boolean isLoggedIn() {
        // Logged in means a non-empty PREF_EMAIL in USER_INFO. GuestActivity.saveUserData writes
        // it and logout's clear removes it, so a missing key and an empty string both count as
        // logged out.
        return !TextUtils.isEmpty(getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getString("PREF_EMAIL", ""));
    }

    /**
     * Each handler takes a View, as android:onClick needs, and never reads it, so code can also
     * call them with null, as UserActivity does with takeTest.
     */
    public void takeTest(View v) {
        startActivity(new Intent(this, TestActivity.class));
    }

    public void learn(View v) {
        openUserItem(R.id.nav_learn);
    }

    public void help(View v) {
        openUserItem(R.id.nav_help);
    }

    public void viewProfile(View v) {
        openUserItem(R.id.nav_profile);
    }

    public void viewHistory(View v) {
        openUserItem(R.id.nav_history);
    }

    public void goToConfiguration(View v) {
        openUserItem(R.id.nav_configuration);
    }

    public void login(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void signup(View v) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    public void forgotPassword(View v) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    /**
     * Clears the stored user and reopens MainActivity on a new task, so it shows the guest buttons.
     */
    public void logout(View v) {
        // commit writes synchronously before the restart, so the new MainActivity finds no email;
        // clear also drops the token and level values.
        getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().clear().commit();
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the old task, so Back cannot return
        // to a screen of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * All user screens share UserActivity, and the ITEM_ID extra selects the fragment it shows.
     */
    private void openUserItem(int itemId) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("ITEM_ID", itemId);
        startActivity(intent);
    }
}
