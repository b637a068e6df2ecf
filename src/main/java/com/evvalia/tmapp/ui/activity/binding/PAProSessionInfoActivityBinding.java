/*
 * Builds the PAPro session-detail screen. It inflates the layout and looks up the listen and talk
 * buttons, a start switch, three status icons, the name label, a volume slider, and the inputs,
 * playlists and devices views. It also finds the spectrum view and the loading overlay and stores
 * each in a public field. The tree is then set as the activity's content and the overlay hidden,
 * so the activity wires behaviour onto the fields afterwards and toggles loading with showLoading
 * and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.activity.paproview.PAProDevicesView;
import com.evvalia.tmapp.ui.activity.paproview.PAProInputsView;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistsView;
import com.evvalia.tmapp.ui.view.FFTView;
import com.evvalia.tmapp.ui.view.LoadingView;
import com.evvalia.tmapp.ui.view.RDSwitch;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;

public class PAProSessionInfoActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public ConstraintLayout listenLayout = null;
    public ImageView listenImageView = null;
    public ConstraintLayout talkLayout = null;
    public ImageView talkImageView = null;
    public PAProInputsView inputsView = null;
    public RDSwitch startSwitch = null;
    public ImageView scheduleImageView = null;
    public ImageView sipTrunkImageView = null;
    public ImageView rtpImageView = null;
    public TextView nameTextView = null;
    public RDVolumeSlider volumeSlider = null;
    public PAProPlaylistsView playlistsView = null;
    public PAProDevicesView devicesView = null;
    public FFTView fftView = null;
    public LoadingView loadingView = null;

    public PAProSessionInfoActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_papro_session_info, null);

        backLayout = findViewById(R.id.back_layout);
        listenLayout = findViewById(R.id.listen_layout);
        listenImageView = findViewById(R.id.listen_imageview);
        talkLayout = findViewById(R.id.talk_layout);
        talkImageView = findViewById(R.id.talk_imageview);
        startSwitch = findViewById(R.id.start_switch);

        // Three icons for schedule, SIP trunk and RTP; this class only locates them and never
        // changes their state.
        scheduleImageView = findViewById(R.id.schedule_imageview);
        sipTrunkImageView = findViewById(R.id.siptrunk_imageview);
        rtpImageView = findViewById(R.id.rtp_imageview);

        nameTextView = findViewById(R.id.name_textview);
        volumeSlider = findViewById(R.id.volume_slider);
        // inputsView is declared near the top but looked up here; each lookup is independent, so
        // the order has no effect.
        inputsView = findViewById(R.id.inputs_view);
        playlistsView = findViewById(R.id.playlists_view);
        devicesView = findViewById(R.id.devices_view);
        fftView = findViewById(R.id.fft_view);

        loadingView = findViewById(R.id.loading_view);
        activity.setContentView(root);
        // Hidden just after the tree becomes content, so the screen opens without the overlay.
        loadingView.setVisibility(View.GONE);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
