/*
 * PAPro counterpart of the device list. It inflates view_papro_devices, connects an RDRecyclerView
 * to a PAProDeviceAdapter and relays item taps by position to an outside ItemClickListener. Clicks
 * on the list itself are passed to this container's own click listener. setDevices rebinds all
 * rows, and updateOnlineDevices refreshes online state.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.ui.adapter.PAProDeviceAdapter;
import com.evvalia.tmapp.ui.view.RDRecyclerView;

import java.util.ArrayList;

public class PAProDevicesView extends FrameLayout {

    private RDRecyclerView mRecyclerView = null;
    private PAProDeviceAdapter mAdapter = null;

    /**
     * Optional; while null, adapter item taps go nowhere.
     */
    private ItemClickListener mItemClickListener = null;


    public PAProDevicesView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PAProDevicesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProDevicesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProDevicesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_papro_devices, this, false);
        addView(view);

        mRecyclerView = view.findViewById(R.id.recyclerview);

        mAdapter = new PAProDeviceAdapter(context);
        mAdapter.setRecyclerView(mRecyclerView);
        // Adapter positions are forwarded as onClickDevice without translation.
        mAdapter.setItemClickListener(new PAProDeviceAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int pos) {
                if(mItemClickListener != null) {
                    mItemClickListener.onClickDevice(pos);
                }
            }
        });

        mRecyclerView.setSupportClick(true);
        // Relays list clicks to PAProDevicesView's own performClick, so a listener on the
        // container also sees them.
        mRecyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PAProDevicesView.this.performClick();
            }
        });
    }

    /**
     * Full replacement: the adapter gets the new list, then every visible row rebinds.
     */
    public void setDevices(ArrayList<PAProDevice> devices) {
        mAdapter.setDevices(devices);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only forwarded to the adapter; no refresh is triggered here.
     */
    public void setSpanCount(int spanCount) {
        mAdapter.setSpanCount(spanCount);
    }

    /**
     * Online updates go straight to the adapter, with no notifyDataSetChanged in this method.
     */
    public void updateOnlineDevices(ArrayList<PAProDevice> onlines) {
        mAdapter.updateOnlineDevices(onlines);
    }


    public interface ItemClickListener {
        void onClickDevice(int pos);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
