package com.garvelia.wordcraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garvelia.wordcraft.fragment.FinalTestFragment;
import com.garvelia.wordcraft.fragment.TestResultFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/**
 * The vocabulary test, from TestActivity to the result, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends ServerTestBase {

    @Test
    public void moreKnownWordsGiveALargerEstimateThatIsShared() throws Exception {
        TestActivity few = takeTest(10).get();
        int fewEstimate = estimate(few);
        TestActivity many = takeTest(40).get();
        int manyEstimate = estimate(many);
        assertTrue(fewEstimate + " < " + manyEstimate, fewEstimate < manyEstimate);
        assertEquals(View.GONE, many.findViewById(R.id.set).getVisibility());

        many.findViewById(R.id.facebook_share).performClick();
        Intent facebook = shadowOf(many).getNextStartedActivity();
        assertTrue(facebook.getStringExtra(Intent.EXTRA_SUBJECT).contains(String.valueOf(manyEstimate)));
        many.findViewById(R.id.twitter_share).performClick();
        Intent twitter = shadowOf(many).getNextStartedActivity();
        assertTrue(twitter.getData().getQueryParameter("text").contains(String.valueOf(manyEstimate)));
    }

    @Test
    public void userSetsTheNewLevel() throws Exception {
        loginAs("tess@example.com", "secret1");
        ActivityController<TestActivity> controller = takeTest(40);
        TestActivity activity = controller.get();
        int level = com.garvelia.wordcraft.utility.Utils.getLevel(estimate(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.test_congratulations).getVisibility());

        activity.findViewById(R.id.set).performClick();
        idleUntil(() -> prefs().getInt("PREF_LEVEL", 1) == level
                && post("/api/log/getHistory?email=tess@example.com", null, prefs().getString("PREF_TOKEN", ""))
                        .contains("Advanced to level " + level));
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(R.id.nav_profile, profile.getIntExtra("ITEM_ID", 0));
        UserActivity user = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        idleUntil(() -> user.findViewById(R.id.message) != null);
        assertEquals(user.getString(R.string.success_change_level, String.valueOf(level)),
                ((TextView) user.findViewById(R.id.message)).getText().toString());

        ServerSocket silent = silentServer();
        activity.findViewById(R.id.set).performClick();
        TestActivity again = recreateAndReset(controller, silent, turned -> { });
        assertEquals(again.getString(R.string.error_get_test_words), shownMessage(again));
    }

    @Test
    public void refusedLevelChangeShowsTheServersMessage() throws Exception {
        loginAs("rex@example.com", "secret1");
        prefs().edit().putString("PREF_TOKEN", "stale").commit();
        TestActivity activity = takeTest(40).get();
        estimate(activity);
        activity.findViewById(R.id.set).performClick();
        TextView message = (TextView) activity.findViewById(R.id.message);
        idleUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("Invalid token. Please log in again.", message.getText().toString());
    }

    @Test
    public void unreachableServerHidesNext() throws Exception {
        silentServer().close();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TextView message = (TextView) activity.findViewById(R.id.message);
        idleUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_get_test_words), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void screensTurnedWhileTheirWordsLoadShowTheError() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        markAndGoOn(controller.get(), 10, null);
        ServerSocket silent = silentServer();
        idleUntil(() -> shown(controller) instanceof FinalTestFragment);
        TestActivity again = recreateAndReset(controller.recreate(), silent, turned -> { });
        assertEquals(again.getString(R.string.error_get_test_words), shownMessage(again));
    }

    @Test
    public void answersThatComeWhileTheAppIsAwayLeadOnWhenItIsBack() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        View board = markAndGoOn(controller.get(), 10, null);
        awayUntil(controller, FinalTestFragment.class);
        markAndGoOn(controller.get(), 25, board);
        awayUntil(controller, TestResultFragment.class);
        assertTrue(estimate(controller.get()) > 0);
    }

    /** Sends the app to the background, as Home does, until the screen shows, then brings it back. */
    private static void awayUntil(ActivityController<TestActivity> controller, Class<?> screen) throws Exception {
        controller.pause().saveInstanceState(new Bundle()).stop();
        idleUntil(() -> screen.isInstance(shown(controller)));
        controller.start().resume();
    }

    private static Object shown(ActivityController<TestActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.test_frame);
    }

    /** Marks the first known words of the 50 as known, then half of the final test. */
    private static ActivityController<TestActivity> takeTest(int known) throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity activity = controller.get();
        View testBoard = markAndGoOn(activity, known, null);
        markAndGoOn(activity, 25, testBoard);
        idleUntil(() -> activity.findViewById(R.id.vocabulary_size) != null);
        return controller;
    }

    private static View markAndGoOn(TestActivity activity, int known, View previousBoard) throws Exception {
        idleUntil(() -> {
            GridView board = (GridView) activity.findViewById(R.id.test_board);
            return board != previousBoard && board.getChildCount() == 50;
        });
        GridView board = (GridView) activity.findViewById(R.id.test_board);
        for (int i = 0; i < known; i++) {
            board.performItemClick(board.getChildAt(i), i, i);
        }
        assertEquals(known + "/50", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
        activity.findViewById(R.id.next).performClick();
        return board;
    }

    private static int estimate(TestActivity activity) {
        return Integer.parseInt(((TextView) activity.findViewById(R.id.vocabulary_size)).getText().toString());
    }
}
