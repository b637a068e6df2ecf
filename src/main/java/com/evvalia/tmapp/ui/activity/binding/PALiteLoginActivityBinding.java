/*
 * Inflates the PALite login layout and looks up the back control, the username and password
 * inputs, the OK and Cancel labels and the loading overlay. It then installs the tree as the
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

public class PALiteLoginActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public EditText usernameEditText = null;
    public EditText passwordEditText = null;
    public TextView okTextView = null;
    public TextView cancelTextView = null;

    public LoadingView loadingView = null;

    public PALiteLoginActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_palite_login, null);

        backLayout = findViewById(R.id.back_layout);
        usernameEditText = findViewById(R.id.username_edittext);
        passwordEditText = findViewById(R.id.password_edittext);
        okTextView = findViewById(R.id.ok_textview);
        cancelTextView = findViewById(R.id.cancel_textview);

        // Unlike the group screens, the overlay's visibility is left as the layout defines it
        // until showLoading or hideLoading is called.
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
