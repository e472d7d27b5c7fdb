/*
 * Tests the profile screen and the password change against the server from ServerTestBase, logging
 * in through loginAs so the app holds a real token. The password test walks one form through its
 * on-device checks, then a server rejection, a success and finally a network failure during a
 * recreate. The order of the checks is proved step by step, because each step corrects only the
 * field the previous message named. The server's state is checked by calling its login endpoint
 * directly with each password.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.garvelia.wordcraft.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/**
 * The profile and the password change, through UserActivity and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestBase {
    /**
     * These are the field ids in the order fillAndTap fills them: current, new, retype.
     */
    private static final int[] PASSWORDS = {R.id.current_password, R.id.new_password, R.id.retype_new_password};

    @Test
    public void profileShowsTheUserAndLinksToTheChanges() throws Exception {
        loginAs("pat@example.com", "secret1");
        // The MESSAGE extra in the launching intent is what the profile shows on its message line.
        Intent intent = new Intent().putExtra("ITEM_ID", R.id.nav_profile).putExtra("MESSAGE", "Welcome back");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        assertEquals("pat@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        assertEquals("Welcome back", shownMessage(activity));

        activity.findViewById(R.id.change_password_link).performClick();
        // Both links start UserActivity, and only their ITEM_ID values, 42 and 43, tell them
        // apart.
        assertEquals(42, shadowOf(activity).getNextStartedActivity().getIntExtra("ITEM_ID", 0));
        activity.findViewById(R.id.change_level_link).performClick();
        assertEquals(43, shadowOf(activity).getNextStartedActivity().getIntExtra("ITEM_ID", 0));
    }

    @Test
    public void passwordChangeChecksInOrderThenReplacesThePassword() throws Exception {
        loginAs("cas@example.com", "secret1");
        ActivityController<UserActivity> controller = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", 42)).setup();
        UserActivity activity = controller.get();
        int button = R.id.change_password_button;

        // Each step makes one more field valid than the step before, so the message names, in
        // turn, the empty current password, the empty new one, the new one's rule, the empty
        // retype and the mismatch.
        fillAndTap(activity, button, PASSWORDS, "", "", "");
        assertEquals(activity.getString(R.string.current_password_required), shownMessage(activity));
        fillAndTap(activity, button, PASSWORDS, "secret1", "", "");
        assertEquals(activity.getString(R.string.new_password_required), shownMessage(activity));
        fillAndTap(activity, button, PASSWORDS, "secret1", "short", "");
        assertEquals(activity.getString(R.string.error_signup_invalid_password), shownMessage(activity));
        fillAndTap(activity, button, PASSWORDS, "secret1", "secret2", "");
        assertEquals(activity.getString(R.string.retype_password_required), shownMessage(activity));
        fillAndTap(activity, button, PASSWORDS, "secret1", "secret2", "secret3");
        assertEquals(activity.getString(R.string.password_not_match), shownMessage(activity));
        // Every on-device check passes here, so the wrong current password is caught by the
        // server, whose own text is shown.
        fillAndTap(activity, button, PASSWORDS, "wrong-one", "secret2", "secret2");
        assertEquals("The current password is wrong.", shownMessage(activity));

        fillAndTap(activity, button, PASSWORDS, "secret1", "secret2", "secret2");
        // On success the screen starts the profile asynchronously, so the test waits for an intent
        // to be queued before taking it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.id.nav_profile, profile.getIntExtra("ITEM_ID", 0));
        assertEquals(activity.getString(R.string.success_change_password), profile.getStringExtra("MESSAGE"));
        // The old password now gives status 0 and the new one status 1, which shows the server
        // replaced it.
        assertEquals("0", field(login("cas@example.com", "secret1"), "status"));
        assertEquals("1", field(login("cas@example.com", "secret2"), "status"));

        // The first tap's request hangs on the silent socket; recreateAndReset taps again on the
        // new screen and then closes the socket, and error_change_password appears on the
        // recreated screen.
        ServerSocket silent = silentServer();
        fillAndTap(activity, button, PASSWORDS, "secret2", "secret3", "secret3");
        UserActivity again = recreateAndReset(controller, silent,
                turned -> fillAndTap(turned, button, PASSWORDS, "secret2", "secret3", "secret3"));
        assertEquals(again.getString(R.string.error_change_password), shownMessage(again));
    }

    private static String login(String email, String password) throws Exception {
        // Sends the password through Utils.encryptData, whereas loginAs sends
        // Utils.getPasswordHash; only the status field of the reply is used.
        return post("/api/wordCraftsman/login", "email=" + email + "&password=" + Utils.encryptData(password), null);
    }
}
