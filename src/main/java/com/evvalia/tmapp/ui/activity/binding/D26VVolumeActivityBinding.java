/*
 * Inflates the volume screen, binds speaker and microphone labels with their RDVolumeSlider
 * controls, the back area and a loading indicator, then sets the layout as content. relayout evens
 * out the two label widths.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;

public class D26VVolumeActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public TextView speakerTextView = null;
    public TextView microphoneTextView = null;
    public RDVolumeSlider speakerVolumeSlider = null;
    public RDVolumeSlider microphoneVolumeSlider = null;
    public LoadingView loadingView = null;

    public D26VVolumeActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_d26v_volume, null);

        backLayout = findViewById(R.id.back_layout);
        loadingView = findViewById(R.id.loading_view);
        speakerTextView = findViewById(R.id.speaker_volume_textview);
        microphoneTextView = findViewById(R.id.microphone_volume_textview);
        speakerVolumeSlider = findViewById(R.id.speaker_volume_slider);
        microphoneVolumeSlider = findViewById(R.id.microphone_volume_slider);
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Takes the wider of the two measured label widths and applies it to both, e.g. 120 px and 90
     * px give 120 px for each. getWidth returns 0 until layout has run, so calling this earlier
     * sets both widths to 0.
     */
    public void relayout() {
        int maxWidth = Math.max(speakerTextView.getWidth(), microphoneTextView.getWidth());
        speakerTextView.setWidth(maxWidth);
        microphoneTextView.setWidth(maxWidth);
    }
}
