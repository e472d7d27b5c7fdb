/*
 * Drives the account screens with Robolectric against the server ServerTestBase gives access to.
 * Each test checks a screen's validation order, the message it shows and what ends up in the
 * USER_INFO preferences. Fields are filled and buttons tapped through fillAndTap, the message is
 * read with shownMessage, and idleUntil waits for a condition. Preferences and the static Facebook
 * token carry over between tests, so each test prepares its own state and the After method resets
 * the token.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign up, log in, forgot password and Facebook login against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {
    /**
     * The email and password field ids, in the order fillAndTap assigns the values that follow
     * them.
     */
    private static final int[] EMAIL_PASSWORD = {R.id.email, R.id.password};

    @After
    public void signOutOfFacebook() {
        // The current Facebook token is static and set by facebookLoginNeedsASignedInFacebookUser,
        // so it is cleared to keep it from reaching later tests.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signupChecksEachFieldThenRegisters() throws Exception {
        post("/api/wordCraftsman/register", "email=taken@example.com&password=x", null);
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        int button = R.id.sign_up_button;

        // Each step fixes one more field, so the errors come in this order: empty email, malformed
        // email, empty password, short password ("short" has 5 characters, one below the minimum
        // of 6) and taken email.
        fillAndTap(activity, button, EMAIL_PASSWORD, "", "secret1");
        assertEquals(activity.getString(R.string.email_required), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "nobody", "secret1");
        assertEquals(activity.getString(R.string.error_invalid_email), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "sam@example.com", "");
        assertEquals(activity.getString(R.string.password_required), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "sam@example.com", "short");
        assertEquals(activity.getString(R.string.error_signup_invalid_password), shownMessage(activity));
        // After the short-password error, focus must be on the password field.
        assertTrue(activity.findViewById(R.id.password).isFocused());
        fillAndTap(activity, button, EMAIL_PASSWORD, "taken@example.com", "secret1");
        assertEquals(activity.getString(R.string.error_email_not_available), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "sam@example.com", "secret1");
        assertEquals(activity.getString(R.string.success_signup), shownMessage(activity));
        // The socket closes when the block ends, and the attempt must finish with error_data in
        // under 10 seconds instead of hanging.
        try (ServerSocket silent = silentServer()) {
            long start = System.nanoTime();
            fillAndTap(activity, button, EMAIL_PASSWORD, "sue@example.com", "secret1");
            assertTrue(System.nanoTime() - start < 10_000_000_000L);
            assertEquals(activity.getString(R.string.error_data), shownMessage(activity));
        }
        // Called after the silent socket is closed and before the login below uses the server
        // again.
        pointAtTheServer();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fillAndTap(login, R.id.email_sign_in_button, EMAIL_PASSWORD, "sam@example.com", "secret1");
        // A login with the account just created must end by finishing LoginActivity.
        idleUntil(login::isFinishing);
    }

    @Test
    public void loginChecksInOrderAndRefusesAWrongPassword() throws Exception {
        post("/api/wordCraftsman/register", "email=lee@example.com&password=x", null);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int button = R.id.email_sign_in_button;

        // With both fields empty, the email check wins and focus goes to the email field.
        fillAndTap(activity, button, EMAIL_PASSWORD, "", "");
        assertEquals(activity.getString(R.string.email_required), shownMessage(activity));
        assertTrue(activity.findViewById(R.id.email).isFocused());
        fillAndTap(activity, button, EMAIL_PASSWORD, "lee", "secret1");
        assertEquals(activity.getString(R.string.error_invalid_email), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "lee@example.com", "");
        assertEquals(activity.getString(R.string.password_required), shownMessage(activity));
        fillAndTap(activity, button, EMAIL_PASSWORD, "lee@example.com", "wrong-password");
        assertEquals(activity.getString(R.string.error_login), shownMessage(activity));
        assertEquals("", prefs().getString("PREF_EMAIL", ""));

        // The socket is closed at once, so the next attempt has nothing to talk to; it must still
        // end with error_login and no progress dialog showing.
        silentServer().close();
        fillAndTap(activity, button, EMAIL_PASSWORD, "lee@example.com", "secret1");
        assertEquals(activity.getString(R.string.error_login), shownMessage(activity));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void forgottenPasswordIsReplacedByTheMailedOne() throws Exception {
        // Creates fred's account through a login, then clears the preferences so the reset screen
        // runs logged out.
        loginAs("fred@example.com", "secret1");
        prefs().edit().clear().commit();
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        int button = R.id.reset_password_button;
        int[] email = {R.id.email};

        fillAndTap(activity, button, email, "");
        assertEquals(activity.getString(R.string.email_required), shownMessage(activity));
        fillAndTap(activity, button, email, "fred");
        assertEquals(activity.getString(R.string.error_invalid_email), shownMessage(activity));
        // An unknown address gets the server's own message, shown word for word.
        fillAndTap(activity, button, email, "nobody@example.com");
        assertEquals("No account is registered with this email.", shownMessage(activity));

        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // Text printed to System.out during the reset is captured, and finally restores the stream
        // even if the assertion fails.
        System.setOut(new PrintStream(mail, true));
        try {
            fillAndTap(activity, button, email, "fred@example.com");
            assertEquals(activity.getString(R.string.success_forgot_password), shownMessage(activity));
        } finally {
            System.setOut(out);
        }
        // Takes the run of non-space characters after "new password is: " as the new password.
        Matcher password = Pattern.compile("new password is: (\\S+)").matcher(mail.toString());
        assertTrue(password.find());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // After the reset, the old password is refused and the new one logs in.
        fillAndTap(login, R.id.email_sign_in_button, EMAIL_PASSWORD, "fred@example.com", "secret1");
        assertEquals(login.getString(R.string.error_login), shownMessage(login));
        fillAndTap(login, R.id.email_sign_in_button, EMAIL_PASSWORD, "fred@example.com", password.group(1));
        idleUntil(login::isFinishing);
        assertEquals("fred@example.com", prefs().getString("PREF_EMAIL", ""));
        // The default true in this read means a missing key also fails the check, so the flag must
        // be stored as false.
        assertFalse(prefs().getBoolean("IS_FACEBOOK_ACCOUNT", true));
        assertFalse(prefs().getString("PREF_TOKEN", "").isEmpty());
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login must start MainActivity on a cleared task, with exactly these two flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    @Test
    public void facebookLoginNeedsASignedInFacebookUser() throws Exception {
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity.findViewById(R.id.facebook_login_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Without a current Facebook token, the click starts nothing and stores no email.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", prefs().getString("PREF_EMAIL", ""));

        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-7", "fay@example.com"));
        activity.findViewById(R.id.facebook_login_button).performClick();
        idleUntil(activity::isFinishing);
        assertEquals("fay@example.com", prefs().getString("PREF_EMAIL", ""));
        assertTrue(prefs().getBoolean("IS_FACEBOOK_ACCOUNT", false));

        // Without extras, UserActivity opens the profile, which must show logged_in_with_facebook
        // in place of the change-password link.
        UserActivity profile = Robolectric.buildActivity(UserActivity.class).setup().get();
        idleUntil(() -> profile.findViewById(R.id.change_password_link) != null);
        assertEquals(profile.getString(R.string.logged_in_with_facebook),
                ((TextView) profile.findViewById(R.id.change_password_link)).getText().toString());
    }
}
