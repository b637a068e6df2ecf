/*
 * Inflates the device settings screen, binds its back area, list and loading indicator to public
 * fields and sets the layout as the activity's content; the activity fills the list and toggles
 * the indicator through showLoading and hideLoading.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class D26VSettingsActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public RecyclerView recyclerView = null;
    public LoadingView loadingView = null;

    public D26VSettingsActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_d26v_settings, null);
        backLayout = findViewById(R.id.back_layout);
        recyclerView = findViewById(R.id.recyclerview);
        loadingView = findViewById(R.id.loading_view);
        // Attached after binding; the indicator keeps the visibility the layout declares.
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
