/*
 * Checks MainActivity's four corner buttons and its two main buttons, for a guest and for a
 * logged-in user, with no server involved. The user state comes only from PREF_EMAIL in the
 * USER_INFO preferences. assertCorner taps one button and compares the next started intent's
 * target class and ITEM_ID. savePicture renders the whole window to a PNG under target after each
 * launch. The native graphics mode and the fixed-size qualifiers give the window a real size to
 * draw.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity launched as its host does, as a guest and as a user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void guestCornerButtonsOpenTheirScreens() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The picture is drawn right after setup, before any tap changes the screen.
        savePicture(activity, "main-guest.png");

        assertCorner(activity, R.id.button_1, "Help", UserActivity.class, R.id.nav_help);
        // An expected ITEM_ID of -1 means the intent has no such extra, because assertCorner reads
        // it with -1 as the default.
        assertCorner(activity, R.id.button_2, "Sign up", SignupActivity.class, -1);
        assertCorner(activity, R.id.button_3, "Log in", LoginActivity.class, -1);
        assertCorner(activity, R.id.button_4, "Forgot password", ForgotPasswordActivity.class, -1);
        // A null label skips the text check for the two main buttons.
        assertCorner(activity, R.id.take_test_btn, null, TestActivity.class, -1);
        assertCorner(activity, R.id.learn_words_btn, null, UserActivity.class, R.id.nav_learn);
    }

    @Test
    public void userCornerButtonsOpenTheirScreens() throws Exception {
        // Writing PREF_EMAIL before setup is all it takes for MainActivity to show the user's
        // corners; commit makes the write finish first.
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)
                .edit().putString("PREF_EMAIL", "ann@example.com").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        savePicture(activity, "main-user.png");

        assertCorner(activity, R.id.button_1, "Profile", UserActivity.class, R.id.nav_profile);
        assertCorner(activity, R.id.button_2, "History", UserActivity.class, R.id.nav_history);
        assertCorner(activity, R.id.button_4, "Configuration", UserActivity.class, R.id.nav_configuration);
        Button logout = (Button) activity.findViewById(R.id.button_3);
        assertEquals("Log out", logout.getText().toString());
        logout.performClick();
        // Logout empties PREF_EMAIL, and the MainActivity built from the intent it starts shows
        // the guest labels again.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE)
                .getString("PREF_EMAIL", ""));
        MainActivity guest = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        assertEquals("Help", ((Button) guest.findViewById(R.id.button_1)).getText().toString());
    }

    private static void assertCorner(MainActivity activity, int id, String label, Class<?> opened, int itemId) {
        // Each call takes one intent off the shadow's queue, so a button that starts nothing fails
        // here on the null intent.
        Button button = (Button) activity.findViewById(id);
        if (label != null) {
            assertEquals(label, button.getText().toString());
        }
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        assertEquals(itemId, intent.getIntExtra("ITEM_ID", -1));
    }

    private static void savePicture(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the decor view, which only has a nonzero size because the
        // qualifiers fix the screen; createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs does nothing if target already exists, and the PNG at quality 100 replaces any
        // earlier file of the same name.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
