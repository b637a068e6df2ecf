/*
 * Shows a vertical list of media items, one row per entry, with the currently playing entry
 * marked. The owner calls setRecyclerView once to attach a vertical LinearLayoutManager and this
 * adapter. It then calls setMedias to supply the list and play state, and setItemClickListener to
 * receive row taps as adapter positions.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.papro.PAProMedia;
import com.evvalia.tmapp.ui.adapter.vh.PAProMediaViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PAProMediaAdapter extends RecyclerView.Adapter<PAProMediaViewHolder> {

    private Context mContext;

    /**
     * Together with mPlayingIndex, this decides which single row, if any, is drawn as playing. An
     * index of -1 matches no row.
     */
    private boolean mPlaying = false;
    private int mPlayingIndex = -1;

    private ArrayList<PAProMedia> mMedias = null;

    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;
    private ItemClickListener mItemClickListener = null;

    public PAProMediaAdapter(Context context) {
        this.mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PAProMediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PAProMediaViewHolder vh = PAProMediaViewHolder.createFromXml(mContext, parent);

        // The position is read when the tap happens, not when the holder is made, so a recycled
        // holder reports the row it shows now. Taps are dropped while no listener is set.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull PAProMediaViewHolder holder, int position) {
        // Row numbers shown are 1-based. With playing true and mPlayingIndex 2, the row at
        // position 2 gets number 3 and the playing mark, and every other row gets false.
        holder.setMedia(position + 1, mPlaying && mPlayingIndex == position, getMedia(position));
    }

    @Override
    public int getItemCount() {
        return (mMedias != null) ? mMedias.size() : 0;
    }

    public PAProMedia getMedia(int position) {
        return mMedias.get(position);
    }

    /**
     * Only stores the values. Rows bind to them the next time the adapter is notified.
     */
    public void setMedias(ArrayList<PAProMedia> medias, boolean playing, int playingIndex) {
        mMedias = medias;
        mPlaying = playing;
        mPlayingIndex = playingIndex;
    }

    public interface ItemClickListener {
        void onClickItem(int position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
