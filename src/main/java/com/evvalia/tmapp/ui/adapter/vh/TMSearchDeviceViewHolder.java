/*
 * Binds a TMDevice found by a search to a result row. Unlike the saved-device row, it takes no
 * status: the indicator always gets the same color and the data line is always shown.
 * createFromXml inflates the search row layout and fills the public view fields before setDevice
 * is called.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.db.TMDevice;

public class TMSearchDeviceViewHolder extends RecyclerView.ViewHolder {

    public ImageView onlineImageView = null;
    public TextView nameTextView = null;
    public TextView dataTextView = null;
    public TextView statusTextView = null;
    public ImageView imageView = null;

    public TMSearchDeviceViewHolder(View itemView) {
        super(itemView);
    }

    public void setDevice(TMDevice device) {
        // A null or empty name falls back to the type, so a device with a null name and type
        // "D26V" reads "D26V".
        String name = device.name!=null&&!device.name.isEmpty() ? device.name : device.type;
        this.nameTextView.setText(name);
        // The data text is shown without any sdk check, and a null value leaves the TextView
        // empty.
        this.dataTextView.setText(device.data);
        // Every search result gets the same indicator color, the same value TMDeviceViewHolder
        // uses for status 1.
        this.onlineImageView.setBackgroundColor(0xFF2BAF30);
        // Device types are matched with case ignored. A type not listed here gets no image.
        if ("AM".equalsIgnoreCase(device.type)) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.am));
        } else if ("PALite".equalsIgnoreCase(device.type)) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.palite));
        } else if ("PAPro".equalsIgnoreCase(device.type)) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.papro));
        } else if ("D26V".equalsIgnoreCase(device.type)) {
            this.imageView.setImageDrawable(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.d26v));
        } else {
            this.imageView.setImageDrawable(null);
        }
    }

    /**
     * Uses the same inflate-then-find pattern as the other holders, with attachToRoot false so the
     * RecyclerView attaches the row itself.
     */
    public static  TMSearchDeviceViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_tm_search_device, parent, false);
        TMSearchDeviceViewHolder vh = new TMSearchDeviceViewHolder(itemView);
        vh.onlineImageView = itemView.findViewById(R.id.online_imageview);
        vh.nameTextView = itemView.findViewById(R.id.name_textview);
        vh.dataTextView = itemView.findViewById(R.id.data_textview);
        vh.statusTextView = itemView.findViewById(R.id.status_textview);
        vh.imageView = itemView.findViewById(R.id.imageview);
        return vh;
    }
}
