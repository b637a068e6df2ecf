/*
 * Binds a group to a RecyclerView tile: its display name, whether it is playing, how it was
 * started and what audio source it uses. createFromXml inflates the tile and caches its views.
 * setGroup reads the group's state methods and strings and sets selection, visibility and icons.
 * The start type is a string matched without case, and the source icon comes from the first of the
 * group's source checks that holds.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.palite.PALiteGroup;

public class PALiteGroupViewHolder extends RecyclerView.ViewHolder {
    public ImageView bgImageView = null;
    public Button playButton = null;
    public ImageView startTypeImageView = null;
    public ConstraintLayout bottomLayout = null;
    public ImageView sourceImageView = null;
    public TextView nameTextView = null;
    public ConstraintLayout hearLayout = null;
    public ConstraintLayout speakLayout = null;

    public PALiteGroupViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setGroup(PALiteGroup group) {
        // Falls back to the conference value when the name is null or empty; for example, name ""
        // with conference "lobby" shows "lobby".
        String name = group.name;
        if (name == null || name.length() == 0) {
            name = group.conference;
        }

        // Selection mirrors isStarted and is set on every bind, so a recycled tile does not keep
        // another group's state.
        this.playButton.setSelected(group.isStarted());
        this.nameTextView.setText(name);

        if (group.isStarted()) {
            this.hearLayout.setVisibility(View.VISIBLE);
            this.startTypeImageView.setVisibility(View.VISIBLE);
            // An unknown or null start type clears the icon; "call conference" and "sipTrunk"
            // share the SIP icon.
            if ("http".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.http_white));
            } else if ("pray".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.pray_white));
            } else if ("schedule".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.schedule_white));
            } else if ("call conference".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.sip_white));
            } else if ("sipTrunk".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.sip_white));
            } else if ("api".equalsIgnoreCase(group.startType)) {
                startTypeImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.api_white));
            } else {
                startTypeImageView.setImageDrawable(null);
            }
        } else {
            // GONE drops both views from layout. The start type drawable is left as it was and
            // stays hidden until a later started bind replaces it.
            this.hearLayout.setVisibility(View.GONE);
            this.startTypeImageView.setVisibility(View.GONE);
        }

        // The checks run in this order and the first true one wins, so a group passing two checks
        // shows the earlier icon. When none holds, the music icon is used, as for media.
        if (group.isMediaSource()) {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.music_white));
        } else if (group.isStreamSource()) {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.stream_white));
        } else if (group.isMicrophoneSource()) {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.microphone_white));
        } else if (group.isSpeakerSource()) {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.speaker_white));
        } else if (group.isPraySource()) {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.pray_white));
        } else {
            sourceImageView.setImageDrawable(ActivityCompat.getDrawable(itemView.getContext(), R.drawable.music_white));
        }
    }

    /**
     * Caches every view setGroup needs, plus the background, bottom and speak views, which
     * setGroup leaves alone.
     */
    public static PALiteGroupViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_palite_group, parent, false);
        PALiteGroupViewHolder viewHolder = new PALiteGroupViewHolder(itemView);
        viewHolder.bgImageView = itemView.findViewById(R.id.bg_imageview);
        viewHolder.startTypeImageView = itemView.findViewById(R.id.start_type_imageview);
        viewHolder.playButton = itemView.findViewById(R.id.play_button);
        viewHolder.bottomLayout = itemView.findViewById(R.id.bottom_layout);
        viewHolder.sourceImageView = itemView.findViewById(R.id.source_imageview);
        viewHolder.nameTextView = itemView.findViewById(R.id.name_textview);
        viewHolder.hearLayout = itemView.findViewById(R.id.hear_layout);
        viewHolder.speakLayout = itemView.findViewById(R.id.speak_layout);
        return viewHolder;
    }
}
