/*
 * Shows a frequently asked questions screen as an expandable list. prepareFaqList turns ten
 * question strings into the list's groups, each with a single answer as its only child, and
 * FaqListAdapter displays the question list together with the question-to-answer map. The adapter
 * is built from these fields, so they must be filled first.
 */
package com.garvelia.wordcraft.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garvelia.wordcraft.R;
import com.garvelia.wordcraft.adapter.FaqListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HelpFragment extends BaseFragment {

  private ExpandableListView mFaqList;
  private FaqListAdapter mFaqListAdapter;
  private List<String> mFaqQuestions;
  private HashMap<String, List<String>> mFaqMap;

  public static HelpFragment newInstance() {
    HelpFragment fragment = new HelpFragment();
    return fragment;
  }

  public HelpFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_help, container, false);
    mFaqList = (ExpandableListView) view.findViewById(R.id.faq_list);

    setHelp(view);

    // Has to run before the adapter is created, which reads both collections.
    prepareFaqList();
    mFaqListAdapter = new FaqListAdapter(getActivity(), mFaqQuestions, mFaqMap);
    mFaqList.setAdapter(mFaqListAdapter);

    return view;
  }

  /**
   * Rebuilds both collections on each call. Answers are keyed by question text, so two identical
   * questions would share one entry and the later answer would replace the earlier one.
   */
  private void prepareFaqList() {
    mFaqQuestions = new ArrayList<String>();
    mFaqMap = new HashMap<String, List<String>>();

    mFaqQuestions.add(getString(R.string.question_1));
    mFaqQuestions.add(getString(R.string.question_2));
    mFaqQuestions.add(getString(R.string.question_3));
    mFaqQuestions.add(getString(R.string.question_4));
    mFaqQuestions.add(getString(R.string.question_5));
    mFaqQuestions.add(getString(R.string.question_6));
    mFaqQuestions.add(getString(R.string.question_7));
    mFaqQuestions.add(getString(R.string.question_8));
    mFaqQuestions.add(getString(R.string.question_9));
    mFaqQuestions.add(getString(R.string.question_10));

    // Question at position i gets answer i+1 as a one-element list, so each group expands to
    // exactly one child.
    mFaqMap.put(mFaqQuestions.get(0), Arrays.asList(
        getString(R.string.answer_1)));
    mFaqMap.put(mFaqQuestions.get(1), Arrays.asList(
        getString(R.string.answer_2)));
    mFaqMap.put(mFaqQuestions.get(2), Arrays.asList(
        getString(R.string.answer_3)));
    mFaqMap.put(mFaqQuestions.get(3), Arrays.asList(
        getString(R.string.answer_4)));
    mFaqMap.put(mFaqQuestions.get(4), Arrays.asList(
        getString(R.string.answer_5)));
    mFaqMap.put(mFaqQuestions.get(5), Arrays.asList(
        getString(R.string.answer_6)));
    mFaqMap.put(mFaqQuestions.get(6), Arrays.asList(
        getString(R.string.answer_7)));
    mFaqMap.put(mFaqQuestions.get(7), Arrays.asList(
        getString(R.string.answer_8)));
    mFaqMap.put(mFaqQuestions.get(8), Arrays.asList(
        getString(R.string.answer_9)));
    mFaqMap.put(mFaqQuestions.get(9), Arrays.asList(
        getString(R.string.answer_10)));
  }
}
