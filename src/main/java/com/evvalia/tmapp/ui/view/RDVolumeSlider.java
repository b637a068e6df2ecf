/*
 * Composite volume control that inflates a horizontal layout holding a level icon, a seek bar and
 * a numeric label, and keeps all three in step with one 0–100 volume. Dragging the bar previews
 * the icon and label live but commits the value only when the touch ends. Tapping the icon
 * switches between mute and the volume held before the last change. Only those user actions notify
 * the registered listener; the public setVolume(int) updates the views without notifying.
 */
package com.evvalia.tmapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.evvalia.tmapp.R;

public class RDVolumeSlider extends FrameLayout {
    /**
     * Receives the committed volume, 0 to 100, after a drag ends or the icon is tapped.
     */
    public interface OnVolumeChangedListener {
        void onVolumeChanged(RDVolumeSlider slider, int value);
    }

    private ConstraintLayout mVolumeImageViewLayout = null;
    private ImageView mVolumeImageView = null;
    private AppCompatSeekBar mVolumeSeekBar = null;
    private TextView mVolumeTextView = null;

    /**
     * True between the start and end of a touch drag on the seek bar.
     */
    private boolean mVolumeSeekBarPressed = false;
    private int mVolume = 0;
    /**
     * Volume before the most recent setVolume call; the icon tap restores it when unmuting.
     */
    private int mPreVolume = 0;

    private OnVolumeChangedListener mOnVolumeChangedListener = null;

    public RDVolumeSlider(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RDVolumeSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RDVolumeSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public RDVolumeSlider(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Shared by every constructor: inflates without attaching, so the returned view is the
     * inflated root itself, then adds it as a child and wires the listeners.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_volume_slider_horizontal, this, false);
        addView(view);

        mVolumeImageViewLayout = view.findViewById(R.id.imageview_layout);
        mVolumeImageView = view.findViewById(R.id.volume_imageview);
        mVolumeSeekBar = view.findViewById(R.id.volume_seekbar);
        mVolumeTextView = view.findViewById(R.id.volume_textview);

        mVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates only the icon and label during a drag; mVolume and the listener wait for
                // onStopTrackingTouch.
                setVolumeImageView(progress);
                setVolumeTextView(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mVolumeSeekBarPressed = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mVolumeSeekBarPressed = false;
                int progress = seekBar.getProgress();
                // Commits the final thumb position and notifies the listener as a user change.
                setVolume(progress, true);
            }
        });

        // Tapping the icon toggles mute and restores the previous volume
        mVolumeImageViewLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked case: at 60, a tap calls setVolume(0), leaving mPreVolume at 60, and the
                // next tap restores 60. If the saved value is also 0, 100 is used, so unmuting
                // never stays silent.
                if (mVolume == 0) {
                    if (mPreVolume == 0) {
                        mPreVolume = 100;
                    }
                    setVolume(mPreVolume, true);
                } else {
                    setVolume(0, true);
                }
            }
        });

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards clicks on the inflated child to this view's own click handling, so a
                // listener set on the slider itself still fires.
                performClick();
            }
        });

        // Starts at full volume without notifying; because setVolume copies mVolume into
        // mPreVolume first, both are 100 afterwards.
        mVolume = 100;
        setVolume(mVolume);
    }

    public void setVolume(int volume) {
        setVolume(volume, false);
    }

    /**
     * Clamps to 0–100 (150 becomes 100, -5 becomes 0), shifts the old value into mPreVolume, then
     * refreshes icon, bar and label; the listener fires only when isClickEvent is true.
     */
    public void setVolume(int volume, boolean isClickEvent) {
        if (volume < 0) {
            volume = 0;
        }

        if (volume > 100) {
            volume = 100;
        }

        mPreVolume = mVolume;
        mVolume = volume;

        setVolumeImageView(mVolume);
        setVolumeSeekBar(mVolume);
        setVolumeTextView(mVolume);

        if (isClickEvent && mOnVolumeChangedListener != null) {
            mOnVolumeChangedListener.onVolumeChanged(this, getVolume());
        }
    }

    public int getVolume() {
        return mVolume;
    }

    private void setVolumeImageView(int volume) {
        // Icon bands: 0 is mute, 1 to 49 is low, and 50 and above is high.
        if (volume <= 0) {
            mVolumeImageView.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.volume_mute));
        } else if (volume < 50) {
            mVolumeImageView.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.volume_low));
        } else {
            mVolumeImageView.setBackground(ActivityCompat.getDrawable(getContext(), R.drawable.volume_high));
        }
    }

    private void setVolumeTextView(int volume) {
        mVolumeTextView.setText(String.valueOf(volume));
    }

    private void setVolumeSeekBar(int volume) {
        mVolumeSeekBar.setProgress(volume);
    }

    public void setOnVolumeChangedListener(OnVolumeChangedListener listener) {
        mOnVolumeChangedListener = listener;
    }
}
