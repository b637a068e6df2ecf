/*
 * Shows a list of devices as a two-column grid with a full-width header row before each group of
 * devices that share a type. setDeviceList sorts the devices by type and turns them into a flat
 * node list, mixing title nodes and device nodes. The grid layout, the view types and the binding
 * all read that node list. setRecyclerView installs the layout manager and attaches the adapter.
 * Taps on device cells go to an ItemClickListener as adapter positions.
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
import com.evvalia.tmapp.ui.adapter.vh.TMDeviceTitleViewHolder;
import com.evvalia.tmapp.ui.adapter.vh.TMSearchDeviceViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class TMSearchDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * A node's view type comes only from whether its device is set: a node with no device is a
     * title.
     */
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_DEVICE = 1;

    private Context mContext;

    /**
     * This is the same list object passed to setDeviceList, not a copy, so sorting and clear()
     * change the caller's list too.
     */
    private ArrayList<TMDevice> mDevices = null;
    private ArrayList<TMDeviceNode> mNodes = null;

    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private GridLayoutManager mLayoutManager = null;

    private ItemClickListener mItemClickListener = null;


    public TMSearchDeviceAdapter(Context context) {
        mContext = context;
    }


    /**
     * Must be called once before anything is shown: it creates the 2-span grid, installs it and
     * attaches this adapter to the view.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        mLayoutManager = new GridLayoutManager(mContext, 2);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                // A title takes both spans, so each type group starts on a new row. Devices take
                // one span each, giving two per row.
                if (type == TYPE_TITLE) {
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
        if (viewType == TYPE_DEVICE) {
            final TMSearchDeviceViewHolder vh = TMSearchDeviceViewHolder.createFromXml(mContext, parent);

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // The position is read when the tap happens, so it reflects the current
                        // layout even after items have shifted. It counts title rows, so resolve
                        // it with getItem.
                        mItemClickListener.onClickItem(vh.getLayoutPosition());
                    }
                }
            });

            return vh;
        } else if (viewType == TYPE_TITLE) {
            return TMDeviceTitleViewHolder.createFromXml(mContext, parent);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TMDeviceTitleViewHolder) {
            TMDeviceTitleViewHolder titleViewHolder = (TMDeviceTitleViewHolder)holder;
            titleViewHolder.setText(getItem(position).title);
        } else if (holder instanceof TMSearchDeviceViewHolder) {
            TMSearchDeviceViewHolder deviceViewHolder = (TMSearchDeviceViewHolder)holder;
            deviceViewHolder.setDevice(getItem(position).device);
        }
    }


    @Override
    public int getItemViewType(int position) {
        // Only called for positions below getItemCount, which is 0 while mNodes is null, so mNodes
        // is set whenever this runs.
        if (mNodes.get(position).device != null)
            return TYPE_DEVICE;
        return TYPE_TITLE;
    }

    @Override
    public int getItemCount() {
        if (mNodes != null)
            return mNodes.size();
        return 0;
    }


    /**
     * Stores the list reference only and does not notify the view; callers must call a notify
     * method themselves.
     */
    public void setNodes(ArrayList<TMDeviceNode> nodes) {
        mNodes = nodes;
    }



    public void setDeviceList(ArrayList<TMDevice> devices) {
        // Sorts the given list in place by type. If either device or either type is null, the pair
        // compares as equal.
        Collections.sort(devices, new Comparator<TMDevice>() {
            @Override
            public int compare(TMDevice tmDevice, TMDevice t1) {
                if (tmDevice == null || tmDevice.type == null || t1 == null || t1.type == null)
                    return 0;
                return tmDevice.type.compareTo(t1.type);
            }
        });


        mDevices = devices;


        ArrayList<TMDeviceNode> nodes = new ArrayList<>();

        TMDevice prev = null;
        for (TMDevice device : devices) {
            // A header node is added whenever the type differs from the previous device's.
            // Example: types [B, A, A] sort to [A, A, B] and give nodes [title A, A, A, title B,
            // B]. Objects.equals lets consecutive null types share one header.
            if (prev == null || !Objects.equals(prev.type, device.type)) {
                TMDeviceNode node = new TMDeviceNode();
                node.title = device.type;
                nodes.add(node);
            }

            nodes.add(new TMDeviceNode(device));

            prev = device;
        }

        setNodes(nodes);
    }

    public TMDeviceNode getItem(int position) {
        return mNodes.get(position);
    }


    /**
     * Empties both lists in place and does not notify the view.
     */
    public void clear() {
        if (mNodes != null)
            mNodes.clear();
        if (mDevices != null)
            mDevices.clear();
    }


    public boolean containsDevice(TMDevice equalDevice) {
        if (mDevices == null || mDevices.size() == 0 || equalDevice == null)
            return false;

        for (int i = 0; i < mDevices.size(); i ++) {
            TMDevice device = mDevices.get(i);

            // Entries missing a type, sdk or uid are never treated as matches.
            if (device == null || device.type == null || device.sdk == null || device.uid == null)
                continue;

            // A match needs the same type and the same uid, ignoring case. A null type or uid on
            // the argument never matches.
            if (   device.type.equalsIgnoreCase(equalDevice.type)
                && device.uid.equalsIgnoreCase(equalDevice.uid)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Appends the device, then re-sorts and regroups the whole list and refreshes the whole view,
     * so the new device lands inside its type group.
     */
    public void insertDevice(TMDevice device) {
        if (mDevices == null) {
            mDevices = new ArrayList<>();
        }

        mDevices.add(device);

        setDeviceList(mDevices);

        notifyDataSetChanged();
    }



    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface ItemClickListener {
        public void onClickItem(int position);
    }

}
