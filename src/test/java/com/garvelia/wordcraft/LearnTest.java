/*
 * Drives the Learn screen end to end. Each test reaches it through MainActivity's learn_words_btn
 * with learn(), waits on the main looper for a new word with shownWord, and then taps next,
 * know_this, make_sentence or the share buttons. It checks the resulting views, preferences and
 * started intents. Tests that log in first use ServerTestBase.loginAs, so the app holds a token
 * from the server started for the class. The set of words already seen lets a loop wait for the
 * next word rather than re-read the one still on screen.
 */
package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Learning words from MainActivity's Learn, as a guest and as a user, against the stand-in server.
 * The dictionary and speaker sites can't be reached here, so they fail without harm.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnTest extends ServerTestBase {

    @Test
    public void guestLearnsTheSessionsLoadOfRandomWords() throws Exception {
        UserActivity activity = learn();
        Set<String> words = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            String word = shownWord(activity, words);
            // A guest never gets know_this as a visible button, and this is checked on every word.
            assertNotEquals(View.VISIBLE, activity.findViewById(R.id.know_this).getVisibility());
            activity.findViewById(R.id.speaker).performClick();
            // The word is recorded only after it was waited for, so the next shownWord call blocks
            // until next has replaced it with a different one.
            words.add(word);
            activity.findViewById(R.id.next).performClick();
        }
        // After the third next the screen switches to a summary whose views may not exist yet, so
        // the test idles until learn_words_count can be found.
        idleUntil(() -> activity.findViewById(R.id.learn_words_count) != null);
        assertEquals("3", ((TextView) activity.findViewById(R.id.learn_words_count)).getText().toString());
        // For a guest the summary shows the count and hides the recommendation, the reverse of the
        // logged-in case below.
        assertEquals(View.GONE, activity.findViewById(R.id.learn_congratulations).getVisibility());

        // Each share tap starts an activity whose intent is taken back from the shadow's queue;
        // the Facebook one carries the count 3 in its subject.
        activity.findViewById(R.id.facebook_share).performClick();
        assertEquals(activity.getString(R.string.learn_facebook_share_title, 3),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
        activity.findViewById(R.id.twitter_share).performClick();
        // The Twitter intent is checked through its URI's text query parameter: the expected
        // prefix is the format string filled with 3 and an empty tail, trimmed so that whitespace
        // left by the empty argument cannot break startsWith.
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("text")
                .startsWith(activity.getString(R.string.learn_twitter_share_content, 3, "").trim()));
    }

    @Test
    public void userMarksKnownWordsUntilTheRecommendation() throws Exception {
        // A logged-in user can tap know_this, and each tap raises WORDS_LEARNT by one, which is
        // only seen after the looper has idled.
        loginAs("una@example.com", "secret1");
        UserActivity activity = learn();
        Set<String> known = new HashSet<>();
        for (int i = 1; i <= 4; i++) {
            known.add(shownWord(activity, known));
            activity.findViewById(R.id.know_this).performClick();
            // The loop counter is copied because the lambda needs an effectively final value.
            int count = i;
            idleUntil(() -> prefs().getInt("WORDS_LEARNT", 0) == count);
            assertEquals(activity.getString(R.string.words_learnt_title, count), activity.getTitle().toString());
        }
        // After the fourth known word, the summary shows the recommendation instead of the count.
        idleUntil(() -> activity.findViewById(R.id.learn_congratulations) != null);
        TextView recommendation = (TextView) activity.findViewById(R.id.learn_congratulations);
        assertEquals(activity.getString(R.string.learn_recommendation), recommendation.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.learn_words_count).getVisibility());

        // The recommendation text carries clickable spans: the first starts UserActivity on
        // nav_test, and the second carries item id 43.
        ClickableSpan[] links = ((Spanned) recommendation.getText()).getSpans(0, recommendation.length(), ClickableSpan.class);
        links[0].onClick(recommendation);
        Intent test = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.id.nav_test, test.getIntExtra("ITEM_ID", 0));
        links[1].onClick(recommendation);
        assertEquals(43, shadowOf(activity).getNextStartedActivity().getIntExtra("ITEM_ID", 0));

        // Building a fresh UserActivity from the nav_test intent shows that this host moves
        // straight on to TestActivity.
        UserActivity testHost = Robolectric.buildActivity(UserActivity.class, test).setup().get();
        assertEquals(TestActivity.class.getName(),
                shadowOf(testHost).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sentenceMustContainTheWord() throws Exception {
        UserActivity activity = learn();
        String word = shownWord(activity, new HashSet<>());
        activity.findViewById(R.id.make_sentence).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText sentence = (EditText) dialog.findViewById(R.id.sentence);
        TextView message = (TextView) dialog.findViewById(R.id.message);

        // Tapping ok with an empty field, and then with a sentence that lacks the word, both write
        // invalid_sentence naming the word; the message is cleared between the taps so the second
        // assertion proves a fresh write.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(activity.getString(R.string.invalid_sentence, word), message.getText().toString());
        message.setText("");
        sentence.setText("This sentence lacks it.");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(activity.getString(R.string.invalid_sentence, word), message.getText().toString());
        // The upper-cased word still passes, so the check ignores case, and a passing sentence
        // closes the dialog.
        sentence.setText("I wrote " + word.toUpperCase() + " today.");
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void learnScreenTurnedWhileTheWordLoadsShowsTheError() throws Exception {
        // The silent socket is set before the activity is built, so the first word request hangs
        // until recreateAndReset closes the socket; the recreated screen then shows
        // error_get_word.
        ServerSocket silent = silentServer();
        UserActivity again = recreateAndReset(Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("ITEM_ID", R.id.nav_learn)).setup(), silent, activity -> { });
        assertEquals(again.getString(R.string.error_get_word), shownMessage(again));
    }

    /** MainActivity's Learn, followed to the screen that it opens. */
    private static UserActivity learn() {
        // MainActivity's button only starts an intent; that intent is read from the shadow and
        // used to build the UserActivity that would have been launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.learn_words_btn).performClick();
        return Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Waits for a word other than those seen and returns it. */
    private static String shownWord(UserActivity activity, Set<String> seen) throws Exception {
        // The word view is looked up again on every poll because it may not be inflated yet; empty
        // text and already-seen words keep the wait going.
        idleUntil(() -> {
            TextView word = (TextView) activity.findViewById(R.id.word);
            return word != null && word.length() > 0 && !seen.contains(word.getText().toString());
        });
        return ((TextView) activity.findViewById(R.id.word)).getText().toString();
    }
}
