/*
 * Lets the user pick a level from 1 to Utils.MAX_LEVEL in a spinner and sends it to the server's
 * change endpoint, together with the stored token and email. While the request runs, a progress
 * wheel is shown, and it is dismissed in the callback whatever the outcome. On status 1 the
 * fragment opens UserActivity on the profile item with a success message and then stores the level
 * in PREF_LEVEL. That stored level preselects the spinner the next time the view is built. Any
 * other outcome shows either the server's message or a generic error in the inherited message
 * view.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * ChangeLevelFragment
 */

public class ChangeLevelFragment extends BaseFragment {
    private static final String TAG = "ChangeLevelFragment";

    private Button mChangeLevel;
    private Spinner mLevel;
    private TextView mLevelLabel;

    public static ChangeLevelFragment newInstance() {
        ChangeLevelFragment fragment = new ChangeLevelFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the base setup runs here, which is what makes sharedPreferences available to
        // onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_level, container, false);
        // Binding the help and message views here lets the click callback call showError later.
        setHelp(view);
        setMessage(view);

        mLevel = (Spinner) view.findViewById(R.id.level);
        mLevelLabel = (TextView) view.findViewById(R.id.level_label);

        mChangeLevel = (Button) view.findViewById(R.id.change_level_button);

        mLevelLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        mChangeLevel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Medium.ttf"));

        // Setting up levels
        List<Integer> levelList = new ArrayList<>();
        // Levels are added in order from 1, so each spinner position equals the level minus one.
        for (int i = 1; i <= Utils.MAX_LEVEL; i ++) {
            levelList.add(i);
        }
        ArrayAdapter<Integer> levelArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, levelList);
        // Because of that order, the next line turns a stored PREF_LEVEL into a position. For
        // example, a stored 3 selects index 2, and a missing key defaults to 1, which selects
        // index 0.
        mLevel.setAdapter(levelArrayAdapter);

        // Set default level
        mLevel.setSelection(sharedPreferences.getInt("PREF_LEVEL", 1) - 1);

        mChangeLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the same path that ChangePasswordFragment posts to; only the body fields
                // differ.
                String changeUrl = Api.getEndpoint("/api/wordCraftsman/change");
                // The wheel is shown before the request starts and is dismissed first thing in the
                // callback, on both success and failure.
                final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(), null, null,true, true);
                // The level is read once, so the one sent is the one saved and shown.
                final String level = mLevel.getSelectedItem().toString();
                // Send request to server
                Ion.with(ChangeLevelFragment.this)
                        .load(changeUrl)
                        .setTimeout(6000)
                        .setHeader("Authorization", sharedPreferences.getString("PREF_TOKEN", ""))
                        .setBodyParameter("email", sharedPreferences.getString("PREF_EMAIL", ""))
                        .setBodyParameter("level", level)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            // Runs when the request finishes. A network failure or the 6000 ms
                            // timeout arrives as a non-null e.
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // Dismiss progress Dialog
                                progressDialog.dismiss();

                                // Any transport failure gets the same generic message, with no
                                // detail from e.
                                if (e != null) {
                                    showError(getString(R.string.error_change_level));
                                } else {
                                    // A status of 1 means success; any other value sends control
                                    // to the server-message branch.
                                    int status = result.get("status").getAsInt();
                                    // If level change was a success
                                    if (status == 1) {
                                        Log.i(TAG, "Level change succeeded");

                                        // Go back to user activity to show profile page
                                        Intent intent = new Intent(getActivity(), UserActivity.class);
                                        intent.putExtra("ITEM_ID", R.id.nav_profile);
                                        // The selected level string is passed into the success
                                        // text's format, so choosing 3 passes "3".
                                        intent.putExtra("MESSAGE", getString(R.string.success_change_level, level));
                                        // saveLevel runs after startActivity, but still within
                                        // this same callback.
                                        startActivity(intent);

                                        // Save new level to preference
                                        saveLevel(level);
                                    } else {
                                        Log.e(TAG, "Level change failed");
                                        // The server's "message" field is shown to the user as it
                                        // is.
                                        String errorMessage = result.get("message").getAsString();
                                        showError(errorMessage);
                                    }
                                }
                            }
                        });
            }
        });

        return view;
    }

    /**
     * Save level to preference
     */
    private void saveLevel(String level) {
        // The level string comes from an Integer item's toString, so parseInt below turns it back
        // into the same number.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("PREF_LEVEL", Integer.parseInt(level));
        // commit writes the value synchronously on the calling thread.
        editor.commit();
    }
}
