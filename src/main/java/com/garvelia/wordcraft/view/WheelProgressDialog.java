/*
 * Creates, configures and shows a ProgressDialog in one call; the caller keeps the returned dialog
 * and must dismiss it, as every request callback here does first.
 */
package com.garvelia.wordcraft.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The indeterminate progress dialog shown while a request runs.
 */
public class WheelProgressDialog extends ProgressDialog {
    private static final String TAG = "WheelProgressDialog";

    public WheelProgressDialog(Context context) {
        super(context);
    }

    public static WheelProgressDialog show(Context context, CharSequence title, CharSequence message) {
        // This short form is indeterminate and cannot be cancelled with Back; the request screens
        // use the long form with cancelable true.
        return show(context, title, message, true, false);
    }

    public static WheelProgressDialog show(Context context, CharSequence title, CharSequence message,
                                           boolean indeterminate, boolean cancelable) {
        WheelProgressDialog dialog = new WheelProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        // show runs before the dialog is returned, so it is already visible when the caller starts
        // its request.
        dialog.show();
        return dialog;
    }
}
