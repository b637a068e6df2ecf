/*
 * Inflates the relay and output settings screen, binds the two labels, their RDSwitch controls,
 * the back area and a loading indicator, then sets the layout as the activity's content. relayout
 * passes both labels to the base class width helper.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;
import com.evvalia.tmapp.ui.view.RDSwitch;

public class D26VRelayOutputActivityBinding extends ViewBinding {
    public ConstraintLayout backLayout = null;
    public TextView relayTextView = null;
    public TextView outputTextView = null;
    public RDSwitch relaySwitch = null;
    public RDSwitch outputSwitch = null;
    public LoadingView loadingView = null;

    public D26VRelayOutputActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_d26v_relay_output, null);

        backLayout = findViewById(R.id.back_layout);
        loadingView = findViewById(R.id.loading_view);
        relayTextView = findViewById(R.id.relay_textview);
        outputTextView = findViewById(R.id.output_textview);
        relaySwitch = findViewById(R.id.relay_switch);
        outputSwitch = findViewById(R.id.output_switch);
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Only the two labels are passed; the switches are left alone. The constructor never calls
     * this, so the activity chooses when it runs.
     */
    public void relayout() {
        setTextViewToMaxWidth(relayTextView, outputTextView);
    }
}
