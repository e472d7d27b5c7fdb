/*
 * Builds a GET URL with the user's email as a query parameter and sends it with the stored token
 * as the Authorization header. The inflated view is returned at once, and the history list fills
 * later in the Ion callback. That callback appends one TextView per event, in the order of the
 * server's history array, while a progress dialog covers the screen.
 */
package com.garvelia.wordcraft.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's history: each event's time and description, as the server keeps them.
 */
public class HistoryFragment extends BaseFragment {
    private static final String TAG = "HistoryFragment";

    private LinearLayout mHistoryList;

    public static HistoryFragment newInstance() {
        HistoryFragment fragment = new HistoryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        setHelp(view);
        setMessage(view);
        mHistoryList = (LinearLayout) view.findViewById(R.id.history_list);

        Map<String, String> params = new HashMap<String, String>();
        // userEmail and userToken are inherited, not set here; userEmail must not be null, because
        // addParameters URL-encodes it.
        params.put("email", userEmail);
        String getHistoryUrl = Api.addParameters(Api.getEndpoint("/api/log/getHistory"), params);

        final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null, true, true);
        Ion.with(this)
                .load(getHistoryUrl)
                .setTimeout(6000)
                .setHeader("Authorization", userToken)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The dialog is dismissed before any branch runs, so failures never leave
                        // it showing.
                        progressDialog.dismiss();
                        if (e != null) {
                            showError(getString(R.string.error_data));
                        } else if (result.get("status").getAsInt() == 1) {
                            Log.i(TAG, "Getting history succeeded");
                            // An empty array leaves the list empty and shows no message; every
                            // event must have eventTime and description as strings.
                            for (JsonElement element : result.get("history").getAsJsonArray()) {
                                JsonObject event = element.getAsJsonObject();
                                TextView entry = new TextView(getActivity());
                                entry.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
                                // Time and description are joined by two spaces, one line per
                                // event.
                                entry.setText(event.get("eventTime").getAsString() + "  "
                                        + event.get("description").getAsString());
                                // mHistoryList belongs to the view inflated in this call, so a
                                // later onCreateView starts with an empty list and rows are not
                                // duplicated.
                                mHistoryList.addView(entry);
                            }
                        } else {
                            Log.e(TAG, "Getting history failed");
                            showError(result.get("message").getAsString());
                        }
                    }
                });
        return view;
    }
}
