/*
 * Shows a vertical list of sessions, one card per session with 20 dp of space below each, and
 * turns the controls inside each card into calls on one listener that carry the card's adapter
 * position. setRecyclerView wires the layout, adapter and spacing, and setSessions supplies the
 * list. updateSession replaces a single session by id and redraws only its row.
 * updateOnlineDevices refreshes device status inside every session from one list of online devices
 * and redraws all rows.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.data.papro.PAProSession;
import com.evvalia.tmapp.ui.activity.paproview.PAProDevicesView;
import com.evvalia.tmapp.ui.adapter.vh.PAProSessionViewHolder;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;
import com.evvalia.utils.UITools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PAProSessionAdapter extends RecyclerView.Adapter<PAProSessionViewHolder> {

    private Context mContext;

    private ArrayList<PAProSession> mSessions = null;

    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;
    private ItemClickListener mItemClickListener = null;

    public PAProSessionAdapter(Context context) {
        this.mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<>(recyclerView);
        mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the bottom offset is set. Converted from 20 dp to pixels for the screen
                // density, it leaves a gap under every item, including the last one.
                outRect.set(0, 0, 0, UITools.dp2px(mContext, 20.0F));
            }
        });
    }

    @NonNull
    @Override
    public PAProSessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        PAProSessionViewHolder vh = PAProSessionViewHolder.createFromXml(mContext, parent);

        vh.startSwitch.setTouchEventEnable(false);
        // Start toggles, device taps, listen and talk taps, and volume changes each go to their
        // own listener method. Each is keyed by getLayoutPosition read at the time of the event,
        // so a recycled holder reports the row it currently shows.
        vh.startSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemStart(vh.getLayoutPosition());
                }
            }
        });

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItem(vh.getLayoutPosition());
                }
            }
        });

        // The device index from PAProDevicesView is passed on beside the row position, as desIndex
        // in the listener.
        vh.devicesView.setItemClickListener(new PAProDevicesView.ItemClickListener() {
            @Override
            public void onClickDevice(int index) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemDevice(vh.getLayoutPosition(), index);
                }
            }
        });

        vh.listenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemListen(vh.getLayoutPosition());
                }
            }
        });

        vh.talkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onClickItemTalk(vh.getLayoutPosition());
                }
            }
        });

        // Volume changes are forwarded without filtering, so the listener gets each value the
        // slider reports.
        vh.volumeSlider.setOnVolumeChangedListener(new RDVolumeSlider.OnVolumeChangedListener() {
            @Override
            public void onVolumeChanged(RDVolumeSlider slider, int volume) {
                if (mItemClickListener != null) {
                    mItemClickListener.onVolumeChanged(vh.getLayoutPosition(), volume);
                }
            }
        });

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull PAProSessionViewHolder holder, int position) {
        holder.setSession(getSession(position));
    }

    @Override
    public int getItemCount() {
        return (mSessions != null) ? mSessions.size() : 0;
    }

    public PAProSession getSession(int position) {
        return mSessions.get(position);
    }

    public void setSessions(ArrayList<PAProSession> sessions) {
        mSessions = sessions;
    }

    /**
     * Matches by id, not by object, and stops at the first match. For sessions with ids 4, 7 and 9
     * and an incoming id 7, position 1 is replaced and only that row is redrawn. An id not in the
     * list changes nothing and notifies nothing.
     */
    public void updateSession(PAProSession session) {
        int position = -1;
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            if (mSessions.get(i).id == session.id) {
                position = i;
                mSessions.set(i, session);
                break;
            }
        }
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Returns early when there are no sessions, which also covers a null list. Otherwise each
     * session's device list is passed with the online list to PAProDevice.updateDevicesStatus, and
     * all rows are redrawn, since any of them may have changed.
     */
    public void updateOnlineDevices(ArrayList<PAProDevice> onlineDevices) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            PAProDevice.updateDevicesStatus(mSessions.get(i).devices, onlineDevices);
        }

        notifyDataSetChanged();
    }

    /**
     * Owner callbacks. Every method gets the row position first, which getSession turns back into
     * the session.
     */
    public interface ItemClickListener {
        void onClickItem(int position);

        void onClickItemStart(int position);

        void onClickItemDevice(int position, int desIndex);

        void onClickItemListen(int position);

        void onClickItemTalk(int position);

        void onVolumeChanged(int position, int volume);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }
}
