/*
 * Inflates the date and time settings screen and binds its key labels, the current time, mode and
 * timezone value labels, the NTP server and interval fields with their unit label, a save button
 * and a loading indicator, then sets the layout as the activity's content. The five key labels are
 * kept in separate fields so that relayout can hand them together to the base class's
 * setTextViewToMaxWidth.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.LoadingView;

public class D26VDateTimeActivityBinding extends ViewBinding {

    public ConstraintLayout backLayout = null;
    public TextView currentTimeTextView = null;
    public TextView modeTextView = null;
    public TextView timezoneTextView = null;
    public TextView ntpServerTextView = null;
    public TextView ntpIntervalTextView = null;
    public TextView currentTimeValueTextView = null;
    public TextView modeValueTextView = null;
    public TextView timezoneValueTextView = null;
    public EditText ntpServerEdit = null;
    public EditText ntpIntervalEdit = null;
    public TextView ntpIntervalUnitTextView = null;
    public Button saveButton = null;
    public LoadingView loadingView = null;

    public D26VDateTimeActivityBinding(Activity activity) {
        root = activity.getLayoutInflater().inflate(R.layout.activity_d26v_datetime, null);
        backLayout = findViewById(R.id.back_layout);
        currentTimeTextView = findViewById(R.id.current_time_key_textview);
        modeTextView = findViewById(R.id.mode_textview);
        timezoneTextView = findViewById(R.id.timezone_textview);
        ntpServerTextView = findViewById(R.id.ntp_server_textview);
        ntpIntervalTextView = findViewById(R.id.ntp_interval_textview);
        currentTimeValueTextView = findViewById(R.id.current_time_value_textview);
        modeValueTextView = findViewById(R.id.mode_value_textview);
        timezoneValueTextView = findViewById(R.id.timezone_value_textview);
        ntpServerEdit = findViewById(R.id.ntp_server_edittext);
        ntpIntervalEdit = findViewById(R.id.ntp_interval_edittext);
        ntpIntervalUnitTextView = findViewById(R.id.ntp_interval_unit_textview);
        saveButton = findViewById(R.id.save_button);
        loadingView = findViewById(R.id.loading_view);
        // Every field is bound before the layout becomes the content view; the loading indicator
        // keeps the visibility the layout declares.
        activity.setContentView(root);
    }

    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Hands only the five key labels to the base class helper, leaving value labels, edit fields
     * and the unit label untouched. The constructor never calls this, so the activity decides when
     * it runs.
     */
    public void relayout() {
        setTextViewToMaxWidth(currentTimeTextView, modeTextView, timezoneTextView, ntpServerTextView, ntpIntervalTextView);
    }
}
