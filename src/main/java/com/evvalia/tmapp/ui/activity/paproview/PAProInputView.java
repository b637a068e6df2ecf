/*
 * Shows the icon for one PAPro input. init inflates view_papro_input and keeps its ImageView, and
 * setInput picks the drawable that matches the input's type.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProInput;

public class PAProInputView extends FrameLayout {


    /**
     * Filled in by init; setInput writes the drawable here.
     */
    public ImageView typeImageView = null;


    public PAProInputView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PAProInputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_papro_input, this, false);
        addView(view);

        typeImageView = view.findViewById(R.id.type_imageview);
    }

    /**
     * Maps input.type to an icon through the if-else chain, so if two TYPE constants shared a
     * value, the first match would win. For example, TYPE_RTP shows multicast_black and TYPE_TTS
     * shows text_black. A type that matches none of the seven branches leaves the previous
     * drawable in place, which matters when the view is reused. The input must not be null, or
     * reading type throws NullPointerException. ActivityCompat.getDrawable is the static method
     * inherited from ContextCompat, which loads the drawable on every API level.
     */
    public void setInput(PAProInput input) {

        if(input.type == PAProInput.TYPE_HTTP) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.http_black));
        } else if(input.type == PAProInput.TYPE_RTP) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.multicast_black));
        } else if(input.type == PAProInput.TYPE_FILE) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.music_black));
        } else if(input.type == PAProInput.TYPE_STREAM) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.stream_black));
        } else if(input.type == PAProInput.TYPE_TTS) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.text_black));
        } else if(input.type == PAProInput.TYPE_MICROPHONE) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.microphone_black));
        } else if(input.type == PAProInput.TYPE_SPEAKER) {
            typeImageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.speaker_black));
        }

    }
}
