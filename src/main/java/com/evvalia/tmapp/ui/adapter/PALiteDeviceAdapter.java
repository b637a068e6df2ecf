/*
 * Shows PALiteDevice entries in a grid and reports taps by position to one ItemClickListener. The
 * grid has three columns unless setSpanCount sets another count. setRecyclerView builds the
 * GridLayoutManager from the current span count, adds an even spacing decoration and attaches the
 * adapter. updateOnlineDevices merges fresh device status into the held list through
 * PALiteDevice.updateDevicesStatus, then redraws the whole grid.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.palite.PALiteDevice;
import com.evvalia.tmapp.ui.adapter.vh.PALiteDeviceViewHolder;
import com.evvalia.utils.UITools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PALiteDeviceAdapter extends RecyclerView.Adapter<PALiteDeviceViewHolder> {
    private Context mContext = null;

    private ArrayList<PALiteDevice> mDevices = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private GridLayoutManager mLayoutManager = null;

    /**
     * Read when setRecyclerView builds the layout manager, so a value set earlier takes effect at
     * that point.
     */
    private int mSpanCount = 3;

    private ItemClickListener mItemClickListener = null;

    public PALiteDeviceAdapter(Context context) {
        mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new GridLayoutManager(mContext, mSpanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        // The same offset goes on all four sides. Two neighbouring cells therefore end up twice
        // the offset apart, and the grid's outer edge gets the offset once.
        DeviceItemDecoration itemDecoration = new DeviceItemDecoration(UITools.dp2px(mContext, 1f));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PALiteDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final PALiteDeviceViewHolder vh = PALiteDeviceViewHolder.createFromXml(mContext, parent);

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
    public void onBindViewHolder(@NonNull PALiteDeviceViewHolder holder, int position) {
        holder.setDevice(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mDevices != null ? mDevices.size() : 0;
    }

    public PALiteDevice getItem(int pos) {
        return mDevices.get(pos);
    }

    public void setDevices(ArrayList<PALiteDevice> devices) {
        mDevices = devices;
    }

    /**
     * Works before or after setRecyclerView: the field is read when the manager is built, and a
     * manager that already exists is updated directly.
     */
    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(spanCount);
        }
    }

    /**
     * Passes the held list and the incoming one to PALiteDevice.updateDevicesStatus.
     * notifyDataSetChanged then rebinds every row, since any entry may have changed.
     */
    public void updateOnlineDevices(ArrayList<PALiteDevice> devices) {
        PALiteDevice.updateDevicesStatus(mDevices, devices);
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Gives every item the same inset, whatever its position in the grid.
     */
    private static class DeviceItemDecoration extends RecyclerView.ItemDecoration {
        private int mOffset = 0;

        public DeviceItemDecoration(int offset) {
            mOffset = offset;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Left, top, right and bottom all get mOffset.
            outRect.set(mOffset, mOffset, mOffset, mOffset);
        }
    }

    public static interface ItemClickListener {
        public void onClickItem(int pos);
    }

}
