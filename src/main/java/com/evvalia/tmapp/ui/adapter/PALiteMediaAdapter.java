package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.ui.adapter.vh.PALiteMediaViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Lists media names in a vertical RecyclerView, numbers the rows from one, and reports row taps by
 * position to one ItemClickListener. setMedias hands over the caller's list without a notify.
 */
public class PALiteMediaAdapter extends RecyclerView.Adapter<PALiteMediaViewHolder> {
    private Context mContext = null;

    //是否处于正在播放的状态
    private boolean mPlaying = false;
    //正在播放条目的index
    private int mPlayingIndex = -1;

    private ArrayList<String> mMedias = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;

    private ItemClickListener mItemClickListener = null;

    public PALiteMediaAdapter(Context context) {
        mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PALiteMediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final PALiteMediaViewHolder vh = PALiteMediaViewHolder.createFromXml(mContext, parent);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // Uses the position from the last layout pass, so it matches the row the user
                    // saw when tapping.
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull PALiteMediaViewHolder holder, int position) {
        // The shown number is one-based: position 0 displays as 1 and position 4 as 5.
        holder.setMedia(position + 1, getMedia(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding works before setMedias is called.
        return mMedias != null ? mMedias.size() : 0;
    }

    public String getMedia(int pos) {
        return mMedias.get(pos);
    }

    /**
     * Keeps the caller's list itself and issues no notify; the caller refreshes the view.
     */
    public void setMedias(ArrayList<String> medias) {
        mMedias = medias;
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public static interface ItemClickListener {
        public void onClickItem(int pos);
    }
}
