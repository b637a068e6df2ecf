/*
 * Inflates the PAPro login layout and fills fields for the back control, the username and password
 * inputs, the OK and Cancel labels and the loading overlay. The inflated tree then becomes the
 * activity's content.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class PAProLoginActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public EditText usernameEditText = null;
    public EditText passwordEditText = null;
    public TextView okTextView = null;
    public TextView cancelTextView = null;

    public LoadingView loadingView = null;

    public PAProLoginActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_papro_login, null);

        backLayout = findViewById(R.id.back_layout);
        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_edittext);
        okTextView = findViewById(R.id.ok_textview);
        cancelTextView = findViewById(R.id.cancel_textview);

        // The overlay is not hidden here; it keeps the layout's own visibility until the caller
        // toggles it with showLoading or hideLoading.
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
