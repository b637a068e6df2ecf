/*
 * Shows a device's number in a RecyclerView row and styles the row from an integer status.
 * createFromXml inflates the row and caches three views. setDevice sets the number, then picks a
 * background drawable, call icon and text color together for status 2, status 1 or any other
 * value.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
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
import com.evvalia.tmapp.data.papro.PAProDevice;

public class PAProDeviceViewHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout contentLayout = null;
    public ImageView callImageView = null;
    public TextView numberTextView = null;

    public PAProDeviceViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setDevice(PAProDevice device) {
        this.numberTextView.setText(device.number);

        // Statuses 2 and 1 share the white icon and white text and differ only in background. 0,
        // negatives and any other value get the offline background, gray icon and gray text.
        if (device.status == 2) {
            contentLayout.setBackgroundResource(R.drawable.papro_device_calling_bg);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_white));
            this.numberTextView.setTextColor(ActivityCompat.getColor(itemView.getContext(), R.color.text_white));
        } else if (device.status == 1) {
            contentLayout.setBackgroundResource(R.drawable.papro_device_online_bg);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_white));
            this.numberTextView.setTextColor(ActivityCompat.getColor(itemView.getContext(), R.color.text_white));
        } else {
            contentLayout.setBackgroundResource(R.drawable.papro_device_offline_bg);
            this.callImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.call_gray));
            this.numberTextView.setTextColor(0xFFB8B8B8);
        }
    }

    /**
     * Inflated without attaching to the parent; the view fields stay null until filled here, so
     * setDevice must run on a holder built by this method.
     */
    public static PAProDeviceViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_papro_device, parent, false);
        PAProDeviceViewHolder viewHolder = new PAProDeviceViewHolder(itemView);
        viewHolder.contentLayout = itemView.findViewById(R.id.content_layout);
        viewHolder.callImageView = itemView.findViewById(R.id.call_imageveiw);
        viewHolder.numberTextView = itemView.findViewById(R.id.number_textview);
        return viewHolder;
    }
}
