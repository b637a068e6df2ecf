/*
 * Shows one PAPro playlist: its name in a TextView and its media in an RDRecyclerView backed by a
 * PAProMediaAdapter. setPlaylist stores the playlist in mPlaylist, so item taps can report both
 * the playlist and the position. List taps also become a click on this container.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.ui.adapter.PAProMediaAdapter;
import com.evvalia.tmapp.ui.view.RDRecyclerView;

public class PAProPlaylistSingleView extends FrameLayout {

    private TextView nameTextView = null;
    private RDRecyclerView recyclerView = null;
    private PAProMediaAdapter adapter = null;

    /**
     * The playlist last passed to setPlaylist; it is still null if a tap arrives before the first
     * call, and the listener then receives a null playlist.
     */
    private PAProPlaylist mPlaylist = null;
    private ItemClickListener mItemClickListener = null;

    public PAProPlaylistSingleView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PAProPlaylistSingleView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProPlaylistSingleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProPlaylistSingleView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_papro_playlist_single, this, false);
        addView(view);

        nameTextView = view.findViewById(R.id.name_textview);
        recyclerView = view.findViewById(R.id.media_recyclerview);
        adapter = new PAProMediaAdapter(context);
        adapter.setRecyclerView(recyclerView);
        // Pairs the adapter's position with mPlaylist, so the listener knows which playlist the
        // tap came from when several of these views are shown.
        adapter.setItemClickListener(new PAProMediaAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int pos) {
                if(mItemClickListener != null) {
                    mItemClickListener.onClickMedia(mPlaylist, pos);
                }
            }
        });

        recyclerView.setSupportClick(true);
        // Unqualified performClick here is this container's method, so a list tap fires the
        // container's OnClickListener.
        recyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * The playlist must be non-null, since its name and status are read at once. Media rows are
     * selectable only if the caller allows it and the status is not 0. For example, selectable
     * true with status 0 gives false, and selectable true with status 2 gives true. The medium
     * list, that flag and playlist.file go to the adapter, then all rows rebind.
     */
    public void setPlaylist(PAProPlaylist playlist, boolean selectable) {
        mPlaylist = playlist;
        nameTextView.setText(playlist.name);
        boolean canSelectable = selectable && playlist.status != 0;
        adapter.setMedias(playlist.medium, canSelectable, playlist.file);
        adapter.notifyDataSetChanged();
    }

    public PAProPlaylist getPlaylist() {
        return mPlaylist;
    }


    public interface ItemClickListener {
        void onClickMedia(PAProPlaylist playlist, int pos);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
