/*
 * Shows a full-size overlay with two actions, scan and manual input, and reports the chosen one to
 * an optional listener. The inflated layout fills this frame. A tap on its background dismisses
 * the overlay, and taps on the content panel are swallowed. A tap on either action calls the
 * listener and then dismisses. show attaches and reveals the view, while dismiss only hides it.
 */
package com.evvalia.tmapp.ui.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;

public class HomeDevicePopView extends FrameLayout {

    /**
     * Receives the user's choice; each method runs before the overlay hides itself.
     */
    public static interface ItemClickListener {
        void onClickScan();
        void onClickInput();
    }

    private ConstraintLayout mContentLayout = null;
    private ConstraintLayout mScanLayout = null;
    private ConstraintLayout mInputLayout = null;
    private ItemClickListener mListener = null;

    public HomeDevicePopView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public HomeDevicePopView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeDevicePopView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's own layout attributes are dropped and addView
        // gives it this frame's default full-size parameters.
        View view = inflater.inflate(R.layout.view_home_device_pop, null, false);
        addView(view);

        mContentLayout = view.findViewById(R.id.content_layout);
        mScanLayout = view.findViewById(R.id.scan_layout);
        mInputLayout = view.findViewById(R.id.input_layout);

        mContentLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume clicks so touching the content does not dismiss the pop view.
            }
        });

        // Clicks that reach the root background, outside the content panel, close the overlay.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mScanLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the overlay hides whether or not one is set.
                if (mListener != null) {
                    mListener.onClickScan();
                }
                dismiss();
            }
        });

        mInputLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickInput();
                }
                dismiss();
            }
        });

    }

    /**
     * Dismiss keeps the view in its parent, and adding a view that already has a parent throws, so
     * a second show needs the view detached first.
     */
    public void show(ViewGroup parent) {
        parent.addView(this);
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public void setItemClickListener(ItemClickListener listener) {
        mListener = listener;
    }
}
