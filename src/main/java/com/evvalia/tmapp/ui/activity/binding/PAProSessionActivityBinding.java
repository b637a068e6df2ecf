/*
 * Inflates the PAPro session-list layout, looks up its back and reload controls, list and loading
 * overlay, and makes the tree the activity's content.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class PAProSessionActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public ConstraintLayout reloadLayout = null;
    public RecyclerView recyclerView = null;

    public LoadingView loadingView = null;

    public PAProSessionActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_papro_session, null);

        backLayout = findViewById(R.id.back_layout);
        reloadLayout = findViewById(R.id.reload_layout);
        recyclerView = findViewById(R.id.recyclerview);

        // The overlay starts as the layout declares it; callers switch it with showLoading and
        // hideLoading.
        loadingView = findViewById(R.id.loading_view);
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
