/*
 * List screen of RTP entries from the shared AMAPI. Each resume registers for replies and requests
 * the full list behind a spinner; pause unregisters, so replies during a pause never reach this
 * screen. Item taps open AMRtpInfoActivity with the entry, optionally flagged for listening or
 * talking, and the start button toggles it. On the UI thread, list replies refresh the adapter,
 * command replies trigger a full reload, and change events fetch one entry by id.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.am.AMRtpInfo;
import com.evvalia.tmapp.ui.activity.binding.AMRtpActivityBinding;
import com.evvalia.tmapp.ui.adapter.AMRtpAdapter;
import com.evvalia.tmsdk.am.AMAPI;

import java.util.ArrayList;

import org.json.JSONObject;

public class AMRtpActivity extends AMActivity implements View.OnClickListener, AMAPI.AMAPIListener {

    /**
     * Delay in milliseconds before the spinner is hidden even when no list reply comes.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;

    private AMRtpActivityBinding binding = null;
    private AMAPI mApi = null;
    private AMRtpAdapter mAdapter = null;

    private BaseHandler mHandler = new BaseHandler(this);

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = new AMRtpActivityBinding(this);

        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        mApi = getAPI();

        setupViews();
        setListeners();
    }

    private void setupViews() {
        mAdapter = new AMRtpAdapter(this);
        // The adapter must exist before setListeners assigns its item listener.
        mAdapter.setRecyclerView(binding.recyclerView);
    }

    private void setListeners() {
        setupViewsListener(this,
                new View[]{binding.backLayout,
                binding.reloadLayout});

        mAdapter.setListener(new AMRtpAdapter.ItemClickListener() {

            @Override
            public void onClickItem(int position) {
                AMRtpInfo info = mAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), AMRtpInfoActivity.class);
                intent.putExtra("RTP INFO", info);
                startActivity(intent);
            }

            @Override
            public void onClickItemStart(int position) {
                AMRtpInfo info = mAdapter.getItem(position);
                // Toggles by the state cached in the adapter; the row is refreshed only when the
                // StartRtp or StopRtp reply triggers a reload.
                if (info.isStarted()) {
                    mApi.stopRtp(info);
                } else {
                    mApi.startRtp(info);
                }
            }

            @Override
            public void onClickItemHear(int position) {
                AMRtpInfo info = mAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), AMRtpInfoActivity.class);
                intent.putExtra("RTP INFO", info);
                // Same target as a plain tap; only this boolean extra differs, and
                // onClickItemSpeak uses "RTP TALK" in its place.
                intent.putExtra("RTP LISTEN", true);
                startActivity(intent);
            }

            @Override
            public void onClickItemSpeak(int position) {
                AMRtpInfo info = mAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), AMRtpInfoActivity.class);
                intent.putExtra("RTP INFO", info);
                intent.putExtra("RTP TALK", true);
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Added on every resume and removed in onPause, so registrations stay balanced; the list
        // is reloaded each time because changes made during a pause were not delivered.
        mApi.addListener(this);

        getAllRtp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mApi.removeListener(this);
    }

    private void getAllRtp() {
        showLoading();
        mApi.getAllRtp();
    }

    private void updateAllRtp(ArrayList<AMRtpInfo> rtpList) {
        mAdapter.setRtps(rtpList);
        // The whole list is redrawn after the adapter receives the new entries.
        mAdapter.notifyDataSetChanged();
    }

    private void updateRtp(AMRtpInfo info) {
        // Only the adapter is told here; this class issues no notify call for a single entry.
        mAdapter.updateRtp(info);
    }

    private void onClickReload() {
        getAllRtp();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showLoading() {
        showLoading(DEFAULT_TIMEOUT);
    }

    private void showLoading(int timeout) {
        binding.showLoading();
        // The spinner is hidden after timeout ms unless a GetRtp or GetRtpById reply calls
        // hideLoading first.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, timeout);
    }

    private void hideLoading() {
        // Cancels the pending timeout so it cannot hide a spinner shown by a later reload.
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    @Override
    public void onClick(View view) {
        if (view == binding.backLayout) {
            onBackPressed();
        } else if (view == binding.reloadLayout) {
            onClickReload();
        }
    }

    /**
     * Dispatch is by method name, ignoring case; unknown methods are ignored, and only GetRtp and
     * GetRtpById hide the spinner.
     */
    private void handleResponse(JSONObject data) {

        int id = JSONOP.getJsonInt(data, "id", -1);
        String method = JSONOP.getJsonString(data, "method");
        int status = JSONOP.getJsonInt(data, "result", -1);

        if ("GetRtp".equalsIgnoreCase(method)) {
            updateAllRtp(AMRtpInfo.getRtpFromJsonArray(JSONOP.getJsonArray(data, "rtps")));
            hideLoading();
        } else if ("GetRtpById".equalsIgnoreCase(method)) {
            // For example, a GetRtpById reply builds one AMRtpInfo from its rtp object and hands
            // it to the adapter to replace that row.
            JSONObject obj = JSONOP.getJsonObject(data, "rtp");
            updateRtp(new AMRtpInfo(obj));
            hideLoading();
        } else if ("StartRtp".equalsIgnoreCase(method)) {
            // Command replies reload the list without a spinner; the resulting GetRtp reply then
            // hides any spinner still shown.
            mApi.getAllRtp();
        } else if ("StopRtp".equalsIgnoreCase(method)) {
            mApi.getAllRtp();
        } else if ("StartTalkRtp".equalsIgnoreCase(method)) {
            mApi.getAllRtp();
        } else if ("StopTalkRtp".equalsIgnoreCase(method)) {
            mApi.getAllRtp();
        } else if ("StartListenRtp".equalsIgnoreCase(method)) {
            mApi.getAllRtp();
        } else if ("StopListenRtp".equalsIgnoreCase(method)) {
            mApi.getAllRtp();
        } else if ("RtpInfoChanged".equalsIgnoreCase(method)) {
            // Event for a single entry: only that entry is fetched by rtpId, with 0 used when the
            // field is missing, and its GetRtpById reply updates the row.
            int rtpId = JSONOP.getJsonInt(data, "rtpId", 0);
            mApi.getRtpById(rtpId);
        } else if ("RtpStarted".equalsIgnoreCase(method)) {
            int rtpId = JSONOP.getJsonInt(data, "rtpId", 0);
            mApi.getRtpById(rtpId);
        } else if ("RtpStopped".equalsIgnoreCase(method)) {
            int rtpId = JSONOP.getJsonInt(data, "rtpId", 0);
            mApi.getRtpById(rtpId);
        }
    }

    @Override
    public void onAPIResponse(final JSONObject data) {
        // Posted to the UI thread because adapter and views are touched; no resume check is
        // needed, since the listener is registered only between onResume and onPause.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(data);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a screen in front closes; a paused one stays, and on its next resume
                // AMActivity.onResume finishes it if the SDK is no longer valid.
                if (isOnResume()) {
                    finish();
                }
            }
        });
    }
}
