/*
 * Shows a section title in the device list, as its own row type separate from device rows.
 * createFromXml inflates the layout and finds the single TextView that setText writes to.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;

public class TMDeviceTitleViewHolder extends RecyclerView.ViewHolder {

    public TextView titleTextView = null;

    public TMDeviceTitleViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A null text is passed straight to the TextView, which then shows nothing.
     */
    public void setText(String text) {
        this.titleTextView.setText(text);
    }

    public static TMDeviceTitleViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_tm_device_title, parent, false);
        TMDeviceTitleViewHolder vh = new TMDeviceTitleViewHolder(itemView);
        vh.titleTextView = itemView.findViewById(R.id.title_textview);
        return vh;
    }

}
