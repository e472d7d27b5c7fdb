/*
 * Runs the two-stage vocabulary test for guests. onCreate logs analytics with is_user set to
 * false, loads a banner ad and places a TestFragment in test_frame. When TestFragment reports its
 * answers through onTestNext, they are posted to the estimation endpoint. The returned range
 * number becomes a minimum and maximum rank for a FinalTestFragment, which replaces the first
 * fragment. Its answers come back through onFinalTestNext and are posted to the result endpoint,
 * and the estimated result is shown in a TestResultFragment. A request error shows a message and
 * keeps the current fragment; a status other than 1 is only logged.
 */
package com.garvelia.wordcraft;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.garvelia.wordcraft.fragment.FinalTestFragment;
import com.garvelia.wordcraft.fragment.TestFragment;
import com.garvelia.wordcraft.fragment.TestResultFragment;
import com.garvelia.wordcraft.utility.Api;
import com.garvelia.wordcraft.utility.Utils;

import java.util.Map;
import java.util.TreeMap;

public class TestActivity extends GuestActivity implements TestFragment.OnNextSelectedListener, FinalTestFragment.OnNextSelectedListener{
    private static final String TAG = "TestActivity";

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity Analytics
        Bundle bundle = new Bundle();
        // Analytics for this screen always tag the visitor as not a user.
        bundle.putBoolean("is_user", false);
        mFirebaseAnalytics.logEvent("test", bundle);

        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Test")
                .putContentType("Activity")
                .putContentId("TestActivity")
                .putCustomAttribute("is_user", "NO"));

        // Setup views
        setContentView(R.layout.activity_test);
        setCommonComponents();

        // Load Ads
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads asynchronously and does not hold up the test fragment set up below.
        mAdView.loadAd(adRequest);



        // Set the fragment to get estimation
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Create a new Fragment to be placed in the activity layout
        TestFragment testFragment = TestFragment.newInstance();
        // Add the fragment to the test frame
        fragmentTransaction.replace(R.id.test_frame, testFragment);
        // A plain commit() works here because onCreate runs before any instance state has been
        // saved.
        fragmentTransaction.commit();

    }

    @Override
    public void onTestNext(Map<Integer, Boolean> knownMap) {
        // Get test estimation
        final String testEstimationUrl = Api.getEndpoint("/api/word/getTestEstimation");
        JsonObject jsonObject = new JsonObject();
        // Each answer becomes one property whose name is the integer key as text and whose value
        // is the boolean. For example, {7=true, 42=false} gives {"7":true,"42":false}.
        for (Integer key : knownMap.keySet()) {
            jsonObject.addProperty(String.valueOf(key), knownMap.get(key));
        }

        Ion.with(this)
                .load(testEstimationUrl)
                .setTimeout(6000)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // On failure the error is shown, and the user stays on the current
                        // fragment.
                        if (e != null) {
                            setMessage();
                            showError(getString(R.string.error_data));
                            return;
                        }
                        // A status other than 1 is only logged, so the user stays on TestFragment
                        // with no message.
                        int status = result.get("status").getAsInt();
                        if (status == 1) {
                            Log.i(TAG, "Getting test estimation succeeded");
                            // Get the estimated range number
                            float estimatedRangeNo = result.get("range_number").getAsFloat();
                            Log.i(TAG, "Range No:" + estimatedRangeNo);
                            // Get the min and max rank from this estimated range
                            int[] minMax = Utils.getMinMaxRank(estimatedRangeNo);
                            int minRank = minMax[0];
                            int maxRank = minMax[1];

                            // Open the final test
                            FinalTestFragment fragment = FinalTestFragment
                                    .newInstance(minRank, maxRank);
                            if (fragment != null) {
                                FragmentTransaction fragmentTransaction =
                                        getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.test_frame, fragment);
                                // commitAllowingStateLoss lets the swap go through even if the
                                // reply arrives after the activity has saved its state, where
                                // commit() would throw. In that case the swap can be lost when the
                                // activity is restored.
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        }
                        else {
                            Log.e(TAG, "Getting test estimation failed");
                        }
                    }
                });
    }

    @Override
    public void onFinalTestNext(TreeMap<Integer, Boolean> knownMap) {
        // Send the test result to server and get the estimated result
        final String testResultUrl = Api.getEndpoint("/api/word/getTestResult");

        // Send test result data to server
        JsonObject jsonObject = new JsonObject();
        // knownMap is a TreeMap, so the properties are added in ascending key order.
        for (Integer key : knownMap.keySet()) {
            jsonObject.addProperty(String.valueOf(key), knownMap.get(key));
        }
        Log.i(TAG, "JSON Object: " + jsonObject.toString());
        Ion.with(this)
                .load(testResultUrl)
                .setTimeout(6000)
                .setJsonObjectBody(jsonObject)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            // A failure is logged and shown, and the final test stays on screen.
                            Log.e(TAG, (e.getMessage() == null) ? "Error" : e.getMessage());
                            setMessage();
                            showError(getString(R.string.error_data));
                            return;
                        }
                        int status = result.get("status").getAsInt();

                        if (status == 1) {
                            Log.i(TAG, "Getting test result succeeded");
                            // The estimatedResult integer is passed unchanged to
                            // TestResultFragment for display.
                            int estimatedResult = result.get("estimatedResult").getAsInt();

                            // Display the estimated result
                            TestResultFragment fragment = TestResultFragment.newInstance(estimatedResult);

                            if (fragment != null) {
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.test_frame, fragment);
                                // Follows the same state-loss rule as the estimation step in
                                // onTestNext.
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        }
                        else {
                            Log.e(TAG, "Getting test result failed");
                        }

                    }
                });

    }



}
