/*
 * Collects the current, new and retyped passwords and checks them locally with validatePassword,
 * which shows the first problem it finds. Only when every check passes does the click handler post
 * the current and new passwords, each passed through Utils.encryptData, to the change endpoint.
 * The stored email and the token header go along with them. Response handling follows
 * ChangeLevelFragment: status 1 opens UserActivity on the profile item with a success message. Any
 * other result shows the server's message or a generic error, and no preference is written on
 * either path.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;

/**
 * ChangePasswordFragment
 */

public class ChangePasswordFragment extends BaseFragment {
    private static final String TAG = "ChangePasswordFragment";

    private Button mChangePasswordButton;
    private EditText mCurrentPassword;
    private EditText mPassword;
    private EditText mRetypePassword;

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the base setup runs here, which supplies the sharedPreferences used for the token
        // and email.
        super.onCreate(savedInstanceState);
    }

    /**
     * Validate user inputs
     * Return true if all are okay
     */
    private boolean validatePassword() {
        // The checks run in a fixed order and stop at the first failure. Each failing branch
        // focuses its field and shows exactly one error. For example, if the current password is
        // filled but the new one fails isPasswordValid, the new field gets focus with the
        // invalid-password message, and the retyped field is never checked.
        boolean valid = true;
        String iCurrentPassword = mCurrentPassword.getText().toString();
        String iPassword = mPassword.getText().toString();
        String iRetypePassword = mRetypePassword.getText().toString();

        // TextUtils.isEmpty only catches zero-length text, so a password of spaces passes this
        // check.
        if (TextUtils.isEmpty(iCurrentPassword)) {
            mCurrentPassword.requestFocus();
            valid = false;
            showError(getString(R.string.current_password_required));
        } else  if (TextUtils.isEmpty(iPassword)) {
            mPassword.requestFocus();
            valid = false;
            showError(getString(R.string.new_password_required));
        } else if (!Utils.isPasswordValid(iPassword)) {
            mPassword.requestFocus();
            valid = false;
            showError(getString(R.string.error_signup_invalid_password));
        } else if (TextUtils.isEmpty(iRetypePassword)) {
            mRetypePassword.requestFocus();
            valid = false;
            showError(getString(R.string.retype_password_required));
        } else if (!iPassword.equals(iRetypePassword)) {
            mRetypePassword.requestFocus();
            valid = false;
            showError(getString(R.string.password_not_match));
        }

        // Stays true only when none of the branches above matched.
        return valid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);
        // setMessage must run here because validatePassword reports its errors through showError.
        setHelp(view);
        setMessage(view);

        mCurrentPassword = (EditText)view.findViewById(R.id.current_password);
        // All three password fields get the same thin typeface.
        mCurrentPassword.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));
        mPassword = (EditText)view.findViewById(R.id.new_password);
        mPassword.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));
        mRetypePassword = (EditText)view.findViewById(R.id.retype_new_password);
        mRetypePassword.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));

        mChangePasswordButton = (Button) view.findViewById(R.id.change_password_button);
        mChangePasswordButton.setTypeface(Typer.set(getActivity()).getFont("Roboto-Medium.ttf"));
        // When validation fails nothing is sent, because the error is already shown and focus
        // already moved.
        mChangePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate input before sending to server
                if (validatePassword()) {
                    // This is the same path as the level change; the body carries password fields
                    // instead of a level.
                    String changeUrl = Api.getEndpoint("/api/wordCraftsman/change");
                    // The wheel stays up until the callback dismisses it, whether the request
                    // succeeds or fails.
                    final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null,true, true);
                    // Send request to server
                    Ion.with(ChangePasswordFragment.this)
                            .load(changeUrl)
                            .setTimeout(6000)
                            .setHeader("Authorization", sharedPreferences.getString("PREF_TOKEN", ""))
                            .setBodyParameter("email", sharedPreferences.getString("PREF_EMAIL", ""))
                            .setBodyParameter("currentPassword", Utils.encryptData(mCurrentPassword.getText().toString()))
                            .setBodyParameter("password", Utils.encryptData(mPassword.getText().toString()))
                            .asJsonObject()
                            .setCallback(new FutureCallback<JsonObject>() {
                                // Runs when the request finishes. A network failure or the 6000 ms
                                // timeout arrives as a non-null e.
                                @Override
                                public void onCompleted(Exception e, JsonObject result) {
                                    // Dismiss progress Dialog
                                    progressDialog.dismiss();
                                    // Any transport failure shows the generic change-password
                                    // error.
                                    if (e != null) {
                                        showError(getString(R.string.error_change_password));
                                    } else {
                                        // A status of 1 means success; any other value falls
                                        // through to the server's own message.
                                        int status = result.get("status").getAsInt();
                                        // If password change was a success
                                        if (status == 1) {
                                            Log.i(TAG, "Password change succeeded");

                                            // Go back to user activity to show profile page
                                            Intent intent = new Intent(getActivity(), UserActivity.class);
                                            // Sends the user to the profile item of UserActivity
                                            // with a fixed success text. Unlike the level change,
                                            // nothing is saved locally.
                                            intent.putExtra("ITEM_ID", R.id.nav_profile);
                                            intent.putExtra("MESSAGE", getString(R.string.success_change_password));
                                            startActivity(intent);
                                        } else {
                                            Log.e(TAG, "Password change failed");
                                            // The server's "message" field is displayed as it is.
                                            String errorMessage = result.get("message").getAsString();
                                            showError(errorMessage);
                                        }
                                    }
                                }
                            });
                }
            }
        });

        return view;
    }
}
