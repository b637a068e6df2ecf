/*
 * Lists PALiteGroup entries in a vertical RecyclerView and sends taps to one ItemClickListener as
 * row positions. The row, the play button, the hear area and the speak area each have their own
 * callback. A bottom area takes its clicks without calling anything. setGroups hands in the
 * caller's list without a notify. updateGroup swaps one group in by id and refreshes only that
 * row.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.palite.PALiteGroup;
import com.evvalia.tmapp.ui.adapter.vh.PALiteGroupViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PALiteGroupAdapter extends RecyclerView.Adapter<PALiteGroupViewHolder> {
    private Context mContext = null;

    private ArrayList<PALiteGroup> mGroups = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;

    private ItemClickListener mItemClickListener = null;

    public PALiteGroupAdapter(Context context) {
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
    public PALiteGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final PALiteGroupViewHolder vh = PALiteGroupViewHolder.createFromXml(mContext, parent);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The layout position is the row as last drawn, matching what the user tapped
                    // even while adapter changes are pending.
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });
        // An empty listener still makes this area clickable. Taps on the bottom area are consumed
        // there and do not reach the row's onClickItem handler.
        vh.bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The play, hear and speak views have their own listeners, so taps on them go to their own
        // callbacks and not to onClickItem.
        vh.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemPlay(vh.getLayoutPosition());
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
    public void onBindViewHolder(@NonNull PALiteGroupViewHolder holder, int position) {
        holder.setGroup(getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding works before setGroups is called.
        return mGroups != null ? mGroups.size() : 0;
    }

    public PALiteGroup getItem(int pos) {
        return mGroups.get(pos);
    }

    /**
     * Keeps the caller's list itself with no notify; the caller refreshes the view after changing
     * it.
     */
    public void setGroups(ArrayList<PALiteGroup> groups) {
        mGroups = groups;
    }

    /**
     * Looks for the first group with the same id, replaces it and redraws only that position. If
     * there is no list or no match, index stays -1 and no notify is sent. Later groups sharing
     * that id are not touched.
     */
    public void updateGroup(PALiteGroup group) {
        int index = -1;
        if (mGroups != null) {
            int size = mGroups.size();
            for (int i = 0; i < size; i++) {
                if (group.id == mGroups.get(i).id) {
                    index = i;
                    mGroups.set(i, group);
                    break;
                }
            }
        }
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    public void setListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public static interface ItemClickListener {
        public void onClickItem(int pos);

        public void onClickItemPlay(int pos);

        public void onClickItemHear(int pos);

        public void onClickItemSpeak(int pos);
    }

}
