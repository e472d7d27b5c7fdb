/*
 * Shows the result screen after a learning round. newInstance stores the learnt-word count and the
 * "exceedKnownWordsLimit" flag in the argument Bundle, onCreate reads them back, and onCreateView
 * uses them to decide which views appear. When at least one word was learnt, the screen shows the
 * count and offers Facebook and Twitter share buttons; each button logs a share event to Firebase
 * Analytics and Crashlytics Answers before opening its share UI. When the flag is set, a
 * recommendation text is shown with two tappable phrases that open UserActivity with different
 * ITEM_ID extras.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.UserActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

public class LearnResultFragment extends BaseFragment {
    private static final String TAG = "LearnResultFragment";
    /**
     * These Bundle keys are shared by newInstance, which writes them, and onCreate, which reads
     * them, so both must use the same strings.
     */
    private static final String ARG_WORDS_LEARNT = "words_learnt";
    private static final String ARG_EXCEED_KNOWN_WORDS_LIMIT = "exceedKnownWordsLimit";

    private int mWordsLearnt;
    private boolean mExceedKnownWordsLimit;
    private TextView mLearnSummary;
    private TextView mLearnWordsCount;
    private TextView mShareResult;
    private TextView mLearnCongratulations;
    private ImageButton mFacebookShare;
    private ImageButton mTwitterShare;
    private ShareDialog mShareDialog;

    /**
     * Callers should use this factory rather than the constructor, because values stored with
     * setArguments are kept when the system re-creates the fragment.
     */
    public static LearnResultFragment newInstance(int wordsLearnt, boolean exceedKnownWordsLimit) {
        LearnResultFragment fragment = new LearnResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_WORDS_LEARNT, wordsLearnt);
        bundle.putBoolean(ARG_EXCEED_KNOWN_WORDS_LIMIT, exceedKnownWordsLimit);
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * The framework needs this empty public constructor to re-create the fragment; all state comes
     * from the arguments instead.
     */
    public LearnResultFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the fields keep their defaults of 0 and false, which onCreateView
        // treats as no words learnt and no recommendation.
        if (getArguments() != null) {
            mWordsLearnt = getArguments().getInt(ARG_WORDS_LEARNT);
            mExceedKnownWordsLimit = getArguments().getBoolean(ARG_EXCEED_KNOWN_WORDS_LIMIT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_learn_result, container, false);

        // The base-class helpers setHelp and setMessage receive the inflated view before the
        // fields below are looked up.
        setHelp(view);
        setMessage(view);
        mLearnSummary = (TextView) view.findViewById(R.id.learn_summary);
        mLearnWordsCount = (TextView) view.findViewById(R.id.learn_words_count);
        mShareResult = (TextView) view.findViewById(R.id.share_result);
        mLearnCongratulations = (TextView) view.findViewById(R.id.learn_congratulations);
        mFacebookShare = (ImageButton) view.findViewById(R.id.facebook_share);
        mTwitterShare = (ImageButton) view.findViewById(R.id.twitter_share);

        mLearnSummary.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));
        mLearnWordsCount.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));
        mShareResult.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
        mLearnCongratulations.setTypeface(Typer.set(getActivity()).getFont("Roboto-Black.ttf"));

        // A count of zero or less hides the summary, the count, the congratulations text and both
        // share buttons, so nothing can be shared with a count of 0.
        if (mWordsLearnt > 0) {
            mLearnWordsCount.setText(String.valueOf(mWordsLearnt));
        } else {
            mLearnSummary.setVisibility(View.GONE);
            mLearnWordsCount.setVisibility(View.GONE);
            mLearnCongratulations.setVisibility(View.GONE);
            mShareResult.setVisibility(View.GONE);
            mFacebookShare.setVisibility(View.GONE);
            mTwitterShare.setVisibility(View.GONE);
        }

        // The recommendation replaces the congratulations text and makes it visible again, even if
        // the zero-count branch above hid it.
        if (mExceedKnownWordsLimit) {
           final String LEARN_RECOMMENDATION = getString(R.string.learn_recommendation);
           final Spannable recommendation = new SpannableString(LEARN_RECOMMENDATION);
           int index, length;

           // Tapping the "take the test" phrase opens UserActivity with R.id.nav_test as ITEM_ID;
           // updateDrawState adds an underline on top of the default link styling.
           ClickableSpan clickableTestText = new ClickableSpan() {
               @Override
               public void onClick(View textView) {
                   Intent intent = new Intent(getActivity(), UserActivity.class);
                   intent.putExtra("ITEM_ID", R.id.nav_test);
                   startActivity(intent);
               }

               @Override
               public void updateDrawState(TextPaint ds) {
                   super.updateDrawState(ds);
                   ds.setUnderlineText(true);
               }
           };
           final String TAKE_THE_TEST = getString(R.string.take_the_test);
           // indexOf finds the first occurrence of the phrase inside the recommendation resource,
           // so the two strings must match exactly.
           index = LEARN_RECOMMENDATION.indexOf(TAKE_THE_TEST);
           length = TAKE_THE_TEST.length();
           // Colour, underline and click spans all cover [index, index + length). For example, a
           // phrase of 12 characters starting at character 20 covers characters 20 to 31, and 32
           // is excluded.
           recommendation.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.linkColor, null)),
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
           recommendation.setSpan(new UnderlineSpan(),
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
           recommendation.setSpan(clickableTestText,
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

           // This second link passes ITEM_ID 43, which is the same value the change-level link in
           // ProfileFragment sends.
           ClickableSpan clickableChangeLevelText = new ClickableSpan() {
               @Override
               public void onClick(View textView) {
                   Intent intent = new Intent(getActivity(), UserActivity.class);
                   intent.putExtra("ITEM_ID", 43);
                   startActivity(intent);
               }

               @Override
               public void updateDrawState(TextPaint ds) {
                   super.updateDrawState(ds);
                   ds.setUnderlineText(true);
               }
           };
           final String SET_YOUR_OWN_LEVEL = getString(R.string.set_your_own_level);
           index = LEARN_RECOMMENDATION.indexOf(SET_YOUR_OWN_LEVEL);
           length = SET_YOUR_OWN_LEVEL.length();
           recommendation.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(getResources(), R.color.linkColor, null)),
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
           recommendation.setSpan(new UnderlineSpan(),
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
           recommendation.setSpan(clickableChangeLevelText,
           index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

           mLearnCongratulations.setVisibility(View.VISIBLE);
           mLearnCongratulations.setText(recommendation);
           // LinkMovementMethod delivers taps on the TextView to the ClickableSpans; without it
           // the phrases would look like links but do nothing.
           mLearnCongratulations.setMovementMethod(LinkMovementMethod.getInstance());
        }

        Uri logoUri = Uri.parse("https://www.lexicon-app.example/app/assets/logo.png");

        // The share dialog and its content are built whatever the word count is; with a count of
        // zero the buttons are hidden, so they go unused.
        mShareDialog = new ShareDialog(getActivity());

        CallbackManager callbackManager = CallbackManager.Factory.create();
        // Each outcome is logged and shown to the user as a localized message, with errors going
        // through showError.
        mShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) {
                Log.i(TAG, "Share to facebook succeeded");
                showMessage(getActivity().getString(R.string.facebook_share_success));
            }

            public void onCancel() {
                Log.i(TAG, "Share to facebook cancelled");
                showMessage(getActivity().getString(R.string.facebook_share_cancelled));
            }

            public void onError(FacebookException error) {
                Log.i(TAG, "Share to facebook error");
                showError(getActivity().getString(R.string.facebook_share_error));
            }

        });

        // The title has mWordsLearnt formatted into the string resource; it is computed once per
        // view and captured by the click listener below.
        final String FACEBOOK_SHARE_TITLE = getString(R.string.learn_facebook_share_title, mWordsLearnt);
        final ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(FACEBOOK_SHARE_TITLE)
                .setContentDescription(getString(R.string.facebook_share_description))
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.garvelia.wordcraft"))
                .setImageUrl(logoUri)
                .build();

        mFacebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("share_platform", "facebook");
                params.putString("share_category", "learn_result");
                // Firebase Analytics receives a "share" event whose platform and category
                // parameters tell the two buttons apart.
                mFirebaseAnalytics.logEvent("share", params);

                // Crashlytics Answers tracks custom events
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("Facebook")
                        .putContentName(FACEBOOK_SHARE_TITLE.substring(0, Math.min(100, FACEBOOK_SHARE_TITLE.length())))
                        .putContentType("post")
                        .putCustomAttribute("type", "Learn Result"));

                // The dialog opens only if it reports that it can show link content; otherwise the
                // click only logs the two events.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    mShareDialog.show(content);
                }
            }
        });

        mTwitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle params = new Bundle();
                params.putString("share_platform", "twitter");
                params.putString("share_category", "learn_result");
                mFirebaseAnalytics.logEvent("share", params);

                final String PACKAGE_NAME = "com.garvelia.wordcraft";
                // The store link is built from the package name and points to the same address
                // used as the Facebook content URL.
                final String APP_URL = "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
                // The tweet text has both the learnt count and the store link formatted into the
                // resource.
                String tweet = getString(R.string.learn_twitter_share_content, mWordsLearnt, APP_URL);

                // Crashlytics Answers tracks custom events
                Answers.getInstance().logShare(new ShareEvent()
                        .putMethod("Twitter")
                        .putContentName(tweet.substring(0, Math.min(100, tweet.length())))
                        .putContentType("tweet")
                        .putCustomAttribute("type", "Learn Result"));

                // The composer opens pre-filled with the tweet; no result from it is handled here.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity())
                        .text(tweet);
                builder.show();
            }
        });

        return view;
    }
}
