/*
 * Lists PALite groups through an adapter, reloading the whole list on every resume and on a reload
 * tap. Tapping an item opens the group info screen with the group, optionally flagged "listen" or
 * "talk". The play button starts or stops the group. Replies are handled on the UI thread:
 * GetGroup refills the list, GetGroupById replaces one entry, start and stop command replies
 * trigger a full reload, and group change events trigger a fetch of that one group. The listener
 * is added in onCreate and onResume and removed in onPause and onDestroy, and only resumed replies
 * are handled.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.palite.PALiteGroup;
import com.evvalia.tmapp.ui.activity.binding.PALiteGroupActivityBinding;
import com.evvalia.tmapp.ui.adapter.PALiteGroupAdapter;
import com.evvalia.tmsdk.palite.PALiteAPI;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PALiteGroupActivity extends PALiteActivity implements View.OnClickListener, PALiteAPI.PALiteAPIListener {

    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    /**
     * Loading timeout in milliseconds: 10000 ms, which is 10 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    //////////////////////////////////////////////////
    //////////////// override methods ////////////////
    //////////////////////////////////////////////////
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_SHOW_LOADING:
                binding.showLoading();
                break;
            case MSG_HIDE_LOADING:
                binding.hideLoading();
                break;
        }
    }

    ///// activity /////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = new PALiteGroupActivityBinding(this);

        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // getAPI must return a non-null API by this point, because addListener is called on it
        // right away without a null check.
        mAPI = getAPI();
        mAPI.addListener(this);

        setupViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAPI != null) {
            mAPI.removeListener(this);
        }
    }

    ///// resume /////
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added on resume and removed on pause, so replies are received only while
        // in the foreground. On the first resume the second add is skipped, as addListener holds
        // each listener once.
        mAPI.addListener(this);
        // Each resume reloads all groups, so changes made on the group info screen are shown when
        // the user returns.
        getAllGroup();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAPI.removeListener(this);
    }

    ///// api /////
    @Override
    public void onAPIResponse(final JSONObject json) {
        // Replies that arrive while the screen is not resumed are dropped before anything is
        // posted to the UI thread.
        if (!isOnResume()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleResponse(json);
            }
        });
    }

    @Override
    public void onAPIDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isOnResume()) {
                    return;
                }
                finish();
            }
        });
    }

    ///// click /////
    @Override
    public void onClick(View v) {
        if (v == binding.backLayout) {
            onBackPressed();
        } else if (v == binding.reloadLayout) {
            onClickReload();
        }
    }

    //////////////////////////////////////////////////
    //////////////// private methods /////////////////
    //////////////////////////////////////////////////
    ///// setup /////
    private void setListeners() {
        setupViewsListener(this, new View[] {
            binding.backLayout,
            binding.reloadLayout,
        });
        mAdapter.setListener(new PALiteGroupAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int index) {
                // The index comes from the adapter, so the group is looked up in the adapter's
                // current list.
                PALiteGroup group = mAdapter.getItem(index);
                Intent intent = new Intent(getActivity(),
                    PALiteGroupInfoActivity.class);
                intent.putExtra("group", group);
                startActivity(intent);
            }

            @Override
            public void onClickItemPlay(int index) {
                PALiteGroup group = mAdapter.getItem(index);
                // Toggles based on the started state the adapter currently holds. The list is
                // refreshed when the StartGroup or StopGroup reply arrives.
                if (group.isStarted()) {
                    mAPI.stopGroup(group);
                } else {
                    mAPI.startGroup(group);
                }
            }

            @Override
            public void onClickItemHear(int index) {
                PALiteGroup group = mAdapter.getItem(index);
                Intent intent = new Intent(getActivity(),
                    PALiteGroupInfoActivity.class);
                intent.putExtra("group", group);
                intent.putExtra("listen", true);
                startActivity(intent);
            }

            @Override
            public void onClickItemSpeak(int index) {
                PALiteGroup group = mAdapter.getItem(index);
                Intent intent = new Intent(getActivity(),
                    PALiteGroupInfoActivity.class);
                intent.putExtra("group", group);
                intent.putExtra("talk", true);
                startActivity(intent);
            }
        });
    }

    private void setupViews() {
        // The adapter is null until this runs, so setupViews must come before setListeners, which
        // calls mAdapter.setListener.
        mAdapter = new PALiteGroupAdapter(this);
        mAdapter.setRecyclerView(binding.recyclerView);
    }

    ///// get groups /////
    private void getAllGroup() {
        showLoading();
        mAPI.getAllGroup();
    }

    private void updateAllGroup(ArrayList<PALiteGroup> groups) {
        mAdapter.setGroups(groups);
        // Replaces the entire list and redraws every row, unlike updateGroup, which changes a
        // single entry.
        mAdapter.notifyDataSetChanged();
    }

    private void updateGroup(PALiteGroup group) {
        mAdapter.updateGroup(group);
    }

    private void onClickReload() {
        getAllGroup();
    }

    ///// back /////
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    ///// loading /////
    private void showLoading() {
        showLoading(DEFAULT_TIMEOUT);
    }

    private void showLoading(int timeout) {
        binding.showLoading();
        // If no list reply arrives, the delayed message hides the indicator after the timeout.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, timeout);
    }

    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        binding.hideLoading();
    }

    ///// response /////
    private void handleResponse(final JSONObject json) {
        int id = JSONOP.getJsonInt(json, "id", -1);
        String method = JSONOP.getJsonString(json, "method");
        int result = JSONOP.getJsonInt(json, "result", -1);
        JSONObject obj = null;
        if ("GetGroup".equalsIgnoreCase(method)) {
            JSONArray ja = JSONOP.getJsonArray(json, "groups");
            updateAllGroup(PALiteGroup.groupsFromJsonArray(ja));
            // Only GetGroup and GetGroupById replies hide the loader. Other replies only send a
            // new request, and its reply hides the loader instead.
            hideLoading();
        } else if ("GetGroupById".equalsIgnoreCase(method)) {
            obj = JSONOP.getJsonObject(json, "group");
            PALiteGroup group = new PALiteGroup(obj);
            updateGroup(group);
            hideLoading();
        } else if ("StartGroup".equalsIgnoreCase(method)) {
            // Command replies reload the whole list without showing the loader again.
            mAPI.getAllGroup();
        } else if ("StopGroup".equalsIgnoreCase(method)) {
            mAPI.getAllGroup();
        } else if ("StartTalkGroup".equalsIgnoreCase(method)) {
            mAPI.getAllGroup();
        } else if ("StopTalkGroup".equalsIgnoreCase(method)) {
            mAPI.getAllGroup();
        } else if ("StartListenGroup".equalsIgnoreCase(method)) {
            mAPI.getAllGroup();
        } else if ("StopListenGroup".equalsIgnoreCase(method)) {
            mAPI.getAllGroup();
        } else if ("GroupInfoChanged".equalsIgnoreCase(method)) {
            // An event without a groupId falls back to 0, so a fetch for group 0 is sent.
            int groupId = JSONOP.getJsonInt(json, "groupId", 0);
            mAPI.getGroupById(groupId);
        } else if ("GroupStarted".equalsIgnoreCase(method)) {
            int groupId = JSONOP.getJsonInt(json, "groupId", 0);
            mAPI.getGroupById(groupId);
        } else if ("GroupStopped".equalsIgnoreCase(method)) {
            int groupId = JSONOP.getJsonInt(json, "groupId", 0);
            mAPI.getGroupById(groupId);
        }
    }

    //////////////////////////////////////////////////
    //////////////////// members /////////////////////
    //////////////////////////////////////////////////
    // views
    private PALiteGroupActivityBinding binding = null;

    // variables
    private PALiteAPI mAPI = null;

    /**
     * Created in setupViews; it holds the list that the item click handlers index into.
     */
    private PALiteGroupAdapter mAdapter = null;

    // Handler
    private BaseHandler mHandler = new BaseHandler(this);
}
