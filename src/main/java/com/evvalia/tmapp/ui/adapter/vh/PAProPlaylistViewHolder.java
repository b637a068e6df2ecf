/*
 * Holds a single PAProPlaylistView and hands each bound playlist, together with its playing flag,
 * straight to that view. The holder must be built through createFromXml, since that is what fills
 * the playlistView field.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistView;

public class PAProPlaylistViewHolder extends RecyclerView.ViewHolder {

    public PAProPlaylistView playlistView = null;

    public PAProPlaylistViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Does no work of its own; PAProPlaylistView renders the playlist and its playing state.
     */
    public void setPlaylist(PAProPlaylist playlist, boolean playing) {
        this.playlistView.setPlaylist(playlist, playing);
    }

    public static PAProPlaylistViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_papro_playlist, parent, false);
        PAProPlaylistViewHolder vh = new PAProPlaylistViewHolder(itemView);
        vh.playlistView = itemView.findViewById(R.id.playlist_view);
        return vh;
    }
}
