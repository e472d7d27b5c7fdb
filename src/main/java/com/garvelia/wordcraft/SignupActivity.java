/*
 * Runs the account registration screen. onCreate sets up the shared message and Facebook pieces
 * and the field fonts. signup, an override of a parent handler, logs an analytics view and calls
 * validateInput. Only when validation passes does it hash the password and post the email and hash
 * to the register endpoint asynchronously. On status 1 it shows a success message; otherwise it
 * shows the server's message text. validateInput runs its checks in a fixed order and stops at the
 * first failure, and one of those checks is a blocking server lookup of whether the email is
 * already registered.
 */
package com.garvelia.wordcraft;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.concurrent.ExecutionException;

public class SignupActivity extends GuestActivity {
    private static final String TAG = "SignupActivity";

    private EditText mEmail;
    private EditText mPassword;
    private Button mSignupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        setCommonComponents();
        setMessage();

        setFacebookMessage();
        setFacebookLoginButton();

        mEmail = (EditText) findViewById(R.id.email);
        mEmail.setTypeface(Typer.set(this).getFont("Roboto-Thin.ttf"));

        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setTypeface(Typer.set(this).getFont("Roboto-Thin.ttf"));

        mSignupButton = (Button) findViewById(R.id.sign_up_button);
        mSignupButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));


        setFacebookLoginCallback();
        hideMessageOnFocusChange(mEmail, mPassword);
    }

    @Override
    public void signup(View v) {
        // The event is logged on every call, before validation, so failed attempts are counted
        // too.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Signup")
                .putContentType("Activity")
                .putContentId("SignupActivity"));

        hideKeyboard();

        if (validateInput()) {
            String iEmail = mEmail.getText().toString();
            // Only the hash from Utils.getPasswordHash is sent; the raw password stays on the
            // device.
            String iPassword = Utils.getPasswordHash(mPassword.getText().toString());

            // Shown only after validation has passed. The callback dismisses it first, whatever
            // the outcome.
            final WheelProgressDialog progressDialog = WheelProgressDialog.show(SignupActivity.this,
                    null, null, true, true);

            // Send a request to server
            String signupUrl = Api.getEndpoint("/api/wordCraftsman/register");

            // Unlike the hasEmail lookup, this request is asynchronous: setCallback returns at
            // once, and onCompleted later receives either an exception or the parsed reply.
            Ion.with(SignupActivity.this)
                    .load(signupUrl)
                    .setTimeout(6000)
                    .setBodyParameter("email", iEmail)
                    .setBodyParameter("password", iPassword)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            progressDialog.dismiss();
                            // A request or parse failure shows the generic data error and skips
                            // the status check.
                            if (e != null) {
                                showError(getResources().getString(R.string.error_data));
                                return;
                            }
                            // Clears any earlier message before the new outcome is shown.
                            hideMessage();
                            int status = result.get("status").getAsInt();
                            if (status == 1) {
                                Log.i(TAG, "Registration succeeded: signup()");
                                showMessage(getResources().getString(R.string.success_signup));
                            }
                            else {
                                Log.e(TAG, "Registration failed: signup()");
                                // The failure text comes from the reply's message field, so the
                                // server decides what the user reads.
                                showError(result.get("message").getAsString());
                            }
                        }
                    });
        }

    }

    /**
     * Returns true only when every check passes. Each failing branch has already focused a field
     * and shown its error, so signup simply stops. Email checks run before password checks, so
     * with both fields empty the user sees only email_required.
     */
    private boolean validateInput() {
        boolean valid = false;
        String iEmail = mEmail.getText().toString();
        String iPassword = mPassword.getText().toString();

        // Check if email is empty
        if (TextUtils.isEmpty(iEmail)) {
            mEmail.requestFocus();
            showError(getString(R.string.email_required));
        }
        // Check whether it is a correct email
        else if (!Utils.isEmailValid(iEmail)) {
            mEmail.requestFocus();
            showError(getString(R.string.error_invalid_email));
        }
        // Check whether the email is available
        else if (hasEmail(iEmail)) {
            // hasEmail has already focused the email field and shown its own error.
        }
        // Check whether password is empty
        else if (TextUtils.isEmpty(iPassword)) {
            mPassword.requestFocus();
            showError(getString(R.string.password_required));
        }
        // Check whether password is in correct format
        else if (!Utils.isPasswordValid(iPassword)) {
            mPassword.requestFocus();
            showError(getString(R.string.error_signup_invalid_password));
        }
        else {
            valid = true;
        }

        return valid;
    }

    /**
     * Returns true when the email must be refused. This happens when the server reports it as
     * registered (status 1), and also when the lookup fails, so a network error blocks sign-up as
     * well. The email is passed to Api.getEndpoint as a "/" suffix.
     */
    private boolean hasEmail(String email) {
        boolean result = false;
        String hasEmailUrl = Api.getEndpoint("/api/wordCraftsman/hasEmail", "/" + email);

        try {
            // get() blocks the calling thread until the reply comes or the request times out.
            JsonObject object = Ion.with(SignupActivity.this)
                    .load(hasEmailUrl)
                    .setTimeout(6000)
                    .asJsonObject()
                    .get();

            int status = object.get("status").getAsInt();
            // Status 1 means the email is taken; any other status falls through and returns false.
            if (status == 1) {
                mEmail.requestFocus();
                showError(getResources().getString(R.string.error_email_not_available));
                result = true;
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            mEmail.requestFocus();
            showError(getString(R.string.error_data));
            result = true;
        } catch (ExecutionException e) {
            Log.e(TAG, e.getMessage());
            mEmail.requestFocus();
            showError(getString(R.string.error_data));
            result = true;
        }

        return result;
    }


}
