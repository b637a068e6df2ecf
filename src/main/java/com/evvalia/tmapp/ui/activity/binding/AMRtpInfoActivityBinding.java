/*
 * Inflates the RTP detail screen and binds its controls to public fields: hear and speak toggles,
 * text labels with matching value views, a status icon, name and address fields, an FFT view,
 * listen and talk toggles and a loading indicator. The constructor hides the indicator, sets the
 * layout as the activity's content and disables the two edit fields, so the screen opens read-only
 * with no indicator. After that the activity drives the fields directly and switches the indicator
 * through showLoading and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.FFTView;
import com.evvalia.tmapp.ui.view.LoadingView;

public class AMRtpInfoActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public ConstraintLayout hearLayout = null;
    public ImageView hearImageView = null;
    public ConstraintLayout speakLayout = null;
    public ImageView speakImageView = null;
    public TextView statusTextView = null;
    public TextView nameTextView = null;
    public TextView addressTextView = null;
    public TextView codecTextView = null;
    public TextView sourceTextView = null;
    public TextView currentTextView = null;

    public ConstraintLayout statusLayout = null;
    public ImageView statusImageView = null;
    public EditText nameEditText = null;
    public EditText addressEditText = null;
    public TextView codecValueTextView = null;
    public TextView sourceValueTextView = null;
    public FFTView fftView = null;

    public ConstraintLayout listenLayout = null;
    public ImageView listenImageView = null;
    public ConstraintLayout talkLayout = null;
    public ImageView talkImageView = null;
    public LoadingView loadingView = null;

    public AMRtpInfoActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_am_rtp_info, null);

        backLayout = findViewById(R.id.back_layout);
        hearLayout = findViewById(R.id.hear_layout);
        hearImageView = findViewById(R.id.hear_imageview);
        speakLayout = findViewById(R.id.speak_layout);
        speakImageView = findViewById(R.id.speak_imageview);

        statusTextView = findViewById(R.id.status_textview);
        nameTextView = findViewById(R.id.name_textview);
        addressTextView = findViewById(R.id.address_textview);
        codecTextView = findViewById(R.id.codec_textview);
        sourceTextView = findViewById(R.id.source_textview);
        currentTextView = findViewById(R.id.current_textview);

        statusLayout = findViewById(R.id.status_layout);
        statusImageView = findViewById(R.id.status_imageview);
        nameEditText = findViewById(R.id.name_edittext);
        addressEditText = findViewById(R.id.address_edittext);
        codecValueTextView = findViewById(R.id.codec_value_textview);
        sourceValueTextView = findViewById(R.id.source_value_textview);
        fftView = findViewById(R.id.fft_view);

        listenLayout = findViewById(R.id.listen_layout);
        listenImageView = findViewById(R.id.listen_imageview);
        talkLayout = findViewById(R.id.talk_layout);
        talkImageView = findViewById(R.id.talk_imageview);
        loadingView = findViewById(R.id.loading_view);

        // Set before setContentView, so the first frame never shows the indicator even if the
        // layout declares it visible.
        loadingView.setVisibility(View.GONE);

        activity.setContentView(root);

        // Both edit fields start disabled once the layout is attached; nothing in this class
        // enables them again, so the owning activity has to call setEnabled(true) on them before
        // name or address can be edited.
        nameEditText.setEnabled(false);
        addressEditText.setEnabled(false);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the indicator gives up its layout space while hidden.
     */
    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
