/*
 * Inflates the RTP list screen, binds its back and reload areas, title labels and list to fields,
 * hides the loading indicator and then makes the layout the activity's content view.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class AMRtpActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public ConstraintLayout reloadLayout = null;

    public TextView backTextView = null;
    public TextView titleTextView = null;
    public RecyclerView recyclerView = null;
    /**
     * Private, so the activity can change it only through showLoading and hideLoading.
     */
    private LoadingView mLoadingView = null;

    public AMRtpActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_am_rtp, null);
        backLayout = findViewById(R.id.back_layout);
        reloadLayout = findViewById(R.id.reload_layout);
        backTextView = findViewById(R.id.back_textview);
        titleTextView = findViewById(R.id.title_textview);
        recyclerView = findViewById(R.id.recyclerview);
        mLoadingView = findViewById(R.id.loading_view);

        // Hidden before setContentView, so the screen first appears without the indicator whatever
        // visibility the layout declares.
        hideLoading();

        activity.setContentView(root);
    }

    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }
}
