/*
 * Shows a playlist of media names. It inflates view_palite_playlist, binds its RDRecyclerView to a
 * PALiteMediaAdapter and forwards item taps by position to an ItemClickListener. A tap on the list
 * itself is turned into performClick on this container.
 */
package com.evvalia.tmapp.ui.activity.paliteview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.adapter.PALiteMediaAdapter;
import com.evvalia.tmapp.ui.view.RDRecyclerView;

import java.util.ArrayList;

public class PALitePlaylistView extends FrameLayout {

    private RDRecyclerView recyclerView = null;
    private PALiteMediaAdapter adapter = null;

    /**
     * Stays null until setItemClickListener is called; taps made before then are ignored.
     */
    private ItemClickListener mItemClickListener = null;

    public PALitePlaylistView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PALitePlaylistView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PALitePlaylistView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PALitePlaylistView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_palite_playlist, this, false);
        addView(view);

        recyclerView = view.findViewById(R.id.media_recyclerview);
        adapter = new PALiteMediaAdapter(context);
        adapter.setRecyclerView(recyclerView);
        // Forwards the adapter's position as is; no playlist object is attached here, only the
        // index.
        adapter.setItemClickListener(new PALiteMediaAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int pos) {
                if(mItemClickListener != null) {
                    mItemClickListener.onClickMedia(pos);
                }
            }
        });

        recyclerView.setSupportClick(true);
        // Unqualified performClick resolves to this FrameLayout, because the listener interface
        // has no such method.
        recyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * The list of strings replaces the adapter's data, and the whole list is redrawn through
     * notifyDataSetChanged.
     */
    public void setPlaylist(ArrayList<String> medias) {
        adapter.setMedias(medias);
        adapter.notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onClickMedia(int pos);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
