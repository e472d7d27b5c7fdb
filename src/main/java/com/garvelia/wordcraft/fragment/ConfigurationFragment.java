/*
 * Shows and edits the user's practice settings: pace 1–5, load 1–7, a daily hour 0–23, a minute in
 * quarter hours and a notification switch, all stored under PREF_* keys in the inherited
 * sharedPreferences. onCreateView first fills the spinners from those stored values. If the user
 * is logged in, updateSettings then fetches the server's copy and overwrites both the preferences
 * and the spinner positions. The button either posts the chosen values to the server and saves
 * them locally only on success, or, for a user who isn't logged in, saves them locally and opens
 * MainActivity without any request.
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
import android.widget.Switch;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.MainActivity;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ConfigurationFragment extends BaseFragment {

  private static final String TAG = "ConfigurationFragment";

  private TextView mNotificationText;
  private TextView mLoadText;
  private TextView mEveryLabel;
  private TextView mDaysLabel;
  private TextView mWordsLabel;
  private TextView mPaceText;
  private TextView mTimeText;
  private TextView mTimeLabel;
  private TextView mLoadLabel;
  private TextView mPaceLabel;
  private Switch mCraftNotification;
  private Spinner mCraftPace;
  private Spinner mCraftHour;
  private Spinner mCraftMinute;
  private Spinner mCraftLoad;
  private Button mSetConfiguration;

  public static ConfigurationFragment newInstance() {
    ConfigurationFragment fragment = new ConfigurationFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Sends a GET with the user's email as a query parameter and the token in the Authorization
   * header. On status 1 it commits the five values before moving the spinners to match them. If
   * the request fails with an exception, or the status isn't 1, the stored values and spinners
   * stay as they were.
   */
  private void updateSettings() {
    String getSettingsUrl = Api.getEndpoint("/api/settings/getSettings");

    Map<String, String> params = new HashMap<String, String>();
    params.put("email", userEmail);
    getSettingsUrl = Api.addParameters(getSettingsUrl, params);

    Ion.with(getActivity())
       .load(getSettingsUrl)
       .setTimeout(6000)
       .setHeader("Authorization", userToken)
       .asJsonObject()
       .setCallback(new FutureCallback<JsonObject>() {
         @Override
         public void onCompleted(Exception e, JsonObject result) {

           if(e == null) {
             if(result.get("status").getAsInt() == 1) {
               Log.i(TAG, "Getting settings succeeded");

               SharedPreferences.Editor editor = sharedPreferences.edit();

               int pace = result.get("pace").getAsInt();
               int load = result.get("load").getAsInt();
               int hour = result.get("hour").getAsInt();
               int minute = result.get("minute").getAsInt();
               boolean notification = result.get("notification").getAsBoolean();

               editor.putInt("PREF_PACE", pace);
               editor.putInt("PREF_LOAD", load);
               editor.putInt("PREF_HOUR", hour);
               editor.putInt("PREF_MINUTE", minute);
               editor.putBoolean("PREF_NOTIFICATION", notification);

               editor.commit();

               // The pace and load lists start at 1, so the position is the value minus one; for
               // example, pace 3 selects position 2.
               mCraftPace.setSelection(pace - 1);
               mCraftLoad.setSelection(load - 1);
               mCraftNotification.setChecked(notification);

               // Minute spinner holds 0, 15, 30, 45
               mCraftHour.setSelection(hour);
               // Integer division maps the stored minute to a position, so 45 gives 3; a value
               // between steps rounds down, so 40 gives 2 and shows 30.
               mCraftMinute.setSelection(minute/15);

             } else {
               Log.e(TAG, "Getting settings failed");
             }
           }
         }
       });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_configuration, container, false);

    setHelp(view);
    setMessage(view);

    mNotificationText = (TextView) view.findViewById(R.id.notification_text);
    mNotificationText.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

    mLoadText = (TextView) view.findViewById(R.id.load_text);
    mLoadText.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

    mLoadLabel = (TextView) view.findViewById(R.id.load_label);
    mLoadLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Bold.ttf"));

    mPaceText = (TextView) view.findViewById(R.id.pace_text);
    mPaceText.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

    mPaceLabel = (TextView) view.findViewById(R.id.pace_label);
    mPaceLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Bold.ttf"));

    mTimeText = (TextView) view.findViewById(R.id.time_text);
    mTimeText.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

    mTimeLabel = (TextView) view.findViewById(R.id.time_label);
    mTimeLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Bold.ttf"));

    mEveryLabel = (TextView) view.findViewById(R.id.every_label);
    mEveryLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));

    mDaysLabel = (TextView) view.findViewById(R.id.days_label);
    mDaysLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));

    mWordsLabel = (TextView) view.findViewById(R.id.words_label);
    mWordsLabel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Thin.ttf"));

    mCraftNotification = (Switch) view.findViewById(R.id.notification_switch);
    mCraftPace = (Spinner) view.findViewById(R.id.craft_pace);
    mCraftLoad = (Spinner) view.findViewById(R.id.craft_load);
    mCraftHour = (Spinner) view.findViewById(R.id.craft_hour);

    mCraftMinute = (Spinner) view.findViewById(R.id.craft_minute);
    mSetConfiguration = (Button) view.findViewById(R.id.set_configuration_button);
    mSetConfiguration.setTypeface(Typer.set(getActivity()).getFont("Roboto-Medium.ttf"));

    // With no stored value the switch starts off.
    mCraftNotification.setChecked(sharedPreferences.getBoolean("PREF_NOTIFICATION", false));

    List<Integer> paceList = new ArrayList<Integer>();

    // The position of each choice is its value minus one, which every setSelection and read-back
    // of pace relies on.
    for (int i = 1; i <= 5; i++) {
      paceList.add(i);
    }

    ArrayAdapter<Integer> paceArrayAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, paceList);

    mCraftPace.setAdapter(paceArrayAdapter);
    // The default pace of 1 selects position 0.
    mCraftPace.setSelection(sharedPreferences.getInt("PREF_PACE", 1) - 1);

    List<Integer> loadList = new ArrayList<Integer>();

    for (int i = 1; i <= 7; i++) {
      loadList.add(i);
    }

    ArrayAdapter<Integer> loadArrayAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, loadList);

    mCraftLoad.setAdapter(loadArrayAdapter);
    // Load offers 1 to 7, and the default of 3 selects position 2.
    mCraftLoad.setSelection(sharedPreferences.getInt("PREF_LOAD", 3) - 1);

    List<Integer> hourList = new ArrayList<Integer>();

    for (int i = 0; i <= 23; i++) {
      hourList.add(i);
    }

    ArrayAdapter<Integer> hourArrayAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, hourList);

    mCraftHour.setAdapter(hourArrayAdapter);
    // Hours run from 0, so the stored hour is itself the position; the default is 9.
    mCraftHour.setSelection(sharedPreferences.getInt("PREF_HOUR", 9));

    List<Integer> minuteList = new ArrayList<Integer>();

    // Produces 0, 15, 30 and 45; the loop stops when i reaches 60.
    for (int i = 0; i <= 45; i+= 15) {
      minuteList.add(i);
    }

    ArrayAdapter<Integer> minuteArrayAdapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item, minuteList);

    mCraftMinute.setAdapter(minuteArrayAdapter);
    // Preferences hold the minute itself, not its position, so it is divided by 15 here; for
    // example, 30 selects position 2.
    mCraftMinute.setSelection(sharedPreferences.getInt("PREF_MINUTE", 0)/15);

    // The spinners already show the local values, and this asynchronous fetch may replace them
    // once it returns.
    if(isLoggedIn()) {
      updateSettings();
    }

    mSetConfiguration.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A logged-in user's change goes to the server first; anyone else only updates the local
        // preferences.
        if (isLoggedIn()) {
          String changeSettingsUrl = Api.getEndpoint("/api/settings/changeSettings");

          final WheelProgressDialog progressDialog =
            WheelProgressDialog.show(getActivity(), null, null, true, true);

          // The device's default time zone ID is sent alongside the hour and minute.
          String timezone = TimeZone.getDefault().getID();

          // Every body value is a string: the switch becomes "true" or "false", and spinner items
          // become their numbers, for example "15". With no stored notification token an empty
          // string is sent.
          Ion.with(ConfigurationFragment.this)
             .load(changeSettingsUrl)
             .setTimeout(6000)
             .setHeader("Authorization", userToken)
             .setBodyParameter("email", userEmail)
             .setBodyParameter("notification", String.valueOf(mCraftNotification.isChecked()))
             .setBodyParameter("pace", mCraftPace.getSelectedItem().toString())
             .setBodyParameter("load", mCraftLoad.getSelectedItem().toString())
             .setBodyParameter("hour", mCraftHour.getSelectedItem().toString())
             .setBodyParameter("minute", mCraftMinute.getSelectedItem().toString())
             .setBodyParameter("timezone", timezone)
             .setBodyParameter("notificationToken", sharedPreferences.getString("PREF_NOTIFICATION_TOKEN", ""))
             .asJsonObject()
             .setCallback(new FutureCallback<JsonObject>() {
               @Override
               public void onCompleted(Exception e, JsonObject result) {

                 // The dialog is closed before either outcome is handled, so it is gone on error
                 // and on success.
                 progressDialog.dismiss();

                 if (e != null) {
                   Log.e(TAG, (e.getMessage() == null) ? "Error" : e.getMessage());
                   showError(getString(R.string.error_change_settings));

                 } else {

                   // Local preferences are written only after the server confirms, so a rejected
                   // change leaves the stored values untouched.
                   if (result.get("status").getAsInt() == 1) {
                     Log.i(TAG, "Configuration change succeeded");

                     saveSettings();

                     Intent intent = new Intent(getActivity(), UserActivity.class);

                     // UserActivity receives the navigation item to open and a success message to
                     // show.
                     intent.putExtra("ITEM_ID", R.id.nav_profile);
                     intent.putExtra("MESSAGE", getString(R.string.success_change_settings));

                     startActivity(intent);

                   } else {
                     Log.e(TAG, "Configuration change failed");

                     // On a non-success status the server's own message text is shown to the user.
                     showError(result.get("message").getAsString());
                   }
                 }
               }
             });
        } else {
          // This path sends no request and writes only the local copy.
          saveSettings();

          Intent i = new Intent(getActivity(), MainActivity.class);
          startActivity(i);
        }
      }
    });

    return view;
  }

  /**
   * Reads each spinner's selected Integer back through its string form, so the stored values are
   * the shown numbers, for example minute 45 rather than position 3, matching what onCreateView
   * divides by 15.
   */
  private void saveSettings() {
    SharedPreferences.Editor editor = sharedPreferences.edit();

    editor.putInt("PREF_PACE", Integer.parseInt(mCraftPace.getSelectedItem().toString()));
    editor.putInt("PREF_LOAD", Integer.parseInt(mCraftLoad.getSelectedItem().toString()));
    editor.putInt("PREF_HOUR", Integer.parseInt(mCraftHour.getSelectedItem().toString()));
    editor.putInt("PREF_MINUTE", Integer.parseInt(mCraftMinute.getSelectedItem().toString()));
    editor.putBoolean("PREF_NOTIFICATION", mCraftNotification.isChecked());

    editor.commit();
  }
}
