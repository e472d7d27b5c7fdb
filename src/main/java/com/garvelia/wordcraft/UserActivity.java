/*
 * Hosts every logged-in screen in one frame. onCreate maps the ITEM_ID extra to a fragment, and
 * the learning flow then swaps fragments through the two LearnFragment listener callbacks. Every
 * swap goes through showFragment, so the frame holds one fragment at a time. No swap is added to
 * the back stack, so Back leaves the activity.
 */
package com.garvelia.wordcraft;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvelia.wordcraft.fragment.ChangeLevelFragment;
import com.garvelia.wordcraft.fragment.ChangePasswordFragment;
import com.garvelia.wordcraft.fragment.ConfigurationFragment;
import com.garvelia.wordcraft.fragment.HelpFragment;
import com.garvelia.wordcraft.fragment.HistoryFragment;
import com.garvelia.wordcraft.fragment.LearnFragment;
import com.garvelia.wordcraft.fragment.LearnResultFragment;
import com.garvelia.wordcraft.fragment.ProfileFragment;

/**
 * One frame that shows the screen named by the extra ITEM_ID (the profile by default).
 */
public class UserActivity extends BasicActivity implements LearnFragment.OnNextSelectedListener, LearnFragment.WordsLearntListener {
    private static final String TAG = "UserActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Fragment fragment;
        // A missing extra defaults to nav_profile, which no case names, so both it and any unknown
        // id fall to the default branch and open the profile.
        switch (getIntent().getIntExtra("ITEM_ID", R.id.nav_profile)) {
            case 42:
                fragment = ChangePasswordFragment.newInstance();
                break;
            case 43:
                fragment = ChangeLevelFragment.newInstance();
                break;
            case R.id.nav_configuration:
                fragment = ConfigurationFragment.newInstance();
                break;
            case R.id.nav_help:
                fragment = HelpFragment.newInstance();
                break;
            case R.id.nav_history:
                fragment = HistoryFragment.newInstance();
                break;
            case R.id.nav_learn:
                // PREF_LOAD, 3 when unset, becomes maxWords; the run starts at word 1 with no
                // known words, in the same argument order that onLearnNext uses.
                int load = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getInt("PREF_LOAD", 3);
                fragment = LearnFragment.newInstance(1, load, 0);
                break;
            case R.id.nav_test:
                // The test flow is TestActivity's
                takeTest(null);
                // finish keeps this empty activity out of the back stack, and return skips
                // showFragment, because no fragment was created on this path.
                finish();
                return;
            default:
                fragment = ProfileFragment.newInstance();
                Bundle args = new Bundle();
                // MESSAGE is passed on as given, and is null when the intent has none.
                args.putString("MESSAGE", getIntent().getStringExtra("MESSAGE"));
                fragment.setArguments(args);
        }
        showFragment(fragment);
    }

    @Override
    public void onLearnNext(int wordNumber, int maxWords, int knownWords) {
        // The known-words check comes first, so a run where more words than maxWords are known
        // ends as a success even past the last word. wordNumber − 1 is the last word shown. With
        // maxWords 3, (4, 3, 2) gives LearnResultFragment(3, false), and (2, 3, 1) opens word 2.
        if (knownWords > maxWords) {
            showFragment(LearnResultFragment.newInstance(wordNumber - 1, true));
        } else if (wordNumber > maxWords) {
            showFragment(LearnResultFragment.newInstance(wordNumber - 1, false));
        } else {
            showFragment(LearnFragment.newInstance(wordNumber, maxWords, knownWords));
        }
    }

    @Override
    public void updateWordsLearnt(int wordsLearnt) {
        // The title shows the current count and is rewritten on every update.
        setTitle(getString(R.string.words_learnt_title, wordsLearnt));
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever fragment the frame held before.
        getSupportFragmentManager().beginTransaction().replace(R.id.user_frame, fragment).commit();
    }
}
