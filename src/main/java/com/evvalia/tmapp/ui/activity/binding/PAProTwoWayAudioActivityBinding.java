/*
 * Inflates the PAPro two-way audio layout and looks up the header (back control, title, duration).
 * For both the microphone and the speaker it also finds a waveform view, a button layout with its
 * icon and a progress view. It collects the terminate button too, then makes the tree the
 * activity's content. The activity drives the waveform and progress views through these fields and
 * toggles the overlay with showLoading and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.AudioWaveFormView;
import com.evvalia.tmapp.ui.view.LoadingView;
import com.evvalia.tmapp.ui.view.RDAudioProgressView;

public class PAProTwoWayAudioActivityBinding extends ViewBinding {
    public ConstraintLayout firstLayout = null;
    public ConstraintLayout backLayout = null;
    public TextView titleTextView = null;
    public TextView durationTextView = null;
    public AudioWaveFormView microphoneWaveFormView = null;
    public AudioWaveFormView speakerWaveFormView = null;

    public ConstraintLayout microphoneLayout = null;
    public ConstraintLayout speakerLayout = null;
    public ConstraintLayout terminateLayout = null;

    public ImageView microphoneImageView = null;
    public ImageView speakerImageView = null;
    public ImageView terminateImageView = null;

    public RDAudioProgressView microphoneProgressView = null;
    public RDAudioProgressView speakerProgressView = null;

    public LoadingView loadingView = null;

    public PAProTwoWayAudioActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_papro_two_way_audio, null);

        firstLayout = findViewById(R.id.first_layout);
        backLayout = findViewById(R.id.back_layout);
        titleTextView = findViewById(R.id.title_textview);
        durationTextView = findViewById(R.id.duration_textview);

        // Field names say microphone and speaker while the ids say capture and render; microphone
        // always maps to capture and speaker to render.
        microphoneWaveFormView = findViewById(R.id.capture_waveform_view);
        speakerWaveFormView = findViewById(R.id.render_waveform_view);

        microphoneLayout = findViewById(R.id.capture_layout);
        speakerLayout = findViewById(R.id.render_layout);
        terminateLayout = findViewById(R.id.terminate_layout);

        microphoneImageView = findViewById(R.id.capture_imageview);
        speakerImageView = findViewById(R.id.render_imageview);
        terminateImageView = findViewById(R.id.terminate_imageview);

        microphoneProgressView = findViewById(R.id.capture_progress_view);
        speakerProgressView = findViewById(R.id.render_progress_view);

        loadingView = findViewById(R.id.loading_view);
        // The overlay keeps the layout's starting visibility; nothing here hides it.
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden overlay still keeps its space and the surrounding
     * constraints do not shift; the other bindings use GONE.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.INVISIBLE);
    }

}
