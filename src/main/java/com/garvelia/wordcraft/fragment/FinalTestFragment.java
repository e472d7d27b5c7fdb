/*
 * Runs a final vocabulary test: it fetches 50 words ranked between the minimum and maximum ranks
 * passed through newInstance, shows them in a grid, and lets the user tap words to mark them as
 * known. Each tap updates a per-position state array, the "n/50" counter and knownMap, which maps
 * each word's rank to whether it is known. Next hands knownMap to the host, which must implement
 * OnNextSelectedListener; onAttach throws if it doesn't. If fetching fails, the test area and Next
 * button are hidden and an error is shown.
 */
package com.garvelia.wordcraft.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import java.util.TreeMap;

/**
 * Activities that contain this fragment must implement the
 * {@link FinalTestFragment.OnNextSelectedListener} interface
 * to handle interaction events.
 */
public class FinalTestFragment extends BaseFragment {
  private static final String TAG = "FinalTestFragment";
  private static final String ARG_MIN_RANK = "minRank";
  private static final String ARG_MAX_RANK = "maxRank";
  private int mMinRank;
  private int mMaxRank;
  /**
   * The number of words currently marked known, shown as the count before "/50".
   */
  private int knownCounter = 0;

  /**
   * Maps word rank to known state; TreeMap keeps the ranks in ascending order, and words with the
   * same rank share one entry.
   */
  private TreeMap<Integer,Boolean> knownMap = new TreeMap<Integer, Boolean>();
  private OnNextSelectedListener mListener;
  private LinearLayout mTestArea;
  private TextView mCounter;
  private GridView mTestBoard;
  private Button   mNext;

  /**
   * Stores the rank bounds as arguments so onCreate can read them back.
   */
  public static FinalTestFragment newInstance(int minRank, int maxRank) {
    FinalTestFragment fragment = new FinalTestFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_MIN_RANK, minRank);
    args.putInt(ARG_MAX_RANK, maxRank);

    fragment.setArguments(args);

    return fragment;
  }
  public FinalTestFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments both rank bounds stay 0.
    if (getArguments() != null) {
      mMinRank = getArguments().getInt(ARG_MIN_RANK);
      mMaxRank = getArguments().getInt(ARG_MAX_RANK);

    }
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

    // The test size of 50 is fixed here and in the request, so the counter starts at "0/50".
    mCounter.setText(knownCounter + "/" + String.valueOf(50));

    String testHelpText = getString(R.string.test_help_text);

    Spannable helpText = new SpannableString(testHelpText);
    String next = getString(R.string.next);

    // Bolds the first place where the Next button's label appears in the help text before it goes
    // into the inherited help view.
    int startIndex = testHelpText.indexOf(next);
    int endIndex = startIndex + next.length();

    helpText.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    mHelp.setText(helpText);

    // Builds a query such as testSize=50&minRank=1&maxRank=1000 from the rank bounds.
    String finalTestWordUrl = Api.getEndpoint(String.format("/api/word/getFinalTestWords?testSize=%s&minRank=%s&maxRank=%s",
                                                            String.valueOf(50),
                                                            String.valueOf(mMinRank),
                                                            String.valueOf(mMaxRank)
    ));

    Log.i(TAG, "Final Test Word Url: " + finalTestWordUrl);

    final WheelProgressDialog progressDialog =
      WheelProgressDialog.show(getActivity(), null, null, true, true);

    Ion.with(this)
       .load(finalTestWordUrl)
       .setTimeout(6000)
       .asJsonObject()
       .setCallback(new FutureCallback<JsonObject>() {
         @Override
         public void onCompleted(Exception e, JsonObject result) {

           progressDialog.dismiss();

           // Hiding the grid and Next button on failure keeps an empty result from being sent on.
           if(e != null) {
             Log.e(TAG, (e.getMessage() == null) ? "Error" : e.getMessage());

             mNext.setVisibility(View.GONE);
             mTestArea.setVisibility(View.GONE);

             showError(getString(R.string.error_get_test_words));

           } else {
             if (result.get("status").getAsInt() == 1) {
               Log.i(TAG, "Getting final test words succeeded");

               JsonArray wordList = result.get("words").getAsJsonArray();

               // words, wordRanks and later states are parallel arrays indexed by grid position,
               // which is how a tap finds its rank.
               String[] words = new String[wordList.size()];
               final Integer[] wordRanks = new Integer[wordList.size()];
               // Every fetched word starts unmarked, so the count starts again too.
               knownCounter = 0;
               mCounter.setText(knownCounter + "/" + String.valueOf(50));

               for(int i=0; i<wordList.size(); i++) {
                 JsonObject wJson = wordList.get(i).getAsJsonObject();
                 String w = wJson.get("word").getAsString();

                 // Break long words onto a second line
                 if(w.length() > 10) {
                   // For example "mathematically" (14 letters) becomes "mathematic-" on one line
                   // and "ally" on the next.
                   w = w.substring(0, 10) + "-\n" +
                       w.substring(10, w.length());
                 }

                 words[i] = w;
                 wordRanks[i] = wJson.get("rank").getAsInt();
                 // Every fetched rank starts as not known, so words never tapped still appear in
                 // the result.
                 knownMap.put(wordRanks[i], false);
               }

               final Boolean[] states = new Boolean[wordList.size()];
               Arrays.fill(states, false);

               TestWordAdapter testWordAdapter = new TestWordAdapter(getActivity(), words);
               mTestBoard.setAdapter(testWordAdapter);
               mTestBoard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 @Override
                 public void onItemClick(AdapterView parent, View view, int position, long id) {
                   // Flips the state at this position: marking adds one to the counter and
                   // unmarking takes one away, so the counter always equals the number of marked
                   // words.
                   states[position] = !states[position];

                   if (states[position]) {
                     view.setBackgroundResource(R.drawable.primary_rectangle_black_border);
                     knownCounter++;
                     mCounter.setText(knownCounter + "/" + String.valueOf(50));
                     knownMap.put(wordRanks[position], true);

                   } else {
                     view.setBackgroundResource(R.drawable.green_rectangle_black_border);
                     knownCounter--;
                     mCounter.setText(knownCounter + "/" + String.valueOf(50));
                     knownMap.put(wordRanks[position], false);
                   }
                 }
               });
             } else {
               Log.e(TAG, "Getting final test words failed");

               mNext.setVisibility(View.GONE);
               mTestArea.setVisibility(View.GONE);

               showError(result.get("message").getAsString());
             }
           }
         }
       });

    mNext.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "Going to the test result screen");
        // Passes the map itself, with one entry per fetched rank, to the host.
        mListener.onFinalTestNext(knownMap);
      }
    });

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity is checked here, so a host without the interface fails as soon as the
    // fragment attaches.
    if (context instanceof OnNextSelectedListener) {
      mListener = (OnNextSelectedListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnNextSelectedListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clears the reference so the fragment keeps no hold on the activity once detached.
    mListener = null;
  }

  /**
   * Implemented by the host activity to receive the rank-to-known map when the user presses Next.
   */
  public interface OnNextSelectedListener {
    public void onFinalTestNext(TreeMap<Integer, Boolean> knownMap);
  }
}
