/*
 * Binds a PAProSession to a composite row made of a start switch, three status icons, listen and
 * talk areas, a name, a volume slider, an inputs strip, a playlist preview and a device grid.
 * createFromXml inflates the layout, fills every public field and routes clicks from the nested
 * playlist and device views to the row itself. setSession then pushes the session's state into
 * those views on each bind. It reads only from the session, so a recycled holder is fully
 * rewritten.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.data.papro.PAProSession;
import com.evvalia.tmapp.ui.activity.paproview.PAProDevicesView;
import com.evvalia.tmapp.ui.activity.paproview.PAProInputsView;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistSingleView;
import com.evvalia.tmapp.ui.view.RDSwitch;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;

public class PAProSessionViewHolder extends RecyclerView.ViewHolder {

    /**
     * All view fields are set only by createFromXml. talkLayout and talkImageView are looked up
     * there, but setSession does not touch them.
     */
    public RDSwitch startSwitch = null;
    public ImageView scheduleImageView = null;
    public ImageView sipTrunkImageView = null;
    public ImageView rtpImageView = null;
    public PAProInputsView inputsView = null;
    public ConstraintLayout listenLayout = null;
    public ImageView listenImageView = null;
    public ConstraintLayout talkLayout = null;
    public ImageView talkImageView = null;
    public TextView nameTextView = null;
    public RDVolumeSlider volumeSlider = null;
    public PAProPlaylistSingleView playlistView = null;
    public PAProDevicesView devicesView = null;

    public PAProSessionViewHolder(View itemView) {
        super(itemView);
    }

    public void setSession(PAProSession session) {
        // Any nonzero status, not just 1, counts as started and turns the switch on.
        this.startSwitch.setChecked(session.status != 0, false);
        if (session.status != 0) {
            this.listenLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the listen area's space, so the row layout does not
            // shift when the session starts or stops.
            this.listenLayout.setVisibility(View.INVISIBLE);
        }
        // Each icon is selected only when its sub-object exists and has a nonzero status, so a
        // null sub-object reads as off instead of throwing.
        this.scheduleImageView.setSelected(session.schedule != null && session.schedule.status != 0);
        this.sipTrunkImageView.setSelected(session.sipTrunk != null && session.sipTrunk.status != 0);
        this.rtpImageView.setSelected(session.rtp != null && session.rtp.status != 0);

        this.nameTextView.setText(session.name);
        this.volumeSlider.setVolume(session.volume, false);
        // An empty inputs list is passed on as null, so the inputs view gets a single form for "no
        // inputs".
        if (session.inputs != null && session.inputs.size() > 0) {
            this.inputsView.setInputs(session.inputs);
        } else {
            this.inputsView.setInputs(null);
        }
        // Only the first playlist is previewed, and it is shown as playing when the session is
        // started. With no playlists, a fresh empty PAProPlaylist is bound so the previous row's
        // playlist is not left on screen.
        if (session.playlists != null && session.playlists.size() > 0) {
            this.playlistView.setPlaylist(session.playlists.get(0), session.status != 0);
        } else {
            this.playlistView.setPlaylist(new PAProPlaylist(), false);
        }
        this.devicesView.setDevices(session.devices);
    }

    public static PAProSessionViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_papro_session, parent, false);
        PAProSessionViewHolder vh = new PAProSessionViewHolder(itemView);
        vh.startSwitch = itemView.findViewById(R.id.start_switch);
        vh.scheduleImageView = itemView.findViewById(R.id.schedule_imageview);
        vh.sipTrunkImageView = itemView.findViewById(R.id.siptrunk_imageview);
        vh.rtpImageView = itemView.findViewById(R.id.rtp_imageview);
        vh.listenLayout = itemView.findViewById(R.id.listen_layout);
        vh.listenImageView = itemView.findViewById(R.id.listen_imageview);
        vh.talkLayout = itemView.findViewById(R.id.talk_layout);
        vh.talkImageView = itemView.findViewById(R.id.talk_imageview);
        vh.nameTextView = itemView.findViewById(R.id.name_textview);
        vh.volumeSlider = itemView.findViewById(R.id.volume_slider);
        vh.inputsView = itemView.findViewById(R.id.inputs_view);
        vh.playlistView = itemView.findViewById(R.id.playlist_view);
        vh.devicesView = itemView.findViewById(R.id.devices_view);
        // Clicks on the nested playlist view, on its media items and on the device view are
        // forwarded with performClick to the row view, so they trigger whatever click listener is
        // set on itemView.
        vh.playlistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.itemView.performClick();
            }
        });
        vh.playlistView.setItemClickListener(new PAProPlaylistSingleView.ItemClickListener() {
            @Override
            public void onClickMedia(PAProPlaylist playlist, int position) {
                vh.itemView.performClick();
            }
        });
        // The device grid's span count is fixed at 2 once, at creation, not per bind.
        vh.devicesView.setSpanCount(2);
        vh.devicesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vh.itemView.performClick();
            }
        });
        return vh;
    }
}
