/*
 * Inflates the group-list layout, looks up its back and reload controls, the back and title
 * labels, the list and the loading overlay into fields, then installs the tree as the activity's
 * content. The owning activity reads the public fields and toggles the overlay through showLoading
 * and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class PALiteGroupActivityBinding extends ViewBinding {

    public ConstraintLayout backLayout = null;
    public ConstraintLayout reloadLayout = null;
    public TextView backTextView = null;
    public TextView titleTextView = null;
    public RecyclerView recyclerView = null;

    /**
     * Kept private, so callers reach the overlay only through showLoading and hideLoading.
     */
    private LoadingView mLoadingView = null;

    public PALiteGroupActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_palite_group, null);

        backLayout = findViewById(R.id.back_layout);
        reloadLayout = findViewById(R.id.reload_layout);
        backTextView = findViewById(R.id.back_textview);
        titleTextView = findViewById(R.id.title_textview);
        recyclerView = findViewById(R.id.recyclerview);
        mLoadingView = findViewById(R.id.loading_view);
        // Hidden on the detached tree before setContentView, so the screen opens without the
        // overlay.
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
