/*
 * Shared base for tests that talk to WordCraftServer. The server starts once per class and the app
 * finds it through the wordcraft.api system property. The helpers can swap that property to a
 * socket that never answers, drive the main looper until a condition holds, fill and submit forms,
 * and read the message line. They also call the server directly to register, log in or check
 * results. After each test the property is pointed back at the real server, so a test that
 * switched it cannot affect the next.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garvelia.wordcraft.utility.Utils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.WordCraftServer;

/**
 * Starts the stand-in server on a free port and points the app's base URL at it.
 */
public abstract class ServerTestBase {
    /**
     * The field is static so the class-level hooks and the static helpers share the one instance.
     */
    protected static WordCraftServer server;

    @BeforeClass
    public static void startServer() {
        // Port 0 is passed, and the port in use is always read back through getPort rather than
        // fixed.
        server = new WordCraftServer(0);
        server.start();
        System.setProperty("wordcraft.api", "http://localhost:" + server.getPort());
    }

    @After
    public void pointAtTheServer() {
        // The property is reset after every test because silentServer changes it and can leave it
        // pointing at a closed socket.
        System.setProperty("wordcraft.api", "http://localhost:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("wordcraft.api");
    }

    /** Points the app at a server that takes connections and never answers them; closed, it refuses them. */
    protected static ServerSocket silentServer() throws Exception {
        // Nothing calls accept on this socket, and only recreateAndReset closes it, so a caller
        // that uses it another way must close it.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("wordcraft.api", "http://localhost:" + silent.getLocalPort());
        return silent;
    }

    /**
     * Recreates the screen while its requests wait, as turning the device does, runs the tap on the
     * new one, then closes the silent server, which resets every request, and runs the callbacks.
     */
    protected static <T extends Activity> T recreateAndReset(ActivityController<T> controller, ServerSocket silent,
            Consumer<T> tap) throws Exception {
        // recreate destroys the old activity and builds a new one while the old screen's requests
        // still wait, so their results have to reach the new screen.
        T again = controller.recreate().get();
        tap.accept(again);
        // Closing only after the tap makes requests from both the old and the new screen fail
        // together.
        silent.close();
        // The sleep gives the app's background work time to see the reset and post its results
        // before the looper is idled once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return again;
    }

    /** Runs the main looper until the condition holds (at most ten seconds). */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // 400 rounds with a 25 ms sleep make the ten seconds; the looper idles before each check
        // so that posted callbacks have already run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("Condition not reached");
    }

    /** Types into the fields and taps the button, as a person would. */
    protected static void fillAndTap(Activity activity, int button, int[] fields, String... values) {
        // values needs at least fields.length entries; any extra ones are ignored.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(button).performClick();
    }

    /** Waits for the message line to show and returns its text. */
    protected static String shownMessage(Activity activity) throws Exception {
        TextView message = (TextView) activity.findViewById(R.id.message);
        idleUntil(() -> message.getVisibility() == View.VISIBLE);
        // Hiding the line after reading it lets the next call wait for a new message instead of
        // returning the old one at once.
        message.setVisibility(View.GONE);
        return message.getText().toString();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
    }

    /** Registers an account on the server and stores its login as LoginActivity does. */
    protected static void loginAs(String email, String password) throws Exception {
        // The register reply is ignored; only the login reply matters, for its token.
        post("/api/wordCraftsman/register", "email=" + email + "&password=" + Utils.getPasswordHash(password), null);
        String reply = post("/api/wordCraftsman/login", "email=" + email + "&password=" + Utils.getPasswordHash(password), null);
        // Level 1 and a non-Facebook account are always stored here; tests that need another level
        // overwrite PREF_LEVEL afterwards.
        prefs().edit().putString("PREF_EMAIL", email).putString("PREF_TOKEN", field(reply, "token"))
                .putBoolean("IS_FACEBOOK_ACCOUNT", false).putInt("PREF_LEVEL", 1).commit();
    }

    /** Calls the server directly; a null form makes a GET. */
    protected static String post(String path, String form, String token) throws Exception {
        // This always uses the real server's port, not wordcraft.api, so direct checks still work
        // while the app is pointed at the silent socket.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + path).openConnection();
        if (token != null) {
            // The token goes as the raw Authorization value, with no scheme in front of it.
            connection.setRequestProperty("Authorization", token);
        }
        if (form != null) {
            // With setDoOutput the body is written and HttpURLConnection sends the request as a
            // POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, so a failed call fails the test instead of
        // returning a body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String field(String json, String name) {
        // The regex finds the first occurrence of the key, with or without a quote before the
        // value, and stops at the next quote, comma or closing brace. For
        // {"status":0,"token":"ab"}, the name token gives ab and status gives 0; a missing key
        // gives null.
        Matcher matcher = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}
