/*
 * Shows AMRtpInfo entries in a vertical RecyclerView and reports taps as row positions to one
 * ItemClickListener. A tap on the row goes to onClickItem, and taps on its start, hear and speak
 * areas go to their own callbacks. setRecyclerView attaches a LinearLayoutManager and keeps a weak
 * reference to the view, and updateItem needs both. setRtps swaps in the caller's list without a
 * notify. updateRtp and updateItem replace one entry and refresh only that row.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.am.AMRtpInfo;
import com.evvalia.tmapp.ui.adapter.vh.AMRtpViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AMRtpAdapter extends RecyclerView.Adapter<AMRtpViewHolder> {
    private Context mContext = null;

    private ArrayList<AMRtpInfo> mRtps = null;
    /**
     * Held weakly so the adapter does not keep the view alive; get() returns null once the view
     * has been collected, and updateItem checks for that.
     */
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;
    private ItemClickListener mItemClickListener = null;

    public AMRtpAdapter(Context context) {
        mContext = context;
    }

    /**
     * Call this before updateItem, which reads both the reference and the layout manager without a
     * null check.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    /**
     * Keeps the caller's list itself, so later updates write into that same list; nothing is
     * notified here, so the caller has to refresh the view.
     */
    public void setRtps(ArrayList<AMRtpInfo> rtpInfos) {
        mRtps = rtpInfos;
    }

    /**
     * Replaces only the first entry whose id matches rtp.id and redraws that row. Later entries
     * with the same id stay as they are. If nothing matches or no list is set, nothing changes and
     * no notify is sent.
     */
    public void updateRtp(AMRtpInfo rtp) {
        int size = getItemCount();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (mRtps.get(i).id == rtp.id) {
                mRtps.set(i, rtp);
                index = i;
                break;
            }
        }
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Writes the entry and pushes it straight into the visible holder without a notify call; a row
     * that is not on screen, or a RecyclerView already collected, gets a notify instead.
     */
    public void updateItem(int pos,AMRtpInfo rtpInfo){
        // pos must lie within the list, or set throws before any view lookup happens.
        mRtps.set(pos, rtpInfo);

        RecyclerView recyclerView = mRecyclerViewRef.get();
        View view = mLayoutManager.findViewByPosition(pos);
        if (recyclerView == null || view == null) {
            notifyItemChanged(pos);
            return;
        }
        AMRtpViewHolder holder = (AMRtpViewHolder) recyclerView.getChildViewHolder(view);

        holder.setRtp(rtpInfo);

    }

    @NonNull
    @Override
    public AMRtpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final AMRtpViewHolder vh = AMRtpViewHolder.createFromXml(mContext, parent);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // getLayoutPosition gives the row as it was last drawn, so it matches what the
                    // user tapped even while adapter changes wait for the next layout.
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });
        // Each child area has its own click listener, so a tap there is consumed by the child and
        // reaches its own callback, not onClickItem.
        vh.startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemStart(vh.getLayoutPosition());
                }
            }
        });
        vh.hearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemHear(vh.getLayoutPosition());
                }
            }
        });
        vh.speakLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemSpeak(vh.getLayoutPosition());
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull AMRtpViewHolder holder, int position) {
        holder.setRtp(getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, which lets updateRtp and getRtpById run safely before
        // setRtps.
        return mRtps != null ? mRtps.size() : 0;
    }

    public AMRtpInfo getItem(int pos) {
        return mRtps.get(pos);
    }
    /**
     * Returns the first entry with the given id, or null when none matches or no list is set.
     */
    public AMRtpInfo getRtpById(int id){
        int size = getItemCount();
        int index = -1;
        for(int i=0;i<size;i++){
            if(id == mRtps.get(i).id){
                index = i;
                break;
            }
        }

        return index != -1? mRtps.get(index) : null;
    }

    public void setListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public static interface ItemClickListener {
        public void onClickItem(int pos);

        public void onClickItemStart(int pos);

        public void onClickItemHear(int pos);

        public void onClickItemSpeak(int pos);
    }

}
