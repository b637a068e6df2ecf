/*
 * Builds the group-detail screen by inflating its layout and collecting controls into public
 * fields. These cover the hear and speak buttons, the status, name, conference, source and devices
 * rows, three source panels (an audio name, a stream URL and a playlist view), the device list and
 * the spectrum view. After lookup the tree becomes the activity's content, the loading overlay
 * starts hidden and the three text inputs start disabled, so the screen opens read-only. Anything
 * that should accept input has to be enabled again by the caller through the public fields. Work
 * is bracketed with showLoading and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.activity.paliteview.PALiteDevicesView;
import com.evvalia.tmapp.ui.activity.paliteview.PALitePlaylistView;
import com.evvalia.tmapp.ui.view.FFTView;
import com.evvalia.tmapp.ui.view.LoadingView;

public class PALiteGroupInfoActivityBinding extends ViewBinding {

    public ConstraintLayout backLayout = null;
    public ConstraintLayout hearLayout = null;
    public ImageView hearImageView = null;
    public ConstraintLayout speakLayout = null;
    public ImageView speakImageView = null;
    public TextView statusTextView = null;
    public TextView nameTextView = null;
    public TextView conferenceTextView = null;
    public TextView sourceTextView = null;
    public TextView deviceTextView = null;

    public ConstraintLayout statusLayout = null;
    public ImageView statusImageView = null;
    public EditText nameEditText = null;
    public EditText conferenceEditText = null;

    /**
     * Source section: an icon and row, plus three separate panels for an audio name, a stream URL
     * input and a playlist view.
     */
    public ImageView sourceImageView = null;
    public ConstraintLayout sourceLayout = null;
    public ConstraintLayout sourceAudioLayout = null;
    public ConstraintLayout sourceStreamLayout = null;
    public ConstraintLayout sourcePlaylistLayout = null;
    public TextView sourceAudioNameTextView = null;
    public EditText sourceStreamUrlEditText = null;
    public PALitePlaylistView sourcePlaylistView = null;

    public PALiteDevicesView devicesView = null;
    public FFTView fftView = null;
    public LoadingView loadingView = null;

    public PALiteGroupInfoActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_palite_group_info, null);

        backLayout = findViewById(R.id.back_layout);
        hearLayout = findViewById(R.id.hear_layout);
        hearImageView = findViewById(R.id.hear_imageview);
        speakLayout = findViewById(R.id.speak_layout);
        speakImageView = findViewById(R.id.speak_imageview);
        statusTextView = findViewById(R.id.status_textview);
        nameTextView = findViewById(R.id.name_textview);
        conferenceTextView = findViewById(R.id.conference_textview);
        sourceTextView = findViewById(R.id.source_textview);
        // The field is named deviceTextView, but the id it is read from is devices_textview.
        deviceTextView = findViewById(R.id.devices_textview);

        statusLayout = findViewById(R.id.status_layout);
        statusImageView = findViewById(R.id.status_imageview);
        nameEditText = findViewById(R.id.name_edittext);
        conferenceEditText = findViewById(R.id.conference_edittext);

        // sourceImageView is declared before sourceLayout but looked up after it; each lookup
        // searches the same inflated tree on its own, so the order has no effect.
        sourceLayout = findViewById(R.id.source_layout);
        sourceImageView = findViewById(R.id.source_imageview);
        sourceAudioLayout = findViewById(R.id.source_audio_layout);
        sourceStreamLayout = findViewById(R.id.source_stream_layout);
        sourcePlaylistLayout = findViewById(R.id.source_playlist_layout);
        sourceAudioNameTextView = findViewById(R.id.source_audio_name_textview);
        sourceStreamUrlEditText = findViewById(R.id.source_stream_url_edittext);
        sourcePlaylistView = findViewById(R.id.source_playlist_view);

        devicesView = findViewById(R.id.devices_view);
        fftView = findViewById(R.id.fft_view);

        loadingView = findViewById(R.id.loading_view);
        // Hidden before the tree is attached, so the overlay does not appear when the screen first
        // shows.
        loadingView.setVisibility(View.GONE);
        activity.setContentView(root);

        // Done after setContentView; disabled EditTexts ignore touch and typing until a caller
        // calls setEnabled(true).
        nameEditText.setEnabled(false);
        conferenceEditText.setEnabled(false);
        sourceStreamUrlEditText.setEnabled(false);
    }

    /**
     * Acts on the same view as the public loadingView field, so callers may also change it
     * directly.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
