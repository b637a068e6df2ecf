/*
 * Shows devices in a two-column grid, grouped under full-width title rows, and keeps each device
 * row's status in step with a background TMDeviceOnlineThread. The constructor starts that thread
 * and registers the adapter as its listener, and resume, pause and release pass the host's
 * lifecycle on to it. setDeviceList sorts raw TMDevice records by type and inserts a title node
 * before each new type, then setDevices hands the node list to both the thread and the adapter.
 * Status results arrive through onGetDeviceStatus, are moved to the UI thread and update the
 * matching row.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.TMDeviceNode;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.BaseActivity;
import com.evvalia.tmapp.ui.adapter.loader.TMDeviceOnlineThread;
import com.evvalia.tmapp.ui.adapter.vh.TMDeviceTitleViewHolder;
import com.evvalia.tmapp.ui.adapter.vh.TMDeviceViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class TMDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        TMDeviceOnlineThread.OnlineThreadListener {

    /**
     * A node with a non-null title is a title row, and any other node is a device row; see
     * getItemViewType.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_DEVICE = 1;

    private Context mContext;
    /**
     * Set only when the context is a BaseActivity. Without it, runOnUiThread does nothing and
     * status results from the thread are not applied.
     */
    private BaseActivity mActivity = null;

    private GridLayoutManager mLayoutManager = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private TMDeviceOnlineThread mOnlineThread = null;

    private ArrayList<TMDeviceNode> mDevices = null;

    private ItemClickListener mItemClickListener = null;

    public TMDeviceAdapter(Context context) {
        this.mContext = context;
        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
        }
        // The thread starts as soon as the adapter exists, before any devices are set, and the
        // only stop call here is in release.
        mOnlineThread = new TMDeviceOnlineThread();
        mOnlineThread.setListener(this);
        mOnlineThread.start();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new GridLayoutManager(mContext, 2);
        // Title rows take both columns and device rows one. With nodes [title A, a1, a2, a3, title
        // B, b1], the grid shows A alone, then a1 and a2, then a3 beside an empty cell, then B
        // alone, then b1.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getItemViewType(position) == TYPE_TITLE) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            return createTitleHolder(parent);
        } else if (viewType == TYPE_DEVICE) {
            return createDeviceHolder(parent);
        }
        return null;
    }

    private TMDeviceTitleViewHolder createTitleHolder(ViewGroup vg) {
        return TMDeviceTitleViewHolder.createFromXml(mContext, vg);
    }

    private TMDeviceViewHolder createDeviceHolder(ViewGroup vg) {
        TMDeviceViewHolder vh = TMDeviceViewHolder.createFromXml(mContext, vg);

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });

        vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mItemClickListener != null) {
                    return mItemClickListener.onLongClickItem(vh.getLayoutPosition());
                }
                return false;
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class, fixed by the view type when the holder was created, decides how the
        // node is bound. Title rows show only the title text, and device rows get the whole node.
        if (holder instanceof TMDeviceTitleViewHolder) {
            TMDeviceTitleViewHolder titleViewHolder = (TMDeviceTitleViewHolder) holder;
            TMDeviceNode device = getItem(position);
            titleViewHolder.setText(device.title);
        } else if (holder instanceof TMDeviceViewHolder) {
            TMDeviceViewHolder deviceViewHolder = (TMDeviceViewHolder) holder;
            TMDeviceNode device = getItem(position);
            deviceViewHolder.setDevice(device);
        }
    }

    /**
     * The thread is given the new list before the adapter switches to it, then is passed the same
     * list through updateDeviceNodes. Setting mDevices does not notify, so rows redraw at the next
     * notify.
     */
    public void setDevices(ArrayList<TMDeviceNode> devices) {
        // check device tm status
        mOnlineThread.updateDeviceNodeStatus(devices);
        mDevices = devices;
        mOnlineThread.updateDeviceNodes(mDevices);
    }

    /**
     * Sorts the caller's list in place, then builds nodes in one pass, adding a title node
     * whenever the type differs from the previous device's. For example, types B, A, B sort to A,
     * B, B and yield title A, the A device, title B, then both B devices.
     */
    public void setDeviceList(ArrayList<TMDevice> devices) {
        // sort list
        Collections.sort(devices, new Comparator<TMDevice>() {
            @Override
            public int compare(TMDevice o1, TMDevice o2) {
                // Devices without a type come first, so each type stays one group.
                if (o1 == null || o1.type == null || o2 == null || o2.type == null) {
                    return Boolean.compare(o1 != null && o1.type != null, o2 != null && o2.type != null);
                }
                return o1.type.compareTo(o2.type);
            }
        });

        // add titles
        TMDevice first = null;
        ArrayList<TMDeviceNode> nodes = new ArrayList<TMDeviceNode>();
        for (TMDevice device : devices) {
            if (first == null || !Objects.equals(first.type, device.type)) {
                TMDeviceNode node = new TMDeviceNode();
                node.title = device.type;
                nodes.add(node);
            }
            nodes.add(new TMDeviceNode(device));
            first = device;
        }

        setDevices(nodes);
    }

    @Override
    public int getItemCount() {
        return (mDevices != null) ? mDevices.size() : 0;
    }

    public TMDeviceNode getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).title != null) ? TYPE_TITLE : TYPE_DEVICE;
    }

    /**
     * Flips the checked flag on the stored node itself and redraws only that row.
     */
    public void reverseItemChecked(int position) {
        TMDeviceNode device = getItem(position);
        device.checked = !device.checked;
        notifyItemChanged(position);
    }

    public void resume() {
        if (mOnlineThread != null) {
            mOnlineThread.resume();
        }
    }

    public void pause() {
        if (mOnlineThread != null) {
            mOnlineThread.pause();
        }
    }

    public void release() {
        if (mOnlineThread != null) {
            mOnlineThread.stop();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        }
    }

    /**
     * Finds the row by identity, not equality, so only the exact node object the thread reported
     * is updated. A node no longer in mDevices, for example after setDevices replaced the list, is
     * ignored.
     */
    private void updateDeviceStatus(TMDeviceNode node, int status) {
        int count = mDevices.size();
        for (int i = 0; i < count; i++) {
            if (mDevices.get(i) == node) {
                mDevices.get(i).status = status;
                notifyItemChanged(i);
                break;
            }
        }
    }

    public interface ItemClickListener {
        void onClickItem(int position);

        boolean onLongClickItem(int position);
    }

    public void setItemClickListen(ItemClickListener itemClickListen) {
        mItemClickListener = itemClickListen;
    }

    @Override
    public void onGetDeviceStatus(TMDeviceNode node, int status) {
        // Adapter data and notify calls belong on the UI thread, so the update is posted through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateDeviceStatus(node, status);
            }
        });
    }
}
