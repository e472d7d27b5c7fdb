/*
 * Shows the estimated vocabulary size from a finished test, lets the user share it to Facebook or
 * Twitter, and lets logged-in users adopt the level derived from that estimate. The estimate
 * arrives through the argument bundle built by newInstance and is read in onCreate. onCreateView
 * then builds the whole screen and wires every click handler from it. reachNewLevel compares the
 * derived level with the one stored under PREF_LEVEL, and its answer picks the congratulation text
 * and the share title, and decides whether a history record is posted once the server accepts a
 * level change.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;
import com.elmargomez.typer.Typer;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.EventType;
import com.garvelia.wordcraft.utility.Utils;
import com.garvelia.wordcraft.view.WheelProgressDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TestResultFragment extends BaseFragment {

    private static final String TAG = "TestResultFragment";
    /**
     * Bundle key shared by newInstance, which writes the estimate, and onCreate, which reads it
     * back.
     */
    private static final String ARG_ESTIMATED_RESULT = "estimatedResult";

    private TextView mTestSummary, mVocabularySize, mShareResult, mTestCongratulations;
    private ImageButton mFacebookShare, mTwitterShare;
    private Button mSet, mCancel;

    /**
     * Stays 0 when the fragment was created without arguments.
     */
    private int mEstimatedResult;
    /**
     * Built in onCreateView and used by the Facebook click handler to open the share sheet.
     */
    private ShareDialog mShareDialog;

    public TestResultFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TestResultFragment.
     */
    public static TestResultFragment newInstance(int estimatedResult) {
        TestResultFragment fragment = new TestResultFragment();
        Bundle args = new Bundle();
        // Passing the estimate as an argument rather than a field lets the framework keep it when
        // it recreates the fragment.
        args.putInt(ARG_ESTIMATED_RESULT, estimatedResult);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the public constructor is used directly, in which case the
        // estimate stays 0.
        if (getArguments() != null) {
            mEstimatedResult = getArguments().getInt(ARG_ESTIMATED_RESULT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_test_result, container, false);
        setHelp(view);
        setMessage(view);

        String testHelpText = getString(R.string.test_result_help_text);
        // Only logged-in users see the Set and Cancel buttons, so only they get the extra help
        // sentence naming those buttons.
        if (isLoggedIn()) {
            String testHelpTextUser = getString(R.string.test_result_help_text_user);
            testHelpText = testHelpText + " " + testHelpTextUser;
            Spannable helpText = new SpannableString(testHelpText);
            String set = getString(R.string.set);
            String cancel = getString(R.string.cancel);
            // indexOf finds the first occurrence, so if the Set label is at index 40, characters
            // 40 up to 43 are bolded; an earlier match of the same word in the base help text
            // would be the one bolded.
            int startIndex = testHelpText.indexOf(set);
            int endIndex = startIndex + set.length();
            helpText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The same start-plus-length span is applied to the Cancel label on the joined string,
            // so both offsets refer to that combined text.
            startIndex = testHelpText.indexOf(cancel);
            endIndex = startIndex + cancel.length();
            helpText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            mHelp.setText(helpText);
        } else {
            mHelp.setText(testHelpText);
        }
        mTestSummary = (TextView) view.findViewById(R.id.test_summary);
        mVocabularySize = (TextView) view.findViewById(R.id.vocabulary_size);
        mShareResult = (TextView) view.findViewById(R.id.share_result);
        mTestCongratulations = (TextView) view.findViewById(R.id.test_congratulations);

        mFacebookShare = (ImageButton) view.findViewById(R.id.facebook_share);
        mTwitterShare = (ImageButton) view.findViewById(R.id.twitter_share);
        mSet = (Button) view.findViewById(R.id.set);
        mCancel = (Button) view.findViewById(R.id.cancel);

        // Each view asks Typer for its font asset by file name; the Black weight is used for the
        // headline numbers and the Regular weight for the share text and buttons.
        mTestSummary.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));
        mVocabularySize.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));
        mShareResult.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
        mTestCongratulations.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));
        mSet.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
        mCancel.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));

        // The raw estimate is shown as a plain number, with no formatting or grouping.
        mVocabularySize.setText(String.valueOf(mEstimatedResult));
        // Final so the click handlers below can read it; reachNewLevel returns false whenever the
        // user is not logged in, so guests never see the congratulation.
        final boolean isNewLevel = reachNewLevel(mEstimatedResult);
        if (isNewLevel) {
            mTestCongratulations.setVisibility(View.VISIBLE);
            mTestCongratulations.setText(getString(R.string.test_congratulation));
        } else {
            mTestCongratulations.setVisibility(View.GONE);
        }

        Uri logoUri = Uri.parse("https://www.app.example/assets/logo.png");

        mShareDialog = new ShareDialog(getActivity());
        CallbackManager callbackManager = CallbackManager.Factory.create();
        // The callbacks only report the outcome to the user through showMessage or showError;
        // nothing else depends on the result.
        mShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i(TAG, "Share to facebook succeeded");
                showMessage(getActivity().getString(R.string.facebook_share_success));
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Share to facebook cancelled");
                showMessage(getActivity().getString(R.string.facebook_share_cancelled));
            }

            @Override
            public void onError(FacebookException e) {
                Log.i(TAG, "Share to facebook error");
                showError(getActivity().getString(R.string.facebook_share_error));
            }
        });

        // The estimate fills the format argument of the title string, and the prefix differs
        // between a new level and a test that was simply taken.
        String facebookShareTitle = getString(R.string.test_facebook_share_title, mEstimatedResult);
        String title;
        if (isNewLevel) {
            title = getString(R.string.test_facebook_new_level_title) + " " + facebookShareTitle;
        } else {
            title = getString(R.string.test_facebook_taken_title) + " " + facebookShareTitle;
        }

        // Built once when the view is created, so every tap shares the same content; the estimate
        // cannot change after onCreate.
        final ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle(title)
            .setContentDescription(getString(R.string.facebook_share_description))
            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.example.app"))
            .setImageUrl(logoUri)
            .build();

        mFacebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("share_platform", "facebook");
                bundle.putString("share_category", "test_result");
                // Every tap logs the share event to both Firebase Analytics and Answers before any
                // dialog is shown.
                mFirebaseAnalytics.logEvent("share", bundle);

                // The content name is cut to at most 100 characters: a 130-character title sends
                // its first 100, and a 40-character title is sent whole.
                Answers.getInstance().logShare(new ShareEvent()
                    .putMethod("Facebook")
                    .putContentName(
                        title.substring(0, Math.min(100, title.length())))
                    .putContentType("post")
                    .putCustomAttribute("type", "Test Result"));
                // When the share dialog cannot show link content, nothing is displayed, but the
                // analytics events above have already been logged.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    Log.i(TAG, "Sharing result to Facebook");
                    mShareDialog.show(content);
                }
            }
        });

        mTwitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("share_platform", "twitter");
                bundle.putString("share_category", "test_result");
                mFirebaseAnalytics.logEvent("share", bundle);

                // The tweet is formatted from the estimate and the store link each time the button
                // is tapped, then passed to the Twitter composer.
                String tweet = getString(R.string.test_twitter_share_content,
                    mEstimatedResult,
                    "https://play.google.com/store/apps/details?id=com.example.app");
                Answers.getInstance().logShare(new ShareEvent()
                    .putMethod("Twitter")
                    .putContentName(
                        tweet.substring(0, Math.min(100, tweet.length())))
                    .putContentType("tweet")
                    .putCustomAttribute("type", "Test Result"));
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                    .text(tweet);
                builder.show();
            }
        });

        // For guests both buttons are hidden in the else branch, so their handlers are never
        // needed.
        if (isLoggedIn()) {
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel sends the user to the profile screen without changing the stored or
                    // server level.
                    Intent intent = new Intent(getActivity(), UserActivity.class);
                    intent.putExtra("ITEM_ID", R.id.nav_profile);
                    startActivity(intent);
                }
            });

            // Computed once from the estimate, so the value sent to the server, stored locally and
            // shown in the success message is the same.
            final int level = Utils.getLevel(mEstimatedResult);
            mSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = Api.getEndpoint("/api/wordCraftsman/change");
                    // The dialog is dismissed first in the callback, so it closes on success, on a
                    // server rejection and on a failed request alike.
                    final WheelProgressDialog progressDialog = WheelProgressDialog.show(getActivity(),
                        null,
                        null,
                        true,
                        true);
                    // Sends the stored token as the Authorization header and the email and level
                    // as body parameters, giving up after 6000 ms.
                    Ion.with(TestResultFragment.this)
                        .load(url)
                        .setTimeout(6000)
                        .setHeader("Authorization", sharedPreferences.getString("PREF_TOKEN", ""))
                        .setBodyParameter("email", sharedPreferences.getString("PREF_EMAIL", ""))
                        .setBodyParameter("level", String.valueOf(level))
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                progressDialog.dismiss();
                                // A non-null exception covers network failures and the timeout;
                                // the user sees only the generic change-level error.
                                if (e != null) {
                                    showError(getString(R.string.error_change_level));
                                } else {
                                    int status = result.get("status").getAsInt();
                                    // Status 1 means the server accepted the change; any other
                                    // status shows the server's own message text.
                                    if (status == 1) {
                                        Log.i(TAG, "Level change succeeded");
                                        // isNewLevel was fixed when the view was built, so history
                                        // is posted only if the level was above the stored one at
                                        // that time; saveLevel then overwrites PREF_LEVEL.
                                        if (isNewLevel) {
                                            saveAdvanceToHistory(level);
                                        }
                                        saveLevel(level);
                                        Intent intent = new Intent(getActivity(), UserActivity.class);
                                        intent.putExtra("ITEM_ID", R.id.nav_profile);
                                        intent.putExtra("MESSAGE", getString(R.string.success_change_level,
                                            String.valueOf(level)));
                                        startActivity(intent);
                                    } else {
                                        Log.e(TAG, "Level change failed");
                                        showError(result.get("message").getAsString());
                                    }
                                }
                            }
                        });
                }
            });
        } else {
            mSet.setVisibility(View.GONE);
            mCancel.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * If the stored level is 2 and the estimate maps to 3, this returns true, while a mapping to 2
     * or 1 returns false; with nothing stored the default of 1 means any level from 2 up counts as
     * new.
     */
    private boolean reachNewLevel(int estimatedSize) {
        boolean isNewLevel = false;
        if (isLoggedIn()) {
            int level = Utils.getLevel(estimatedSize);
            int currentLevel = sharedPreferences.getInt("PREF_LEVEL", 1);
            if (level > currentLevel) {
                isNewLevel = true;
            }
        }
        return isNewLevel;
    }

    private void saveLevel(int level) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("PREF_LEVEL", level);
        // commit writes synchronously, so PREF_LEVEL is updated before the profile screen is
        // started.
        editor.commit();
    }

    /**
     * Fire-and-forget request that records an advance event; it takes the token and email from the
     * userToken and userEmail fields rather than from the preferences used by the level change.
     */
    private void saveAdvanceToHistory(int level) {
        String url = Api.getEndpoint("/api/log/createHistory");
        Date currentTime = new Date();
        // The event time is formatted as day/month/year with 24-hour hours and minutes, in the
        // device's default time zone.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        Ion.with(this)
            .load(url)
            .setHeader("Authorization", userToken)
            .setBodyParameter("email", userEmail)
            .setBodyParameter("event", String.valueOf(EventType.ADVANCE))
            .setBodyParameter("level", String.valueOf(level))
            .setBodyParameter("eventTime", df.format(currentTime))
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // Failures are only logged, never shown, because the level change has already
                    // succeeded by the time this runs.
                    if (e != null) {
                        Log.e(TAG, (e.getMessage() == null) ? "Error" : e.getMessage());
                        return;
                    }
                    // On status 1 the server's description of the recorded event is logged; any
                    // other status logs a generic failure.
                    if (result.get("status").getAsInt() == 1) {
                        Log.i(TAG, "Saving advance history succeeded");
                        Log.i(TAG, "History event description: " + result.get("description").getAsString());
                    } else {
                        Log.e(TAG, "Saving advance history failed");
                    }
                }
            });
    }
}
