/*
 * Holds what the guest screens share: one message line whose color tells errors from notices,
 * keyboard hiding, and writers for the USER_INFO preferences. Subclasses call the set* methods
 * from onCreate after setContentView, since each one looks up views in the layout, and
 * setFacebookLoginCallback needs setFacebookLoginButton to have run first. A Facebook login takes
 * three asynchronous steps: the SDK's login result, a Graph me request for id and email, and then
 * the server's facebookLogin call. When that call succeeds, the user is stored and MainActivity
 * restarts on a fresh task.
 */
package com.garvelia.wordcraft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import org.json.JSONObject;

/**
 * What the guest screens share: the Up arrow, the message line, the keyboard, storing the user
 * after a login, and the Facebook login.
 */
public class GuestActivity extends BasicActivity {
    private static final String TAG = "GuestActivity";

    private TextView mMessage;
    private TextView mFacebookMessage;
    private LoginButton mFacebookLoginButton;
    /**
     * Stays null until setFacebookLoginCallback runs; onActivityResult checks for null, so screens
     * without a Facebook button still work.
     */
    private CallbackManager mCallbackManager;

    /**
     * The action bar's Up arrow leads back to MainActivity, the parent named in the manifest.
     */
    protected void setCommonComponents() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void setMessage() {
        mMessage = (TextView) findViewById(R.id.message);
        mMessage.setTypeface(Typer.set(this).getFont("Roboto-Italic.ttf"));
    }

    /**
     * Errors and notices share one TextView and differ only in text color.
     */
    protected void showError(String message) {
        mMessage.setText(message);
        mMessage.setTextColor(ContextCompat.getColor(this, R.color.errorColor));
        mMessage.setVisibility(View.VISIBLE);
    }

    protected void showMessage(String message) {
        mMessage.setText(message);
        mMessage.setTextColor(ContextCompat.getColor(this, R.color.notificationColor));
        mMessage.setVisibility(View.VISIBLE);
    }

    protected void hideMessage() {
        // GONE rather than INVISIBLE, so the hidden line takes no space in the layout.
        mMessage.setVisibility(View.GONE);
    }

    protected void hideMessageOnFocusChange(EditText... fields) {
        for (EditText field : fields) {
            // setOnFocusChangeListener replaces any earlier listener on the field. Only gaining
            // focus hides the message; losing focus leaves it as it is.
            field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        hideMessage();
                    }
                }
            });
        }
    }

    protected void hideKeyboard() {
        View view = getCurrentFocus();
        // When nothing has focus there is no window token to close the keyboard with, so the call
        // is skipped.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void saveUserData(String email, String facebookId, boolean isFacebookAccount) {
        // saveUserData, saveToken and saveLevel each commit their own edit synchronously, so the
        // values are stored before the caller starts another activity. They add to the USER_INFO
        // file and never clear it.
        SharedPreferences.Editor editor = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit();
        editor.putString("PREF_EMAIL", email);
        editor.putBoolean("IS_FACEBOOK_ACCOUNT", isFacebookAccount);
        editor.commit();
    }

    protected void saveToken(String token) {
        getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit().putString("PREF_TOKEN", token).commit();
    }

    protected void saveLevel(int level, int estimatedSize, int wordsLearnt) {
        SharedPreferences.Editor editor = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).edit();
        editor.putInt("PREF_LEVEL", level);
        editor.putInt("PREF_ESTIMATED_SIZE", estimatedSize);
        editor.putInt("WORDS_LEARNT", wordsLearnt);
        editor.commit();
    }

    protected void setFacebookMessage() {
        mFacebookMessage = (TextView) findViewById(R.id.facebook_message);
        mFacebookMessage.setTypeface(Typer.set(this).getFont("Roboto-Regular.ttf"));
    }

    protected void setFacebookLoginButton() {
        mFacebookLoginButton = (LoginButton) findViewById(R.id.facebook_login_button);
        mFacebookLoginButton.setTypeface(Typer.set(this).getFont("Roboto-Medium.ttf"));
        // The email permission is what lets the me request below return an email field.
        mFacebookLoginButton.setReadPermissions("email");
    }

    /**
     * On a Facebook login, asks Facebook for the user's id and email, then logs in to the server
     * with them and the access token.
     */
    protected void setFacebookLoginCallback() {
        // Registers on mFacebookLoginButton, so it must run after setFacebookLoginButton. The
        // manager created here is the one onActivityResult forwards results to.
        mCallbackManager = CallbackManager.Factory.create();
        mFacebookLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The callback treats a null object as a failed Graph request and shows
                // error_login without contacting the server.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) {
                            Log.e(TAG, "Facebook me request failed");
                            showError(getString(R.string.error_login));
                        } else {
                            // optString gives an empty string for a missing field, so a user
                            // without an email still reaches the server, with an empty email.
                            facebookLogin(object.optString("email"), object.optString("id"), accessToken.getToken());
                        }
                    }
                });
                Bundle parameters = new Bundle();
                // Only id and email are requested, the two fields the callback reads.
                parameters.putString("fields", "id,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // Cancelling shows nothing and leaves any earlier message in place.
                Log.i(TAG, "Facebook login cancelled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "Facebook login error: " + e.getMessage());
                showError(getString(R.string.error_login));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK returns its login result through this activity result; without this
        // forward, the registered callback would never run.
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void facebookLogin(final String email, final String facebookId, String token) {
        final WheelProgressDialog progressDialog = WheelProgressDialog.show(this, null, null, true, true);
        Ion.with(this)
                .load(Api.getEndpoint("/api/wordCraftsman/facebookLogin"))
                .setTimeout(6000)
                .setBodyParameter("email", email)
                .setBodyParameter("facebookId", facebookId)
                .setBodyParameter("token", token)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        progressDialog.dismiss();
                        if (e != null) {
                            showError(getString(R.string.error_data));
                            return;
                        }
                        // Status 1 is success, and the reply must then carry token, level,
                        // estimatedSize and wordsLearnt.
                        if (result.get("status").getAsInt() == 1) {
                            Log.i(TAG, "Facebook login succeeded");
                            // Everything is stored before MainActivity starts, so it finds a
                            // logged-in user; CLEAR_TASK and finish remove the guest screens from
                            // the back stack.
                            saveUserData(email, facebookId, true);
                            saveToken(result.get("token").getAsString());
                            saveLevel(result.get("level").getAsInt(), result.get("estimatedSize").getAsInt(),
                                    result.get("wordsLearnt").getAsInt());
                            Intent i = new Intent(GuestActivity.this, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            Log.e(TAG, "Facebook login failed");
                            showError(result.get("message").getAsString());
                        }
                    }
                });
    }
}
