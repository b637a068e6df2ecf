/*
 * Adapter for a spinner that shows one text string per row from a list. Each row is inflated from
 * view_text_spinner, and its TextView is stored as the view's tag so recycled rows can skip the
 * lookup.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvalia.tmapp.R;

import java.util.ArrayList;

public class TextSpinnerAdapter extends BaseAdapter {

    private Context mContext = null;
    private ArrayList<String> mTexts = null;


    public TextSpinnerAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Keeps the list reference and does not notify observers of the change.
     */
    public void setTexts(ArrayList<String> texts) {
        mTexts = texts;
    }

    public ArrayList<String> getTexts() {
        return mTexts;
    }

    @Override
    public int getCount() {
        if (mTexts != null)
            return mTexts.size();
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return mTexts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are just positions, so they are not stable if the list changes.
        return i;
    }


    public String getText(int position) {
        return mTexts.get(position);
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row stores its TextView in the view's tag. A recycled row gets it back from the
        // tag and only has its text replaced.
        TextView textView = null;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.view_text_spinner, viewGroup, false);
            textView = view.findViewById(R.id.textview);
            textView.setText(getText(i));
            view.setTag(textView);
        } else {
            textView = (TextView)view.getTag();
            textView.setText(getText(i));
        }

        return view;
    }
}
