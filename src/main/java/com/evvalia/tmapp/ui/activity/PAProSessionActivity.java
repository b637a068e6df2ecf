/*
 * Shows the list of sessions from the API in a RecyclerView adapter and lets the user start or
 * stop a session, change its volume, open its detail screen or open two-way audio with one of its
 * devices. Requests go out through mAPI, and replies come back through onAPIResponse, which hands
 * them to handleResponse on the UI thread. Before a request is sent, a loading indicator is shown;
 * any reply hides it, and a delayed handler message hides it after the timeout. Push events that
 * carry only a session id trigger a GetSessionById request, and that reply refreshes the matching
 * adapter row. The listener is added in onCreate and removed in onDestroy, and the whole list is
 * fetched again on every onResume.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.data.papro.PAProSession;
import com.evvalia.tmapp.ui.activity.binding.PAProSessionActivityBinding;
import com.evvalia.tmapp.ui.adapter.PAProSessionAdapter;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog;
import com.evvalia.tmsdk.papro.PAProAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAProSessionActivity extends PAProActivity implements View.OnClickListener,
		PAProAPI.PAProAPIListener {
	/**
	 * Time in milliseconds before the loading indicator is hidden when no reply arrives, so 10000
	 * means 10 seconds.
	 */
	private static final int DEFAULT_TIMEOUT = 10000;
	/**
	 * These codes match the cases in handleMessage, and only MSG_HIDE_LOADING is posted by this
	 * class.
	 */
	private static final int MSG_SHOW_LOADING = 1;
	private static final int MSG_HIDE_LOADING = 2;
	private PAProSessionActivityBinding binding = null;
	private PAProSessionAdapter mAdapter = null;
	private PAProAPI mAPI = null;
	private BaseActivity.BaseHandler mHandler = new BaseActivity.BaseHandler(this);

	/**
	 * Unknown message codes fall through the switch and are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what)
		{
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
		binding = new PAProSessionActivityBinding(this);

		setStatusBarTransparent();
		setNavigationBarWhite();
		setStatusBarTextStyleDark(true);
		setNavigationBarKeyStyleDark(true);

		// The listener is registered before any request, because the first request is sent from
		// onResume.
		mAPI = this.getAPI();
		mAPI.addListener(this);

		setupViews();
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAPI != null)
			mAPI.removeListener(this);
	}

	private void setupViews() {
		mAdapter = new PAProSessionAdapter(this.getActivity());
		mAdapter.setRecyclerView(binding.recyclerView);
	}

	private void setListeners() {
		setupViewsListener(this, new View[] {
				binding.backLayout,
				binding.reloadLayout
		});
		mAdapter.setItemClickListener(new PAProSessionAdapter.ItemClickListener() {
			@Override
			public void onClickItemStart(int position) {
				PAProSession session = mAdapter.getSession(position);
				// A non-zero status is treated as running. Stopping shows the loading indicator,
				// but starting does not.
				if (session.status != 0)
				{
					showLoading();
					mAPI.stopSession(session);
				}
				else
				{
					mAPI.startSession(session);
				}
			}
			@Override
			public void onClickItem(int position) {
				PAProSession session = mAdapter.getSession(position);
				Intent intent = new Intent(getActivity(), PAProSessionInfoActivity.class);
				intent.putExtra("session", session);
				startActivity(intent);
			}
			@Override
			public void onClickItemTalk(int position) {
				PAProSession session = mAdapter.getSession(position);
				Intent intent = new Intent(getActivity(), PAProSessionInfoActivity.class);
				intent.putExtra("session", session);
				intent.putExtra("talk", true);
				startActivity(intent);
			}
			@Override
			public void onClickItemListen(int position) {
				PAProSession session = mAdapter.getSession(position);
				Intent intent = new Intent(getActivity(), PAProSessionInfoActivity.class);
				intent.putExtra("session", session);
				intent.putExtra("listen", true);
				startActivity(intent);
			}
			@Override
			public void onClickItemDevice(int position, int deviceIndex) {
				PAProSession session = mAdapter.getSession(position);
				// deviceIndex indexes session.devices directly, so it must be in range.
				PAProDevice device = session.devices.get(deviceIndex);
				showCallDevice(session, device);
			}
			@Override
			public void onVolumeChanged(int position, int volume) {
				showLoading();
				PAProSession session = mAdapter.getSession(position);
				session.volume = volume;
				mAPI.updateSessionVolume(session);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on every resume refreshes the list after the user returns from the info or
		// audio screens.
		getAllSessions();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getAllSessions() {
		showLoading();
		mAPI.getAllSessions();
	}

	/**
	 * Removing the pending hide before posting a new one restarts the timer. For example, calls at
	 * 0 s and 4 s hide the indicator at 14 s unless a reply comes first.
	 */
	private void showLoading() {
		binding.showLoading();
		mHandler.removeMessages(MSG_HIDE_LOADING);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT);
	}

	/**
	 * Cancelling the timer keeps a stale delayed hide from firing during a later request.
	 */
	private void hideLoading() {
		mHandler.removeMessages(MSG_HIDE_LOADING);
		binding.hideLoading();
	}

	private void onClickReload() {
		getAllSessions();
	}

	/**
	 * Replaces the whole list and redraws every row.
	 */
	private void setSessions(ArrayList<PAProSession> sessions) {
		mAdapter.setSessions(sessions);
		mAdapter.notifyDataSetChanged();
	}

	private void showCallDevice(final PAProSession session, final PAProDevice device) {
		RDAlertDialog dialog = new RDAlertDialog(getActivity());
		dialog.setTitle(getString(R.string.do_you_want_to_call_device));
		dialog.setMessage(device.number);
		dialog.setItems(new RDAlertDialog.RDAlertDialogItem(getString(R.string.call), Color.RED));
		dialog.setCancelColor(0xFFA0A0A0);
		dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
			@Override
			public void onClickItem(int itemIndex) {
				// Index 0 is the only item, the call entry.
				if (itemIndex == 0)
				{
					// A running session is stopped before the audio screen opens. The activity
					// does not wait for the StopSession reply.
					if (session.status != 0)
					{
						mAPI.stopSession(session);
						Intent intent = new Intent(getActivity(), PAProTwoWayAudioActivity.class);
						intent.putExtra("Device", device);
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(getActivity(), PAProTwoWayAudioActivity.class);
						intent.putExtra("Device", device);
						startActivity(intent);
					}
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == binding.backLayout)
		{
			this.onBackPressed();
		}
		else if (v == binding.reloadLayout)
		{
			this.onClickReload();
		}
	}

	/**
	 * Any reply hides the loading indicator, whatever its method or result.
	 */
	private void handleResponse(JSONObject json) {
		JSONOP.getJsonInt(json, "id", -1);
		String method = JSONOP.getJsonString(json, "method");
		JSONOP.getJsonInt(json, "result", -1);
		hideLoading();

		if ("Login".equalsIgnoreCase(method))
		{

		}
		else if ("GetSession".equalsIgnoreCase(method))
		{
			JSONArray jsonSessions = JSONOP.getJsonArray(json, "sessions");
			ArrayList<PAProSession> sessions = PAProSession.sessionsFromJsonArray(jsonSessions);
			setSessions(sessions);
		}
		else if ("GetSessionById".equalsIgnoreCase(method))
		{
			JSONObject jsonSession = JSONOP.getJsonObject(json, "session");
			PAProSession session = new PAProSession(jsonSession);
			// Only a positive id updates a row, so a reply without a usable session leaves the
			// list unchanged.
			if (session.id > 0)
				mAdapter.updateSession(session);
		}
		else if ("StartSession".equalsIgnoreCase(method))
		{
			JSONObject jsonSession = JSONOP.getJsonObject(json, "session");
			PAProSession session = new PAProSession(jsonSession);
			if (session.id > 0)
				mAdapter.updateSession(session);
		}
		else if ("StopSession".equalsIgnoreCase(method))
		{
			JSONObject jsonSession = JSONOP.getJsonObject(json, "session");
			PAProSession session = new PAProSession(jsonSession);
			if (session.id > 0)
				mAdapter.updateSession(session);
		}
		else if ("StartSessionTalk".equalsIgnoreCase(method))
		{

		}
		else if ("StopSessionTalk".equalsIgnoreCase(method))
		{

		}
		else if ("StartSessionListen".equalsIgnoreCase(method))
		{

		}
		else if ("StopSessionListen".equalsIgnoreCase(method))
		{

		}
		else if ("SessionStarted".equalsIgnoreCase(method))
		{
			// The event carries only an id. The follow-up request's reply is handled by the
			// GetSessionById branch, and a missing id defaults to 0, which skips the request.
			int sessionId = JSONOP.getJsonInt(json, "sessionId", 0);
			if (sessionId > 0)
			{
				mAPI.getSessionById(sessionId);
			}
		}
		else if ("SessionStopped".equalsIgnoreCase(method))
		{
			int sessionId = JSONOP.getJsonInt(json, "sessionId", 0);
			if (sessionId > 0)
			{
				mAPI.getSessionById(sessionId);
			}
		}
		else if ("SessionInfoChanged".equalsIgnoreCase(method))
		{
			int sessionId = JSONOP.getJsonInt(json, "sessionId", 0);
			if (sessionId > 0)
			{
				mAPI.getSessionById(sessionId);
			}
		}
		else if ("DeviceStatusChanged".equalsIgnoreCase(method))
		{
			// Unlike the session events, this event carries the device list itself, so it is
			// applied without another request.
			JSONArray jsonDevices = JSONOP.getJsonArray(json, "devices");
			ArrayList<PAProDevice> devices = PAProDevice.devicesFromJsonArray(jsonDevices);
			mAdapter.updateOnlineDevices(devices);
		}
	}

	@Override
	public void onAPIResponse(final JSONObject json) {
		// Replies that arrive while the screen is not resumed are dropped, and the reload in
		// onResume brings the list up to date again.
		if (!this.isOnResume())
			return;

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleResponse(json);
			}
		});
	}

	@Override
	public void onAPIDisconnected() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The resume state is checked again when the runnable runs on the UI thread, so a
				// screen paused in the meantime stays open.
				if (isOnResume())
					finish();
			}
		});
	}
}
