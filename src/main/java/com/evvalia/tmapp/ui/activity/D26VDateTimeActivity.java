/*
 * Shows and edits a connected device's date and time settings: the clock mode (manual or NTP), the
 * UTC offset, and the NTP server and interval. On resume it requests the device's settings through
 * the D26VAPI. The GetDateTime reply, delivered on the UI thread, fills the views and starts a
 * once-per-second clock that counts forward from the device's reported time. The mode and
 * time-zone dialogs only change the fields and labels on screen. Save copies them into a
 * D26VDateTime and sends it to the device.
 */
package com.evvalia.tmapp.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.d26v.D26VDateTime;
import com.evvalia.tmapp.ui.activity.binding.D26VDateTimeActivityBinding;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog.RDAlertDialogItem;
import com.evvalia.tmsdk.d26v.D26VAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class D26VDateTimeActivity extends D26VActivity implements View.OnClickListener,
        D26VAPI.D26VAPIListener {
    /** layout */
    private D26VDateTimeActivityBinding binding = null;

    /** api of the device */
    private D26VAPI mAPI = null;

    /**
     * Message codes handled by handleMessage on the activity's BaseHandler;
     * MSG_UPDATE_CURRENT_TIME re-posts itself to form the one-second clock tick.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_UPDATE_CURRENT_TIME = 16;
    /**
     * Milliseconds before the loading indicator is hidden anyway if the device never replies.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    /**
     * 1 means manual (phone) time and any other value means NTP; updateMode writes it and
     * onClickSave reads it.
     */
    private int mMode = 0;
    /**
     * Label string such as "UTC+05:30"; it is converted to minutes only when saving.
     */
    private String mTimeZone = null;

    /**
     * Device time in epoch milliseconds, parsed from the GetDateTime reply; it stays 0 until a
     * reply parses, which keeps the clock blank.
     */
    private long mDeviceTime = 0;
    /**
     * Phone time when mDeviceTime was captured, so the elapsed phone time can be added to the
     * device time.
     */
    private long mDeviceTimeGetTime = 0;
    /**
     * Last settings read from the device; onClickSave edits this same object, so fields the screen
     * never touches keep their read values.
     */
    private D26VDateTime mDateTime = null;

    /** message handler */
    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
            // Removing any pending tick before posting a new one keeps a single one-second chain,
            // even after a second GetDateTime reply sends another immediate tick.
            case MSG_UPDATE_CURRENT_TIME:
                mHandler.removeMessages(MSG_UPDATE_CURRENT_TIME);
                updateCurrentTime();
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_CURRENT_TIME, 1000);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** setup layout */
        binding = new D26VDateTimeActivityBinding(this);

        /** setup status bar and navigation bar */
        setStatusBarTransparent();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mAPI = getAPI();

        /** setup listener */
        setupViews();
        setListeners();

        mAPI.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAPI.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume re-reads the settings, and the clock restarts only when that reply arrives.
        update();
    }

    @Override
    protected void onPause() {
        // Stops the clock while the screen is hidden; onResume restarts it through a fresh read.
        super.onPause();

        /** stop the timer of the updating current time */
        mHandler.removeMessages(MSG_UPDATE_CURRENT_TIME);
    }

    private void setupViews() {
    }

    /**
     * setup listeners for all views
     */
    private void setListeners() {
        setupViewsListener(this,
                binding.backLayout,
                binding.modeValueTextView,
                binding.timezoneValueTextView,
                binding.saveButton);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            /** relayout when the focus changes */
            binding.relayout();
        }
    }

    private void showLoading() {
        binding.showLoading();
        // Schedules the fallback hide; hideLoading cancels it when a reply comes first.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    /**
     * Parses a "UTC±hh:mm" or "±hh:mm" label into minutes with the sign flipped, e.g. "UTC+08:00"
     * gives -480 and "UTC-09:30" gives 570; null or a string without ":" gives 0.
     */
    private int getTimeZoneMinutes(String timeZone) {
        int res = 0;
        if (timeZone == null) {
            return res;
        }
        /** "UTC-10:13" or "-10:13" */
        if (timeZone.startsWith("UTC")) {
            timeZone = timeZone.substring(3);
        }

        /**
         * a leading "-" gives positive minutes,
         * a leading "+" or no sign gives negative minutes
         */
        boolean isPositive = false;
        if (timeZone.startsWith("-")) {
            isPositive = true;
            timeZone = timeZone.substring(1);
        } else if (timeZone.startsWith("+")) {
            timeZone = timeZone.substring(1);
        }

        /** the format should be 10:13 */
        String[] arrays = timeZone.split(":");
        if (arrays.length < 2) {
            return res;
        }

        int minute = 0;
        // A part that is not a number makes Integer.parseInt throw NumberFormatException, which is
        // not caught here.
        minute = Integer.parseInt(arrays[0]) * 60 + Integer.parseInt(arrays[1]);
        if (isPositive) {
            res = minute;
        } else {
            res = -minute;
        }
        return res;
    }

    private void handleResponse(JSONObject json) {
        // Any reply, whatever its method, clears the loading indicator; a SetDateTime reply does
        // nothing beyond that.
        hideLoading();

        String method = JSONOP.getJsonString(json, "method");
        if ("GetDateTime".equalsIgnoreCase(method)) {
            JSONObject dateTime = JSONOP.getJsonObject(json, "dateTime");
            mDateTime = new D26VDateTime(dateTime);
            updateMode(mDateTime.mode);
            // The device's minute offset is turned back into a label with findTimeZoneByMinutes,
            // so it matches an entry in the time-zone dialog when the offset is one of the listed
            // ones.
            updateTimeZone(findTimeZoneByMinutes(mDateTime.timeZoneMinute));

            // Parsing and formatting both use the phone's default time zone, so the shown clock
            // reproduces the device's own wall-clock digits instead of shifting them.
            mDeviceTime = getTime(mDateTime.getCurrentTime(),
                    "yyyy-MM-dd HH:mm:ss");
            // Pairs the parsed device time with the phone's time at the moment the reply is
            // handled.
            mDeviceTimeGetTime = System.currentTimeMillis();

            /** start to update the current time */
            mHandler.sendEmptyMessage(MSG_UPDATE_CURRENT_TIME);

            binding.ntpServerEdit.setText(mDateTime.ntpServer);
            binding.ntpIntervalEdit.setText(String.valueOf(mDateTime.ntpInterval));
        } else if ("SetDateTime".equalsIgnoreCase(method)) {
        }
    }

    private void update() {
        showLoading();
        mAPI.getDateTime();
    }

    private void updateCurrentTime() {
        // Nothing is shown until a reply has supplied both timestamps; a failed parse leaves
        // mDeviceTime at 0 and keeps the clock blank.
        if (mDeviceTime <= 0 || mDeviceTimeGetTime <= 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long interval = currentTime - mDeviceTimeGetTime;
        // Device time plus the phone time elapsed since the reply, e.g. a reply handled 5000 ms
        // ago shows the device time plus 5 seconds.
        long timeToSet = mDeviceTime + interval;

        String time = getTimeWithFormat(timeToSet, "yyyy-MM-dd HH:mm:ss");
        binding.currentTimeValueTextView.setText(time);
    }

    private String getTimeWithFormat(long time, String format) {
        Date date = new Date(time);
        // The pattern is applied with the default locale and the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    private long getTime(String timeStr, String format) {
        long time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // Any exception from parsing is printed and leaves the result at 0, which
            // updateCurrentTime treats as unknown.
            Date date = sdf.parse(timeStr);
            time = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    private void updateMode(int mode) {
        mMode = mode;
        // Manual mode hides the NTP fields with INVISIBLE, so they keep their space in the layout;
        // NTP mode shows them again.
        if (mode == 1) {
            binding.modeValueTextView.setText(getString(R.string.phone_time));
            binding.ntpServerTextView.setVisibility(View.INVISIBLE);
            binding.ntpServerEdit.setVisibility(View.INVISIBLE);
            binding.ntpIntervalTextView.setVisibility(View.INVISIBLE);
            binding.ntpIntervalEdit.setVisibility(View.INVISIBLE);
            binding.ntpIntervalUnitTextView.setVisibility(View.INVISIBLE);

            TimeZone zone = TimeZone.getDefault();
            String timeZoneName = zone.getDisplayName();
            int offset = zone.getRawOffset();
            Log.e("AAA", "offset = " + offset);
            int minute = offset / 1000 / 60;
        } else {
            binding.modeValueTextView.setText("NTP");
            binding.ntpServerTextView.setVisibility(View.VISIBLE);
            binding.ntpServerEdit.setVisibility(View.VISIBLE);
            binding.ntpIntervalTextView.setVisibility(View.VISIBLE);
            binding.ntpIntervalEdit.setVisibility(View.VISIBLE);
            binding.ntpIntervalUnitTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is the inverse of getTimeZoneMinutes, with the same flipped sign: -330 gives
     * "UTC+05:30", 120 gives "UTC-02:00", and 0 gives "UTC+00:00".
     */
    private String findTimeZoneByMinutes(int minutes) {
        /** negative minutes and 0 are shown with "+", the others with "-" */
        boolean isPositive = false;
        if (minutes <= 0) {
            isPositive = true;
            minutes = -minutes;
        }

        int hour = minutes / 60;
        // For example, 330 minutes gives hour 5 and minute 30.
        int minute = minutes % 60;

        return String.format(Locale.getDefault(),
                "UTC%c%02d:%02d", (isPositive ? '+' : '-'), hour, minute);
    }

    private void updateTimeZone(String timeZone) {
        mTimeZone = timeZone;
        binding.timezoneValueTextView.setText(timeZone);
    }

    private void onClickMode() {
        ArrayList<RDAlertDialogItem> items = new ArrayList<RDAlertDialogItem>();
        // The current mode is marked in red; list position 0 is manual (mode 1) and position 1 is
        // NTP (mode 0), the reverse of the mode numbers.
        items.add(new RDAlertDialogItem(getString(R.string.manual), (mMode == 1 ? Color.RED : Color.BLACK)));
        items.add(new RDAlertDialogItem("NTP", (mMode == 0 ? Color.RED : Color.BLACK)));
        RDAlertDialog dialog = new RDAlertDialog(this);
        dialog.setTitle(getString(R.string.please_select_date_time_mode));
        dialog.setItems(items);
        dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
            @Override
            public void onClickItem(int index) {
                if (index < 0) {
                    return;
                }
                /**
                 * 0 - manual
                 * 1 - ntp
                 */
                if (index == 0) {
                    // Only the screen and mMode change here; nothing reaches the device until
                    // Save.
                    updateMode(1);
                } else {
                    updateMode(0);
                }
            }
        });
        dialog.show();
    }

    private void onClickTimeZone() {
        ArrayList<String> timeZones = new ArrayList();
        timeZones.add("UTC-12:00");
        timeZones.add("UTC-11:00");
        timeZones.add("UTC-10:00");
        timeZones.add("UTC-09:30");
        timeZones.add("UTC-09:00");
        timeZones.add("UTC-08:00");
        timeZones.add("UTC-07:00");
        timeZones.add("UTC-06:00");
        timeZones.add("UTC-05:00");
        timeZones.add("UTC-04:00");
        timeZones.add("UTC-03:30");
        timeZones.add("UTC-03:00");
        timeZones.add("UTC-02:00");
        timeZones.add("UTC-01:00");
        timeZones.add("UTC+00:00");
        timeZones.add("UTC+01:00");
        timeZones.add("UTC+02:00");
        timeZones.add("UTC+03:00");
        timeZones.add("UTC+03:30");
        timeZones.add("UTC+04:00");
        timeZones.add("UTC+04:30");
        timeZones.add("UTC+05:00");
        timeZones.add("UTC+05:30");
        timeZones.add("UTC+05:45");
        timeZones.add("UTC+06:00");
        timeZones.add("UTC+06:30");
        timeZones.add("UTC+07:00");
        timeZones.add("UTC+08:00");
        timeZones.add("UTC+08:45");
        timeZones.add("UTC+09:00");
        timeZones.add("UTC+09:30");
        timeZones.add("UTC+10:00");
        timeZones.add("UTC+10:30");
        timeZones.add("UTC+11:00");
        timeZones.add("UTC+12:00");
        timeZones.add("UTC+12:45");
        timeZones.add("UTC+13:00");
        timeZones.add("UTC+14:00");

        // The entry whose text matches the current label, ignoring case, is marked in red.
        String currentTimeZone = binding.timezoneValueTextView.getText().toString();
        ArrayList<RDAlertDialogItem> items = new ArrayList<RDAlertDialogItem>();
        RDAlertDialog dialog = new RDAlertDialog(this);
        dialog.setTitle(getString(R.string.please_select_time_zone));
        for (String timeZone : timeZones) {
            int color = Color.BLACK;
            if (timeZone.equalsIgnoreCase(currentTimeZone)) {
                color = Color.RED;
            }
            items.add(new RDAlertDialogItem(timeZone, color));
        }
        dialog.setItems(items);
        dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
            @Override
            public void onClickItem(int index) {
                if (index < 0 || index >= timeZones.size()) {
                    return;
                }
                // The index is bounds-checked above, and choosing an entry only updates the label
                // and mTimeZone until Save.
                String timeZone = timeZones.get(index);
                updateTimeZone(timeZone);
            }
        });
        dialog.show();
    }

    private void onClickSave() {
        String ntpServer = binding.ntpServerEdit.getText().toString();
        String ntpIntervalStr = binding.ntpIntervalEdit.getText().toString();

        // Without an earlier GetDateTime reply, a fresh object is sent with only the fields set
        // below.
        D26VDateTime dateTime = mDateTime;
        if (dateTime == null) {
            /** create new date time */
            dateTime = new D26VDateTime();
        }

        // Manual mode sends the phone's current time, formatted in its default time zone, as the
        // device's manual time.
        if (mMode == 1) {
            dateTime.mode = 1;
            dateTime.manualTime = getTimeWithFormat(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss");
        } else {
            dateTime.mode = 0;
        }

        // The label is converted with the flipped sign, e.g. "UTC+05:30" gives -330; a null
        // mTimeZone sends 0 minutes and a null name.
        int timeZoneMinutes = D26VDateTimeActivity.this.getTimeZoneMinutes(mTimeZone);
        dateTime.timeZoneName = mTimeZone;
        dateTime.timeZoneMinute = timeZoneMinutes;
        dateTime.ntpServer = ntpServer;
        // If the interval text is not a number, the exception is printed and ntpInterval keeps
        // whatever value the object already had.
        try {
            dateTime.ntpInterval = Integer.parseInt(ntpIntervalStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showLoading();
        mAPI.setDateTime(dateTime);
    }

    @Override
    public void onAPIResponse(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(json);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        // Callbacks may come from another thread, so the work is moved to the UI thread; the
        // screen leaves only if it is resumed and otherwise ignores the disconnect.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isOnResume()) {
                    return;
                }
                D26VDateTimeActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            /** go to back */
            onBackPressed();
        } else if (v == binding.modeValueTextView) {
            onClickMode();
        } else if (v == binding.timezoneValueTextView) {
            onClickTimeZone();
        } else if (v == binding.saveButton) {
            onClickSave();
        }
    }
}
