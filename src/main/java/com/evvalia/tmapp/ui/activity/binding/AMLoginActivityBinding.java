/*
 * Inflates the login layout, binds its back area, username and password fields, confirm and cancel
 * labels and loading indicator to public fields, and sets the layout as the activity's content, so
 * the activity works with these fields directly.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class AMLoginActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;

    public EditText usernameEditText = null;
    public EditText passwordEditText = null;

    public TextView okTextView = null;
    public TextView cancelTextView = null;
    /**
     * The constructor never changes this view's visibility, so it starts as the layout declares
     * until showLoading or hideLoading is called.
     */
    public LoadingView loadingView = null;

    public AMLoginActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_am_login, null);

        backLayout = findViewById(R.id.back_layout);

        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_edittext);

        okTextView = findViewById(R.id.ok_textview);
        cancelTextView = findViewById(R.id.cancel_textview);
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
