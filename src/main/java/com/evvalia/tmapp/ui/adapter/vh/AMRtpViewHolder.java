/*
 * Binds one RTP stream record to a RecyclerView row. createFromXml inflates the row layout and
 * looks up each child view once into public fields, and setRtp must come after it because it
 * writes into those fields. setRtp shows the name and address and marks the start control from the
 * started state. It also turns the numeric start type, codec and source fields into an icon, a
 * codec label and a localized source label.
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
import com.evvalia.tmapp.data.am.AMRtpInfo;

public class AMRtpViewHolder extends RecyclerView.ViewHolder {
    public ImageView startTypeImageView = null;
    public ImageView startImageView = null;
    public TextView nameTextView = null;
    public TextView addressTextView = null;
    public TextView codecTextView = null;
    public TextView sourceTextView = null;
    public ImageView hearImageView = null;
    public ImageView speakImageView = null;
    public ConstraintLayout startLayout = null;
    public ConstraintLayout hearLayout = null;
    public ConstraintLayout speakLayout = null;

    public AMRtpViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Resolves a string resource through the row's context, so labels follow the app's locale.
     */
    private String getString(int res) {
        return itemView.getContext().getString(res);
    }

    public void setRtp(AMRtpInfo rtp) {
        String name = rtp.name;
        String address = rtp.address;
        // A null or empty address is replaced by a run of spaces rather than shown as empty text.
        if (address == null || address.length() == 0) {
            address = "                ";
        }

        nameTextView.setText(name);
        addressTextView.setText(address);

        // INVISIBLE, unlike GONE, keeps the hear icon's space in the layout whether or not the
        // stream is started.
        if (rtp.isStarted()) {
            startImageView.setSelected(true);
            hearImageView.setVisibility(View.VISIBLE);
        } else {
            startImageView.setSelected(false);
            hearImageView.setVisibility(View.INVISIBLE);
        }

        //开始来源
        if (rtp.startedType == 0 ||
                rtp.startedType == 1) {
            // Types 0 and 1, like any value outside 2 to 5, show no icon. Setting null, rather
            // than skipping, clears an icon left by a previously bound row.
            this.startTypeImageView.setImageDrawable(null);
        } else if (rtp.startedType == 2) {
            this.startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.http_black));
        } else if (rtp.startedType == 3) {
            this.startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.schedule_black));
        } else if (rtp.startedType == 4) {
            this.startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.sip_black));
        } else if (rtp.startedType == 5) {
            this.startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.api_black));
        } else {
            this.startTypeImageView.setImageDrawable(null);
        }

        //编码方式
        String codecStr;
        // Values 0 to 5 map to fixed labels; any other value shows MP3, the same as 3.
        if (rtp.codec == 0) {
            codecStr = "PCMU";
        } else if (rtp.codec == 1) {
            codecStr = "PCMA";
        } else if (rtp.codec == 2) {
            codecStr = "G722";
        } else if (rtp.codec == 3) {
            codecStr = "MP3";
        } else if (rtp.codec == 4) {
            codecStr = "L16 Mono";
        } else if (rtp.codec == 5) {
            codecStr = "L16 Stereo";
        } else {
            codecStr = "MP3";
        }
        this.codecTextView.setText(codecStr);

        //音源
        String sourceStr;
        // Each source value is matched exactly; anything not listed, such as 3 or 8, shows the
        // playlist label, the same as 1.
        if (rtp.source == 1) {
            sourceStr = getString(R.string.playlist);
        } else if (rtp.source == 2) {
            sourceStr = getString(R.string.microphone);
        } else if (rtp.source == 4) {
            sourceStr = getString(R.string.speaker);
        } else if (rtp.source == 16) {
            sourceStr = getString(R.string.live_radio);
        } else if (rtp.source == 32) {
            sourceStr = getString(R.string.bell_ringing);
        } else {
            sourceStr = getString(R.string.playlist);
        }
        sourceTextView.setText(sourceStr);
    }

    /**
     * Inflates with attachToRoot false so RecyclerView can attach the row itself while the parent
     * still supplies layout params, then fills every view field from the row's ids.
     */
    public static AMRtpViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_am_rtp, parent, false);
        AMRtpViewHolder viewHolder = new AMRtpViewHolder(itemView);
        viewHolder.startTypeImageView = itemView.findViewById(R.id.start_type_imageview);
        viewHolder.startImageView = itemView.findViewById(R.id.start_imageview);
        viewHolder.nameTextView = itemView.findViewById(R.id.name_textview);
        viewHolder.addressTextView = itemView.findViewById(R.id.address_textview);
        viewHolder.codecTextView = itemView.findViewById(R.id.codec_textview);
        viewHolder.sourceTextView = itemView.findViewById(R.id.source_textview);
        viewHolder.hearImageView = itemView.findViewById(R.id.hear_imageview);
        viewHolder.speakImageView = itemView.findViewById(R.id.speak_imageview);
        viewHolder.startLayout = itemView.findViewById(R.id.start_layout);
        viewHolder.hearLayout = itemView.findViewById(R.id.hear_layout);
        viewHolder.speakLayout = itemView.findViewById(R.id.speak_layout);
        return viewHolder;
    }
}
