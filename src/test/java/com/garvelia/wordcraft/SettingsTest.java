/*
 * Tests UserActivity's configuration, change level, history and help screens, mostly as a
 * logged-in user whose data is first written to the server with post. open taps a MainActivity
 * corner button and builds the UserActivity its intent names, so these tests also check which
 * corner leads where. Several tests end by pointing the app at a silent socket and recreating the
 * screen. They then check that the failed request still reaches the new screen as an error
 * message.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/**
 * Configuration, change level, history and help, through UserActivity and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTestBase {

    @Test
    public void userSettingsComeFromAndGoToTheServer() throws Exception {
        loginAs("cleo@example.com", "secret1");
        String token = prefs().getString("PREF_TOKEN", "");
        // The settings are stored on the server directly first, so the values the screen shows can
        // only have come from its own fetch.
        post("/api/settings/changeSettings", "email=cleo@example.com&notification=true&pace=4&load=5&hour=20&minute=45", token);
        // For a logged-in user, button_4 leads to the configuration screen.
        UserActivity activity = open(R.id.button_4);
        Spinner pace = (Spinner) activity.findViewById(R.id.craft_pace);
        // The spinners hold Integer items, so the selections are compared with 4, 5, 20 and 45 as
        // numbers.
        idleUntil(() -> pace.getSelectedItem().equals(4));
        assertEquals(5, ((Spinner) activity.findViewById(R.id.craft_load)).getSelectedItem());
        assertEquals(20, ((Spinner) activity.findViewById(R.id.craft_hour)).getSelectedItem());
        assertEquals(45, ((Spinner) activity.findViewById(R.id.craft_minute)).getSelectedItem());
        assertTrue(((Switch) activity.findViewById(R.id.notification_switch)).isChecked());
        // The label's font is checked through the file name of the shadow typeface's font.
        assertTrue(shadowOf(((TextView) activity.findViewById(R.id.pace_label)).getTypeface())
                .getFontDescription().getFamilyName().endsWith("Roboto-Bold.ttf"));

        // Position 1 selects pace 2, which then shows in PREF_PACE and in the server's getSettings
        // reply below.
        pace.setSelection(1);
        activity.findViewById(R.id.set_configuration_button).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.success_change_settings), profile.getStringExtra("MESSAGE"));
        assertEquals(2, prefs().getInt("PREF_PACE", 0));
        assertEquals("2", field(post("/api/settings/getSettings?email=cleo@example.com", null, token), "pace"));

        // With a token the server does not know, the save fails and the server's own message is
        // shown.
        prefs().edit().putString("PREF_TOKEN", "stale").commit();
        UserActivity refused = open(R.id.button_4);
        refused.findViewById(R.id.set_configuration_button).performClick();
        assertEquals("Invalid token. Please log in again.", shownMessage(refused));

        // The first screen's save request hangs; recreateAndReset taps save again on the new
        // screen and then closes the socket so both requests fail.
        ServerSocket silent = silentServer();
        ActivityController<UserActivity> settings = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", R.id.nav_configuration)).setup();
        settings.get().findViewById(R.id.set_configuration_button).performClick();
        UserActivity again = recreateAndReset(settings, silent,
                turned -> turned.findViewById(R.id.set_configuration_button).performClick());
        assertEquals(again.getString(R.string.error_change_settings), shownMessage(again));
    }

    @Test
    public void guestSettingsStayOnTheDevice() throws Exception {
        // As a guest, the settings are only stored in the preferences, and the screen returns to
        // MainActivity.
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", R.id.nav_configuration)).setup().get();
        ((Spinner) activity.findViewById(R.id.craft_load)).setSelection(6);
        activity.findViewById(R.id.set_configuration_button).performClick();
        // Position 6 of craft_load stores PREF_LOAD 7: selected items run one above their
        // positions, as with pace.
        assertEquals(7, prefs().getInt("PREF_LOAD", 0));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void levelChangeGoesToTheServer() throws Exception {
        loginAs("lev@example.com", "secret1");
        // PREF_LEVEL 7 replaces the level that loginAs stored, and the level spinner opens on it.
        prefs().edit().putInt("PREF_LEVEL", 7).commit();
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", 43)).setup();
        UserActivity activity = controller.get();
        Spinner level = (Spinner) activity.findViewById(R.id.level);
        assertEquals(7, level.getSelectedItem());

        // Position 11 is level 12, which shows in the preferences, in the success message and in
        // the server's login reply.
        level.setSelection(11);
        activity.findViewById(R.id.change_level_button).performClick();
        idleUntil(() -> prefs().getInt("PREF_LEVEL", 0) == 12);
        assertEquals(activity.getString(R.string.success_change_level, "12"),
                shadowOf(activity).getNextStartedActivity().getStringExtra("MESSAGE"));
        String login = post("/api/wordCraftsman/login", "email=lev@example.com&password="
                + com.garvelia.wordcraft.utility.Utils.getPasswordHash("secret1"), null);
        assertEquals("12", field(login, "level"));

        // A socket opened and closed at once leaves a port that refuses connections, so this
        // request fails without any recreate.
        silentServer().close();
        activity.findViewById(R.id.change_level_button).performClick();
        assertEquals(activity.getString(R.string.error_change_level), shownMessage(activity));

        ServerSocket silent = silentServer();
        activity.findViewById(R.id.change_level_button).performClick();
        UserActivity again = recreateAndReset(controller, silent,
                turned -> turned.findViewById(R.id.change_level_button).performClick());
        assertEquals(again.getString(R.string.error_change_level), shownMessage(again));
    }

    @Test
    public void historyListsTheUsersEvents() throws Exception {
        loginAs("hal@example.com", "secret1");
        // One history event is created on the server, and the screen lists it as a single row made
        // of the event time and the event's text.
        post("/api/log/createHistory", "email=hal@example.com&event=ADVANCE&level=7&eventTime=15/12/2026 18:30",
                prefs().getString("PREF_TOKEN", ""));
        // For a logged-in user, button_2 leads to the history screen.
        UserActivity activity = open(R.id.button_2);
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.history_list);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("15/12/2026 18:30  Advanced to level 7", ((TextView) list.getChildAt(0)).getText().toString());

        ServerSocket silent = silentServer();
        // The history screen is built while the socket stays silent, so its load only fails after
        // the recreate closes it.
        UserActivity again = recreateAndReset(Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", R.id.nav_history)).setup(), silent, turned -> { });
        assertEquals(again.getString(R.string.error_data), shownMessage(again));
    }

    @Test
    public void helpOpensEachAnswer() throws Exception {
        // button_1 opens help for a guest; the FAQ has ten groups, each with its answer as child
        // 0.
        UserActivity activity = open(R.id.button_1);
        ExpandableListView faq = (ExpandableListView) activity.findViewById(R.id.faq_list);
        ExpandableListAdapter adapter = faq.getExpandableListAdapter();
        assertEquals(10, adapter.getGroupCount());
        for (int i = 0; i < 10; i++) {
            assertTrue(faq.expandGroup(i));
            // Answers are looked up by resource name, so group i must match the string
            // answer_(i+1), from answer_1 to answer_10.
            int answer = activity.getResources().getIdentifier("answer_" + (i + 1), "string", activity.getPackageName());
            TextView shown = (TextView) adapter.getChildView(i, 0, true, null, faq);
            assertEquals(activity.getString(answer), shown.getText().toString());
        }
    }

    /** Taps one of MainActivity's corner buttons and opens the screen that it names. */
    private static UserActivity open(int corner) {
        // The corner's intent is read from the shadow and built into the UserActivity it names,
        // since nothing is launched for real.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(corner).performClick();
        return Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
