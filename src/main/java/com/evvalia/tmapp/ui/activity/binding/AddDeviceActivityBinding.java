/*
 * Inflates the add-device screen, binds its back, rescan, manual-add and scan-add areas, the
 * device list, an empty-list placeholder and a loading indicator, sets the layout as content and
 * starts with placeholder and indicator hidden. The activity then switches between list and
 * placeholder with showNoDevices and showRecyclerView.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class AddDeviceActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public ConstraintLayout researchLayout = null;
    public RecyclerView recyclerView = null;
    public ConstraintLayout noDevicesLayout = null;
    public ConstraintLayout manualAddLayout = null;
    public ConstraintLayout scanAddLayout = null;
    public LoadingView loadingView = null;

    public AddDeviceActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_add_device, null);

        backLayout = findViewById(R.id.back_layout);
        researchLayout = findViewById(R.id.research_layout);
        recyclerView = findViewById(R.id.recyclerview);
        noDevicesLayout = findViewById(R.id.no_devices_layout);
        // These two fields are bound to the input and qrcode layout ids, so their names do not
        // match the ids they come from.
        manualAddLayout = findViewById(R.id.input_layout);
        scanAddLayout = findViewById(R.id.qrcode_layout);
        loadingView = findViewById(R.id.loading_view);
        activity.setContentView(root);

        noDevicesLayout.setVisibility(View.GONE);

        hideLoading();
    }

    /**
     * Each of these two methods sets both views, so exactly one of list and placeholder is visible
     * after either call.
     */
    public void showNoDevices() {
        noDevicesLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void showRecyclerView() {
        noDevicesLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }
}
