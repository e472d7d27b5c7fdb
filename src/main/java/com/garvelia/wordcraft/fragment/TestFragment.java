/*
 * Runs a word self-test. It fetches test words from the server with Ion, shows them in a grid, and
 * lets the user toggle each word as known. Each toggle updates a per-position map and a running
 * counter shown against a fixed total of 50. Pressing Next hands the map to the host activity,
 * which must implement OnNextSelectedListener; onAttach enforces this and onDetach clears the
 * reference.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.elmargomez.typer.Typer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.adapter.TestWordAdapter;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.view.FullGridView;
import com.garvelia.wordcraft.view.WheelProgressDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TestFragment extends BaseFragment {
    private static final String TAG = "TestFragment";
    /**
     * Holds the number of words currently marked known; it goes up or down by one on each toggle
     * and is reset to 0 when words load.
     */
    private int knownCounter = 0;
    private LinearLayout mTestArea;
    private TextView mCounter;
    private GridView mTestBoard;
    private Button mNext;

    // A Map containing the mapping between the gridview position and known-status:
    // Map<Position, Known-status> => Map<Integer, Boolean>
    private Map<Integer, Boolean> knownMap = new HashMap<>();

    private OnNextSelectedListener mListener;
    /**
     * The host activity implements this interface and receives the known-status map when Next is
     * tapped.
     */
    public interface OnNextSelectedListener {
        void onTestNext(Map<Integer, Boolean> knownMap);
    }

    public static TestFragment newInstance() {
        TestFragment fragment = new TestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }
    public TestFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The test-opened events are logged in onCreate, so they fire once per fragment creation,
        // not on each view re-creation.
        Bundle params = new Bundle();
        params.putBoolean("is_user", true);
        mFirebaseAnalytics.logEvent("test", params);

        // Crashlytics Answers tracks content views (mainly used for screen/activity views)
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Test")
                .putContentType("Activity")
                .putContentId("TestFragment")
                .putCustomAttribute("is_user", "YES"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);

        setHelp(view);
        setMessage(view);

        mTestArea = (LinearLayout) view.findViewById(R.id.test_area);
        mCounter = (TextView) view.findViewById(R.id.counter);
        mCounter.setTypeface(Typer.set(getActivity()).getFont("RobotoCondensed-Bold.ttf"));
        mTestBoard = (FullGridView) view.findViewById(R.id.test_board);
        mNext = (Button) view.findViewById(R.id.next);
        mNext.setTypeface(Typer.set(getActivity()).getFont("Roboto-Regular.ttf"));
        // The counter reads "known/50", for example "0/50" before loading; the total is fixed at
        // 50, the same count requested from the endpoint.
        mCounter.setText(knownCounter + "/" + String.valueOf(50));

        final String TEST_HELP_TEXT = getString(R.string.test_help_text);
        Spannable helpText = new SpannableString(TEST_HELP_TEXT);
        final String NEXT_STR = getString(R.string.next);
        // The first occurrence of the Next label inside the help text is set in bold; mHelp is the
        // base-class view prepared by setHelp.
        int index = TEST_HELP_TEXT.indexOf(NEXT_STR);
        int length = NEXT_STR.length();
        helpText.setSpan(new StyleSpan(Typeface.BOLD), index, index + length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        mHelp.setText(helpText);

        // Get the words for testing
        final String TEST_WORD_URL = Api.getEndpoint("/api/word/getTestWords", "/", String.valueOf(50));
        final WheelProgressDialog progressDialog =
                WheelProgressDialog.show(getActivity(), null, null, true, true);
        Ion.with(this).load(TEST_WORD_URL).setTimeout(6000).asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
                @Override
                public void onCompleted(Exception e, JsonObject result) {
                    // The progress dialog is dismissed before any branch, so it closes on success,
                    // on error and on a failed status alike.
                    progressDialog.dismiss();
                    // A timeout after 6000 ms or a network failure arrives as a non-null e; the
                    // Next button and test area are then hidden and only the error shows.
                    if (e != null) {
                        mNext.setVisibility(View.GONE);
                        mTestArea.setVisibility(View.GONE);
                        showError(getString(R.string.error_get_test_words));
                    } else {
                        // A status of 1 means success; any other status shows the server's
                        // "message" field instead.
                        if (result.get("status").getAsInt() == 1) {
                            Log.i(TAG, "Getting test words succeeded");
                            JsonArray wordList = result.get("words").getAsJsonArray();
                            final String[] words = new String[wordList.size()];

                            for (int i = 0; i < wordList.size(); i++) {
                                String w = wordList.get(i).getAsString();

                                // Insert a newline into a really long word
                                if (w.length() > 10) {
                                    // Only one break is inserted after the tenth character. For
                                    // example, "extraordinarily" (15 characters) becomes
                                    // "extraordin-\narily", while words of 10 characters or fewer
                                    // stay unchanged.
                                    w = w.substring(0, 10) + "-\n" + w.substring(10, w.length());
                                }
                                words[i] = w;
                            }

                            // states mirrors knownMap by grid position so each tap can flip its
                            // value; both are sized to the word list.
                            final Boolean states[] = new Boolean[wordList.size()];
                            Arrays.fill(states, false);

                            // Every position starts as false, so the map handed on Next has one
                            // entry per word, not just the tapped ones. The count starts again too.
                            knownCounter = 0;
                            mCounter.setText(knownCounter + "/" + String.valueOf(50));
                            for (int i = 0; i < wordList.size(); i++) {
                                knownMap.put(i, false);
                            }

                            TestWordAdapter testWordAdapter = new TestWordAdapter(getActivity(), words);
                            mTestBoard.setAdapter(testWordAdapter);
                            mTestBoard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView parent, View view, int position, long id) {
                                    // Each tap flips the state of that position. For example,
                                    // tapping position 3 twice takes the counter 0 to 1 to 0 and
                                    // sets knownMap entry 3 to true, then back to false.
                                    states[position] = !states[position];

                                    if (states[position]) {
                                        view.setBackgroundResource(R.drawable.primary_rectangle_black_border);
                                        knownCounter++;
                                        knownMap.put(position, true);
                                    } else {
                                        view.setBackgroundResource(R.drawable.green_rectangle_black_border);
                                        knownCounter--;
                                        knownMap.put(position, false);
                                    }

                                    mCounter.setText(knownCounter + "/" + String.valueOf(50));
                                }
                            });

                        } else {
                            Log.e(TAG, "Getting test words failed");
                            mNext.setVisibility(View.GONE);
                            mTestArea.setVisibility(View.GONE);
                            showError(result.get("message").getAsString());
                        }
                    }
                }
        });

        // The listener is set at once, before the words arrive, so a tap during loading sends
        // knownMap as it stands, which is empty on the first load.
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Going to the next test screen");
                mListener.onTestNext(knownMap);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails with a RuntimeException at attach
        // time, rather than at the first tap on Next.
        if (context instanceof OnNextSelectedListener) {
            mListener = (OnNextSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnNextSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener leaves the fragment with no reference to a detached activity.
        mListener = null;
    }
}
