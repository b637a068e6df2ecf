/*
 * Binds a TMDeviceNode, which pairs a stored TMDevice with a status code, to a device list row.
 * setDevice fills the name, an optional data line, an online indicator color and a per-type image.
 * Each of those views is written on every path, so recycled rows are fully reset. createFromXml
 * inflates the row and fills the public view fields that setDevice depends on.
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
import com.evvalia.tmapp.data.TMDeviceNode;
import com.evvalia.tmapp.db.TMDevice;

public class TMDeviceViewHolder extends RecyclerView.ViewHolder {

    public ImageView onlineImageView = null;
    public TextView nameTextView = null;
    public TextView dataTextView = null;
    public TextView statusTextView = null;
    public ImageView imageView = null;

    public TMDeviceViewHolder(View itemView) {
        super(itemView);
    }

    public void setDevice(TMDeviceNode node) {
        // The status is read from the node rather than from the TMDevice itself.
        int status = node.status;
        TMDevice device = node.device;
        // A null or empty name falls back to the type, so a device with name "" and type "AM" is
        // listed as "AM".
        String name = device.name!=null&&!device.name.isEmpty() ? device.name : device.type;
        this.nameTextView.setText(name);

        // The data line is shown only when sdk equals "01", ignoring case. Putting the literal
        // first keeps a null sdk from throwing and sends it to the else branch, which clears the
        // text.
        if ("01".equalsIgnoreCase(device.sdk)) {
            this.dataTextView.setText(device.data);
        } else {
            this.dataTextView.setText(null);
        }

        // Status 1 and status 2 each get their own indicator color. Any other value, including 0
        // or a negative one, falls through to a third color.
        if (status == 1) {
            this.onlineImageView.setBackgroundColor(0xFF2BAF30);
        } else if (status == 2) {
            this.onlineImageView.setBackgroundColor(0xFFBBC3BB);
        } else {
            this.onlineImageView.setBackgroundColor(0xFFFFFFFF);
        }
        // Unknown types get no image, so a recycled row does not show another device's image.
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

    public static TMDeviceViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_tm_device, parent, false);
        TMDeviceViewHolder vh = new TMDeviceViewHolder(itemView);
        vh.onlineImageView = itemView.findViewById(R.id.online_imageview);
        vh.nameTextView = itemView.findViewById(R.id.name_textview);
        vh.dataTextView = itemView.findViewById(R.id.data_textview);
        vh.statusTextView = itemView.findViewById(R.id.status_textview);
        vh.imageView = itemView.findViewById(R.id.imageview);
        return vh;
    }

}
