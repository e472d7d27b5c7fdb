// Stand-in for the Facebook SDK's LoginButton: a click reports the current sign-in state to the
// registered callback (cancel when signed out, success with the current token otherwise).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportLogin();
            }
        });
    }

    /** The stand-in asks no one for permissions. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void reportLogin() {
        if (callback == null) {
            return;
        }
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(current));
        }
    }
}
