/*
 * Lays out playlists side by side in a horizontal list and relays every control event from each
 * playlist row to one outside listener. setRecyclerView attaches a horizontal LinearLayoutManager
 * and this adapter. setPlaylists supplies the data together with one started flag that all rows
 * share. Each holder's PAProPlaylistView gets its own forwarding listener when the holder is made,
 * and each forwarded call passes the PAProPlaylist and its arguments through unchanged.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistView;
import com.evvalia.tmapp.ui.adapter.vh.PAProPlaylistViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PAProPlaylistAdapter extends RecyclerView.Adapter<PAProPlaylistViewHolder> {

    private Context mContext;

    /**
     * One flag for the whole list, passed to every row at bind time rather than kept per playlist.
     */
    private boolean mStarted = false;

    private ArrayList<PAProPlaylist> mPlaylists = null;

    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;
    private OnPlaylistClickListener mOnPlaylistClickListener = null;

    public PAProPlaylistAdapter(Context context) {
        this.mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        // Horizontal and not reversed, so the first playlist sits at the start edge.
        mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PAProPlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PAProPlaylistViewHolder vh = PAProPlaylistViewHolder.createFromXml(mContext, parent);

        // The forwarder is set once per holder and stays with it through recycling. Events reach
        // the owner by playlist object rather than by adapter position, so no position lookup is
        // done here. Every method checks for a listener first, so events are dropped while none is
        // set.
        vh.playlistView.setItemClickListener(new PAProPlaylistView.ItemClickListener() {
            @Override
            public void onClickEnabled(PAProPlaylist playlist, boolean enabled) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickEnabled(playlist, enabled);
                }
            }

            @Override
            public void onClickStarted(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickStarted(playlist);
                }
            }

            @Override
            public void onClickStopped(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickStopped(playlist);
                }
            }

            @Override
            public void onClickPrev(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickPrev(playlist);
                }
            }

            @Override
            public void onClickNext(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickNext(playlist);
                }
            }

            @Override
            public void onClickPlayMode(PAProPlaylist playlist, int playMode) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickPlayMode(playlist, playMode);
                }
            }

            // Both numbers come straight from PAProPlaylistView; no range check is done here.
            @Override
            public void onClickProgress(PAProPlaylist playlist, int mediaIndex, int progress) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickProgress(playlist, mediaIndex, progress);
                }
            }

            @Override
            public void onClickMedia(PAProPlaylist playlist, int mediaIndex) {
                if (mOnPlaylistClickListener != null) {
                    mOnPlaylistClickListener.onClickMedia(playlist, mediaIndex);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull PAProPlaylistViewHolder holder, int position) {
        // Binding hands the row both its playlist and the shared started flag, so a change to
        // mStarted reaches every row once it is rebound.
        holder.setPlaylist(getItem(position), mStarted);
    }

    @Override
    public int getItemCount() {
        return (mPlaylists != null) ? mPlaylists.size() : 0;
    }

    /**
     * Throws if no list has been set or the position is out of range. getItemCount returns 0 in
     * the null case, so bind calls from the RecyclerView stay within range.
     */
    public PAProPlaylist getItem(int position) {
        return mPlaylists.get(position);
    }

    /**
     * Stores the list by reference without notifying. Later changes the caller makes to the same
     * list are seen at the next bind.
     */
    public void setPlaylists(ArrayList<PAProPlaylist> playlists, boolean started) {
        mPlaylists = playlists;
        mStarted = started;
    }

    /**
     * The callback set the owner implements. Each method mirrors one
     * PAProPlaylistView.ItemClickListener method with the same arguments.
     */
    public interface OnPlaylistClickListener {
        void onClickEnabled(PAProPlaylist playlist, boolean enabled);

        void onClickStarted(PAProPlaylist playlist);

        void onClickStopped(PAProPlaylist playlist);

        void onClickPrev(PAProPlaylist playlist);

        void onClickNext(PAProPlaylist playlist);

        void onClickPlayMode(PAProPlaylist playlist, int playMode);

        void onClickProgress(PAProPlaylist playlist, int mediaIndex, int progress);

        void onClickMedia(PAProPlaylist playlist, int mediaIndex);
    }

    public void setOnPlaylistClickListener(OnPlaylistClickListener onPlaylistClickListener) {
        mOnPlaylistClickListener = onPlaylistClickListener;
    }
}
