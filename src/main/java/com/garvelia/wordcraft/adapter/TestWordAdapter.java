/*
 * Shows a word array as grid cells built in code; a position serves as both array index and item
 * id.
 */
package com.garvelia.wordcraft.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elmargomez.typer.Typer;
import com.garvelia.wordcraft.R;

/**
 * One cell per test word. A new cell starts unknown (green); the tap handlers swap its background.
 */
public class TestWordAdapter extends BaseAdapter {
    private static final String TAG = "TestWordAdapter";

    private Context mContext;
    private String[] mWords;

    public TestWordAdapter(Context context, String[] words) {
        mContext = context;
        mWords = words;
    }

    @Override
    public int getCount() {
        return mWords.length;
    }

    @Override
    public Object getItem(int position) {
        return mWords[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cells come only from this method, so a recycled convertView is always a TextView.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(mContext);
            cell.setTypeface(Typer.set(mContext).getFont("Roboto-Regular.ttf"));
            cell.setGravity(Gravity.CENTER);
            // Two lines for every cell, so that all rows are as tall as FullGridView measures them
            cell.setLines(2);
            // setPadding takes pixels, not dp.
            cell.setPadding(8, 24, 8, 24);
            // Style and background are set only when a cell is created; a recycled cell keeps its
            // current background and only gets new text.
            cell.setBackgroundResource(R.drawable.green_rectangle_black_border);
        }
        cell.setText(mWords[position]);
        return cell;
    }
}
