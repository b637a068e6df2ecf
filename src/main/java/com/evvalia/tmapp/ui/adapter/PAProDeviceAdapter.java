/*
 * Shows PAProDevice entries in a grid and reports taps by position to one ItemClickListener. The
 * grid has two columns unless setSpanCount changes it. setRecyclerView creates the
 * GridLayoutManager from the current span count, adds an even spacing decoration and attaches the
 * adapter. updateOnlineDevices merges fresh status into the held list through
 * PAProDevice.updateDevicesStatus, then refreshes every row in place.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.ui.adapter.vh.PAProDeviceViewHolder;
import com.evvalia.utils.UITools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PAProDeviceAdapter extends RecyclerView.Adapter<PAProDeviceViewHolder> {
    private Context mContext = null;
    /**
     * Read when setRecyclerView creates the layout manager; setSpanCount also pushes it to an
     * existing manager.
     */
    private int mSpanCount = 2;

    private ArrayList<PAProDevice> mDevices = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private GridLayoutManager mLayoutManager = null;

    private ItemClickListener mItemClickListener = null;

    public PAProDeviceAdapter(Context context) {
        mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new GridLayoutManager(mContext, mSpanCount);
        recyclerView.setLayoutManager(mLayoutManager);
        // The same offset is applied on all four sides, so two adjacent cells sit twice the offset
        // apart and outer cells sit the offset from the edge.
        DeviceItemDecoration itemDecoration = new DeviceItemDecoration(UITools.dp2px(mContext, 1f));
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PAProDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final PAProDeviceViewHolder vh = PAProDeviceViewHolder.createFromXml(mContext, parent);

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
    public void onBindViewHolder(@NonNull PAProDeviceViewHolder holder, int position) {
        holder.setDevice(getDevice(position));
    }

    public void setDevices(ArrayList<PAProDevice> devices) {
        mDevices = devices;
    }

    public void updateOnlineDevices(ArrayList<PAProDevice> devices) {
        // The count is taken before the merge and used as the refreshed range. With 6 devices,
        // positions 0 to 5 are rebound.
        int itemCount = getItemCount();

        PAProDevice.updateDevicesStatus(mDevices, devices);
        // Skipped when there are no items. Signals content changes only, so rows rebind in place
        // without any insert or remove.
        if (itemCount > 0)
            notifyItemRangeChanged(0, itemCount);
    }

    @Override
    public int getItemCount() {
        return mDevices != null ? mDevices.size() : 0;
    }

    public PAProDevice getDevice(int pos) {
        return mDevices.get(pos);
    }

    /**
     * Works before or after setRecyclerView: the field feeds a manager built later, and an
     * existing manager is updated directly.
     */
    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(spanCount);
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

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
