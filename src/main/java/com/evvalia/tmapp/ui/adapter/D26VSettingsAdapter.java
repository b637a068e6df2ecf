/*
 * Lists D26VSettings rows in a vertical RecyclerView and reports a tap on a row to one
 * ItemClickListener by its position. The caller supplies the list through setSettings. The two
 * update methods find entries by setting type, change their name or value in place, and redraw
 * each changed row.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.d26v.D26VSettings;
import com.evvalia.tmapp.ui.adapter.vh.D26VSettingsViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class D26VSettingsAdapter extends RecyclerView.Adapter<D26VSettingsViewHolder> {
    private Context mContext = null;

    private ArrayList<D26VSettings> mSettings = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;
    private ItemClickListener mItemClickListener = null;

    public D26VSettingsAdapter(Context context) {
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
    public D26VSettingsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final D26VSettingsViewHolder vh = D26VSettingsViewHolder.createFromXml(mContext, parent);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The layout position is the row as drawn at the moment of the tap.
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull D26VSettingsViewHolder holder, int position) {
        holder.setSettings(getSettings(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding works before setSettings is called.
        return mSettings != null ? mSettings.size() : 0;
    }

    public D26VSettings getSettings(int pos) {
        return mSettings.get(pos);
    }

    /**
     * Keeps the caller's list itself and sends no notify; the caller refreshes the view after a
     * swap.
     */
    public void setSettings(ArrayList<D26VSettings> settings) {
        mSettings = settings;
    }

    /**
     * Every entry whose type matches is renamed, not just the first, and each gets its own
     * notifyItemChanged. For example, two entries of that type at positions 1 and 4 both redraw.
     * The object is changed in place, so anyone sharing it sees the new name.
     */
    public void updateSettingsName(int settingType, String name) {
        if (mSettings == null || mSettings.size() == 0)
            return;

        for (int i = 0; i < mSettings.size(); i++) {
            D26VSettings setting = mSettings.get(i);
            if (setting.type == settingType) {
                mSettings.get(i).name = name;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Matches entries the same way as updateSettingsName but writes value instead of name; an
     * empty or null list returns at once.
     */
    public void updateSettingsValue(int settingType, String value) {
        if (mSettings == null || mSettings.size() == 0)
            return;

        for (int i = 0; i < mSettings.size(); i++) {
            D26VSettings setting = mSettings.get(i);
            if (setting.type == settingType) {
                mSettings.get(i).value = value;
                notifyItemChanged(i);
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public static interface ItemClickListener {
        public void onClickItem(int pos);
    }
}
