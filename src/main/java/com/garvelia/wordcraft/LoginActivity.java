/*
 * Runs the email and password sign-in screen. onCreate sets fonts, underlines the forgot-password
 * link, sets up the parent class's message and Facebook pieces, and wires the sign-in button to
 * attemptLogin. attemptLogin checks both fields locally and starts a UserLoginTask only when they
 * pass. The mAuthTask field holds that task, so further taps are ignored until onPostExecute or
 * onCancelled clears it. The task posts the email and encrypted password, and on status 1 it
 * stores the token and level data, opens MainActivity in a fresh task and finishes this screen.
 * Any other outcome shows the login error.
 */
package com.garvelia.wordcraft;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.concurrent.ExecutionException;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends GuestActivity{
    /**
     * Log tag for login outcomes and request failures.
     */
    private static final String TAG = "LoginActivity";

    // UI references.
    private EditText mEmail;
    private EditText mPassword;
    private Button mEmailSignInButton;
    private TextView mForgotPasswordLink;

    /**
     * Keep track of the login task so that only one runs at a time.
     */
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The findViewById lookups below need this layout to be set first.
        setContentView(R.layout.activity_login);

        setCommonComponents();

        setMessage();

        setFacebookMessage();
        setFacebookLoginButton();
        // Set up the login form.
        mEmail = (EditText) findViewById(R.id.email);
        mEmail.setTypeface(Typer.set(this).getFont("Roboto-Thin.ttf"));

        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setTypeface(Typer.set(this).getFont("Roboto-Thin.ttf"));


        mForgotPasswordLink = (TextView) findViewById(R.id.forgot_password_link);
        mForgotPasswordLink.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
        // ORs in the underline flag, so the view's existing paint flags are kept and the link text
        // is drawn underlined.
        mForgotPasswordLink.setPaintFlags(mForgotPasswordLink.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        setFacebookLoginCallback();
        hideMessageOnFocusChange(mEmail, mPassword);
    }


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        hideKeyboard();

        // A login task is still running, so this tap is ignored. mAuthTask is cleared only in
        // onPostExecute or onCancelled.
        if (mAuthTask != null) {
            return;
        }

        // Hide message
        hideMessage();

        // Store values at the time of the login attempt.
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        String errorMessage = "";

        // The password is checked first and the email second, so when both fail the email message
        // and focus overwrite the password ones. For example, with both fields empty the user sees
        // email_required and focus goes to the email field.
        if (TextUtils.isEmpty(password)) {
               errorMessage = getString(R.string.password_required);
               focusView = mPassword;
               cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            errorMessage = getString(R.string.email_required);
            focusView = mEmail;
            cancel = true;
        }
        else if (!isEmailValid(email)) {
            errorMessage = getString(R.string.error_invalid_email);
            focusView = mEmail;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            showError(errorMessage);
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            mAuthTask = new UserLoginTask(email, password);
            // execute runs doInBackground off the UI thread and passes its result to onPostExecute
            // on the UI thread. The null Void argument is unused.
            mAuthTask.execute((Void) null);
        }
    }

    private boolean isEmailValid(String email) {
        return Utils.isEmailValid(email);
    }


    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * This is a field initializer, so the dialog is created as soon as attemptLogin constructs
         * the task, before execute is called. The normal path and both caught-exception paths
         * dismiss it.
         */
        WheelProgressDialog progressDialog = WheelProgressDialog.show(LoginActivity.this, null, null, true, true);
        private final String mEmail;
        private final String mPassword;


        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean isSuccessful = false;

            String login_url = Api.getEndpoint("/api/wordCraftsman/login");
            // Only the value returned by Utils.encryptData goes into the request; the password as
            // typed is not sent.
            String encryptedPassword = Utils.encryptData(mPassword);

            try {
                    // get() blocks this background thread until the JSON reply arrives or the 6000
                    // ms timeout passes. A request failure surfaces as one of the two caught
                    // exceptions.
                    JsonObject result = Ion.with(LoginActivity.this)
                                    .load(login_url)
                                    .setTimeout(6000)
                                    .setBodyParameter("email", mEmail)
                                    .setBodyParameter("password", encryptedPassword)
                                    .asJsonObject().get();
                    progressDialog.dismiss();

                    int status = result.get("status").getAsInt();
                    // Status 1 means success. Any other value is only logged and leaves
                    // isSuccessful false, so onPostExecute shows the login error.
                    if (status == 1) {
                            Log.i(TAG, "Login succeeded: login()");
                        // User has signed-in, let's store email and email status
                            saveUserData(mEmail, null, false);
                        // Save token
                            String token = result.get("token").getAsString();
                            saveToken(token);
                        // Save level, estimatedSize, wordsLearnt
                            int level = result.get("level").getAsInt();
                            int estimatedSize = result.get("estimatedSize").getAsInt();
                            int wordsLearnt = result.get("wordsLearnt").getAsInt();
                            saveLevel(level, estimatedSize, wordsLearnt);
                            Intent i = new Intent(LoginActivity.this, MainActivity.class);
                            // NEW_TASK combined with CLEAR_TASK clears the activities of the
                            // existing task, so Back from MainActivity does not lead back to this
                            // login screen.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            isSuccessful = true;
                    }
                    else {
                            Log.e(TAG, "Login failed: login()");
                    }

            } catch (InterruptedException e) {
                    progressDialog.dismiss();
                    Log.e(TAG, e.getMessage());
            } catch (ExecutionException e) {
                    progressDialog.dismiss();
                    Log.e(TAG, e.getMessage());
            }

            return isSuccessful;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared before the branch, so the next tap can start a new attempt
            // whatever the outcome.
            mAuthTask = null;
            if (success) {
                    LoginActivity.this.finish();
            } else {
                    // This single generic message covers a wrong status, a timeout and an
                    // interrupted request alike.
                    showError(getResources().getString(R.string.error_login));
            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
        }
    }


    /**
     * Opens ForgotPasswordActivity on top of this screen without finishing it.
     */
    @Override
    public void forgotPassword(View v) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
    }



}
