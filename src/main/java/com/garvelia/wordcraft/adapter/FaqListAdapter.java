/*
 * Adapts a list of questions and a map from question text to answer lists for an
 * ExpandableListView. Every lookup goes through the question string, so each question must be a
 * key of the map. Group and child rows both come from getTextView, which inflates a platform
 * layout only when no recycled view is given and sets the text and font on every bind.
 */
package com.garvelia.wordcraft.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elmargomez.typer.Typer;

import java.util.HashMap;
import java.util.List;

/**
 * Questions as groups, each question's answers as its children.
 */
public class FaqListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "FaqListAdapter";

    private Context mContext;
    private List<String> mQuestions;
    /**
     * Keyed by question text, so two equal questions share one answer list, and a question with no
     * key makes getChildrenCount throw a NullPointerException.
     */
    private HashMap<String, List<String>> mAnswers;

    public FaqListAdapter(Context context, List<String> questions, HashMap<String, List<String>> answers) {
        mContext = context;
        mQuestions = questions;
        mAnswers = answers;
    }

    @Override
    public int getGroupCount() {
        return mQuestions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: questions ["Q1", "Q2"] with Q1 mapped to ["a", "b"] gives 2 here for group 0,
        // and getChild(0, 1) returns "b".
        return mAnswers.get(mQuestions.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mQuestions.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAnswers.get(mQuestions.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return getTextView(android.R.layout.simple_expandable_list_item_1, "Roboto-Medium.ttf",
                (String) getGroup(groupPosition), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return getTextView(android.R.layout.simple_list_item_1, "Roboto-Regular.ttf",
                (String) getChild(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are read-only rows, so no child can be clicked.
        return false;
    }

    private View getTextView(int layout, String font, String text, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(layout, parent, false);
        }
        // Both platform layouts contain android.R.id.text1, and this lookup depends on that.
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setTypeface(Typer.set(mContext).getFont(font));
        textView.setText(text);
        return convertView;
    }
}
