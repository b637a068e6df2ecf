/*
 * Wraps a device list. It inflates view_palite_devices, binds its RDRecyclerView to a
 * PALiteDeviceAdapter and relays item taps by position to an outside ItemClickListener. Taps on
 * the list itself become a click on this container, so an OnClickListener set on PALiteDevicesView
 * also fires. Data comes in through setDevices for a full rebind and updateOnlineDevices for
 * online status.
 */
package com.evvalia.tmapp.ui.activity.paliteview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.palite.PALiteDevice;
import com.evvalia.tmapp.ui.adapter.PALiteDeviceAdapter;
import com.evvalia.tmapp.ui.view.RDRecyclerView;

import java.util.ArrayList;

public class PALiteDevicesView extends FrameLayout {

    private RDRecyclerView mRecyclerView = null;
    private PALiteDeviceAdapter mAdapter = null;

    /**
     * Null until setItemClickListener is called; taps that arrive earlier are dropped by the null
     * check below.
     */
    private ItemClickListener mItemClickListener = null;


    public PALiteDevicesView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PALiteDevicesView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PALiteDevicesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PALiteDevicesView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_palite_devices, this, false);
        addView(view);

        mRecyclerView = view.findViewById(R.id.recyclerview);

        mAdapter = new PALiteDeviceAdapter(context);
        mAdapter.setRecyclerView(mRecyclerView);
        // The adapter reports only a position, and it is forwarded unchanged.
        mAdapter.setItemClickListener(new PALiteDeviceAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int pos) {
                if(mItemClickListener != null) {
                    mItemClickListener.onClickDevice(pos);
                }
            }
        });

        mRecyclerView.setSupportClick(true);
        // performClick runs whatever OnClickListener is set on this container, so list taps reach
        // the outer view's listener.
        mRecyclerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PALiteDevicesView.this.performClick();
            }
        });
    }

    /**
     * Replaces the data, then notifyDataSetChanged forces every row to rebind; like any adapter
     * notification, call it on the UI thread.
     */
    public void setDevices(ArrayList<PALiteDevice> devices) {
        mAdapter.setDevices(devices);
        mAdapter.notifyDataSetChanged();
    }

    public void setSpanCount(int spanCount) {
        mAdapter.setSpanCount(spanCount);
    }

    /**
     * Passes the online subset to the adapter; unlike setDevices, no notify call is made here.
     */
    public void updateOnlineDevices(ArrayList<PALiteDevice> onlines) {
        mAdapter.updateOnlineDevices(onlines);
    }


    public interface ItemClickListener {
        void onClickDevice(int pos);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }
}
