/*
 * Shows a numbered media entry in a RecyclerView row: the number followed by a dot, and a name
 * taken from the last path segment. createFromXml inflates the row and caches the two text views
 * that setMedia fills.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;

import java.util.Locale;

public class PALiteMediaViewHolder extends RecyclerView.ViewHolder {
    public TextView noTextView = null;
    public TextView nameTextView = null;

    public PALiteMediaViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Splits seconds into zero-padded minutes and seconds: 125 gives "02:05". Minutes can grow
     * past two digits, so 6000 gives "100:00".
     */
    private String formatDuration(int duration) {
        int min = duration / 60;//分
        int second = duration % 60;//秒

        return String.format(Locale.getDefault(), "%02d:%02d", min, second);
    }

    /**
     * Keeps the text after the last slash, so "music/a.mp3" gives "a.mp3". A path with no slash,
     * or one ending in a slash such as "music/", is returned whole.
     */
    private String getName(String path) {
        if (path == null) {
            return null;
        }

        String name = path;
        int index = path.lastIndexOf('/');
        if (index >= 0 && index < path.length() - 1) {
            name = path.substring(index + 1);
        }
        return name;
    }

    public void setMedia(int no, String media) {
        // Number 3 shows as "3.".
        this.noTextView.setText(no + ".");
        this.nameTextView.setText(getName(media));
    }

    public static PALiteMediaViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_palite_media, parent, false);
        PALiteMediaViewHolder viewHolder = new PALiteMediaViewHolder(itemView);
        viewHolder.noTextView = itemView.findViewById(R.id.no_textview);
        viewHolder.nameTextView = itemView.findViewById(R.id.name_textview);
        return viewHolder;
    }
}
