/*
 * Checks one email field and posts it to the forgotPassword endpoint, then shows the outcome on
 * the message line inherited from GuestActivity. The address is tested in order, empty first and
 * malformed second, and only one that passes both reaches the network. A progress dialog covers
 * the request, and the callback dismisses it before it looks at the result.
 */
package com.garvelia.wordcraft;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;

/**
 * Asks the server to mail a new password to the given email.
 */
public class ForgotPasswordActivity extends GuestActivity {
    private static final String TAG = "ForgotPasswordActivity";

    private EditText mEmail;
    private Button mResetPasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // setMessage must run before hideMessageOnFocusChange and before any showError or
        // showMessage, because those use the TextView it looks up.
        setCommonComponents();
        setMessage();

        mEmail = (EditText) findViewById(R.id.email);
        mEmail.setTypeface(Typer.set(this).getFont("Roboto-Thin.ttf"));

        mResetPasswordButton = (Button) findViewById(R.id.reset_password_button);
        mResetPasswordButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        mResetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        // Focusing the field again hides a stale error or success line.
        hideMessageOnFocusChange(mEmail);
    }

    private void resetPassword() {
        // The keyboard is closed before validation, so it goes away whichever branch runs.
        hideKeyboard();
        String email = mEmail.getText().toString();

        // Focus is requested before showError, because gaining focus fires the listener that hides
        // the message; the reverse order would hide the error just shown.
        if (TextUtils.isEmpty(email)) {
            mEmail.requestFocus();
            showError(getString(R.string.email_required));
        } else if (!Utils.isEmailValid(email)) {
            mEmail.requestFocus();
            showError(getString(R.string.error_invalid_email));
        } else {
            // The dialog is indeterminate and cancelable, so Back can close it while the request
            // keeps running.
            final WheelProgressDialog progressDialog = WheelProgressDialog.show(this, null, null, true, true);
            // The 6000 ms timeout and any network failure both reach the callback as a non-null
            // exception.
            Ion.with(this)
                    .load(Api.getEndpoint("/api/wordCraftsman/forgotPassword"))
                    .setTimeout(6000)
                    .setBodyParameter("email", email)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {
                            // Dismissing first means no branch leaves the dialog on screen.
                            progressDialog.dismiss();
                            // A transport failure shows error_data; otherwise the JSON status
                            // decides, where 1 means the mail was sent and any other value shows
                            // the server's own message field.
                            if (e != null) {
                                showError(getString(R.string.error_data));
                            } else if (result.get("status").getAsInt() == 1) {
                                Log.i(TAG, "Password reset succeeded");
                                showMessage(getString(R.string.success_forgot_password));
                            } else {
                                Log.e(TAG, "Password reset failed");
                                showError(result.get("message").getAsString());
                            }
                        }
                    });
        }
    }
}
