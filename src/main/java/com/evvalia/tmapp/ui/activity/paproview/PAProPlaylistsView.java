/*
 * Pages through several playlists with a ViewPager2 backed by a PAProPlaylistAdapter. Every
 * adapter callback is relayed unchanged to a single OnPlaylistClickListener. setPlaylists passes
 * the list and the started flag to the adapter, and refresh asks the adapter to rebind every page.
 * Each relay checks for a missing listener, so events that arrive before
 * setOnPlaylistClickListener is called are dropped.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.ui.adapter.PAProPlaylistAdapter;

import java.util.ArrayList;

public class PAProPlaylistsView extends FrameLayout {
    private ViewPager2 mViewPager;

    private PAProPlaylistAdapter mAdapter = null;
    private OnPlaylistClickListener mOnPlaylistClickListener = null;

    public PAProPlaylistsView(Context context) {
        super(context);
        init(context);
    }

    public PAProPlaylistsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProPlaylistsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProPlaylistsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot false and then adding the root makes the layout a single
        // child of this FrameLayout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_papro_playlists, this, false);
        addView(rootView);

        // The pager and its adapter are created once here and kept for the view's lifetime; later
        // calls only change the adapter's data.
        mViewPager = rootView.findViewById(R.id.viewpage);
        mAdapter = new PAProPlaylistAdapter(context);
        mViewPager.setAdapter(mAdapter);

        // A single relay object handles all eight callbacks. Each one forwards its arguments as
        // received, so the listener sees the same playlist, file and position values the adapter
        // reported.
        mAdapter.setOnPlaylistClickListener(new PAProPlaylistAdapter.OnPlaylistClickListener() {
            @Override
            public void onClickEnabled(PAProPlaylist playlist, boolean checkState) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickEnabled(playlist, checkState);
            }

            @Override
            public void onClickStarted(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickStarted(playlist);
            }

            @Override
            public void onClickStopped(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickStopped(playlist);
            }

            @Override
            public void onClickPrev(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickPrev(playlist);
            }

            @Override
            public void onClickNext(PAProPlaylist playlist) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickNext(playlist);
            }

            @Override
            public void onClickPlayMode(PAProPlaylist playlist, int playMode) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickPlayMode(playlist, playMode);
            }

            @Override
            public void onClickProgress(PAProPlaylist playlist, int file, int position) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickProgress(playlist, file, position);
            }

            @Override
            public void onClickMedia(PAProPlaylist playlist, int file) {
                if (mOnPlaylistClickListener != null)
                    mOnPlaylistClickListener.onClickMedia(playlist, file);
            }
        });
    }

    /**
     * The same started flag applies to every playlist in the list.
     */
    public void setPlaylists(ArrayList<PAProPlaylist> playlists, boolean started) {
        mAdapter.setPlaylists(playlists, started);
    }

    /**
     * Calls notifyDataSetChanged on the adapter, which invalidates every page, so the pager
     * rebinds them all, for example after playback state changes.
     */
    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces any earlier listener; passing null stops relaying.
     */
    public void setOnPlaylistClickListener(OnPlaylistClickListener listener) {
        mOnPlaylistClickListener = listener;
    }

    /**
     * Mirrors the adapter's callback set one for one, so callers never depend on the adapter type.
     */
    public interface OnPlaylistClickListener {
        void onClickEnabled(PAProPlaylist playlist, boolean checkState);
        void onClickStarted(PAProPlaylist playlist);
        void onClickStopped(PAProPlaylist playlist);
        void onClickPrev(PAProPlaylist playlist);
        void onClickNext(PAProPlaylist playlist);
        void onClickPlayMode(PAProPlaylist playlist, int playMode);
        void onClickProgress(PAProPlaylist playlist, int file, int position);
        void onClickMedia(PAProPlaylist playlist, int file);
    }
}
