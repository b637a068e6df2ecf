/*
 * Shows a device's number in a RecyclerView row and styles the row from the device's status
 * string. createFromXml inflates the row and caches the three views. setDevice then sets text,
 * background color, call icon and text color together, so a recycled row never keeps the look of
 * its previous device.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.palite.PALiteDevice;

public class PALiteDeviceViewHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout contentLayout = null;
    public ImageView callImageView = null;
    public TextView numberTextView = null;

    public PALiteDeviceViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setDevice(PALiteDevice device) {
        this.numberTextView.setText(device.number);

        // Status is compared without case, and a null or unknown status falls to the last branch.
        // Calling and online share background and text color and differ only in the icon.
        if ("calling".equalsIgnoreCase(device.status)) {
            contentLayout.setBackgroundColor(0xFF2196F3);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_red));
            this.numberTextView.setTextColor(ActivityCompat.getColor(itemView.getContext(), R.color.text_white));
        } else if ("online".equalsIgnoreCase(device.status)) {
            contentLayout.setBackgroundColor(0xFF2196F3);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_style));
            this.numberTextView.setTextColor(ActivityCompat.getColor(itemView.getContext(), R.color.text_white));
        } else {
            // Each branch sets all three properties, because a recycled view otherwise keeps
            // values from its earlier bind.
            contentLayout.setBackgroundColor(0xFFE0E0E0);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_white));
            this.numberTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Inflated without attaching to the parent; setDevice must follow on a holder built here,
     * since the view fields start as null.
     */
    public static PALiteDeviceViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_palite_device, parent, false);
        PALiteDeviceViewHolder viewHolder = new PALiteDeviceViewHolder(itemView);
        viewHolder.contentLayout = itemView.findViewById(R.id.content_layout);
        viewHolder.callImageView = itemView.findViewById(R.id.call_imageveiw);
        viewHolder.numberTextView = itemView.findViewById(R.id.number_textview);
        return viewHolder;
    }
}
