/*
 * Lists saved devices from the local database and connects to one when it is tapped or returned
 * from the add-device screen. connectDevice picks a transport by the device's sdk code, registers
 * this view as its callback and starts a ten-second cancel timer. On success a GetDeviceInfo
 * request is sent. The reply is moved to the UI thread, saves or updates the device record, and
 * opens the matching login or device screen. That screen takes over the live connection through a
 * static API holder, and when it returns the connection is closed. Long-pressing an item offers
 * info, rename, delete and delete-all dialogs, each reloading the list after a database change.
 */
package com.evvalia.tmapp.ui.activity.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.TMDeviceNode;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.AMActivity;
import com.evvalia.tmapp.ui.activity.AMLoginActivity;
import com.evvalia.tmapp.ui.activity.AMRtpActivity;
import com.evvalia.tmapp.ui.activity.AddDeviceActivity;
import com.evvalia.tmapp.ui.activity.D26VActivity;
import com.evvalia.tmapp.ui.activity.D26VLoginActivity;
import com.evvalia.tmapp.ui.activity.D26VPreviewActivity;
import com.evvalia.tmapp.ui.activity.PALiteActivity;
import com.evvalia.tmapp.ui.activity.PALiteGroupActivity;
import com.evvalia.tmapp.ui.activity.PALiteLoginActivity;
import com.evvalia.tmapp.ui.activity.PAProActivity;
import com.evvalia.tmapp.ui.activity.PAProLoginActivity;
import com.evvalia.tmapp.ui.activity.PAProSessionActivity;
import com.evvalia.tmapp.ui.adapter.TMDeviceAdapter;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.am.AMAPI;
import com.evvalia.tmsdk.d26v.D26VAPI;
import com.evvalia.tmsdk.p2p.P2PSDK;
import com.evvalia.tmsdk.palite.PALiteAPI;
import com.evvalia.tmsdk.papro.PAProAPI;
import com.evvalia.tmsdk.tutk.TUTKSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class HomeDeviceView extends HomeItemView implements View.OnClickListener, TMSDK.TMSDKCallback {
    public ConstraintLayout addLayout = null;
    public RecyclerView recyclerView = null;
    public TMDeviceAdapter adapter = null;
    /**
     * Only read by onBackPressed in this view; the back key hides it while it is visible.
     */
    public HomeDevicePopView popView = null;

    /**
     * One instance of each transport is kept. connectDevice replaces the instance of the chosen
     * kind, and disconnectDevice closes both.
     */
    private TUTKSDK mTUTKSDK = null;
    private P2PSDK mP2PSDK = null;
    /**
     * The transport of the connection in progress or handed to a device screen; disconnectDevice
     * clears it.
     */
    private TMSDK mCurrentSDK = null;
    /**
     * The device being connected. A GetDeviceInfo reply is acted on only while this is set, and
     * the cancel timer clears it.
     */
    private TMDevice mConnectingDevice = null;

    /**
     * Milliseconds, used both for the connect cancel timer and for the loading auto-hide, so with
     * no reply both the spinner and the attempt are dropped after 10 s.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int MSG_SHOW_LOADING = 0x10;
    private static final int MSG_HIDE_LOADING = 0x11;
    /**
     * Message codes only need to differ from one another; handleMessage dispatches on them.
     */
    private static final int MSG_CANCEL_CONNECT = 0;

    /**
     * The device screen's result is not read; its return only triggers disconnectDevice.
     */
    private ActivityResultLauncher<Intent> mDeviceLauncher = null;
    /**
     * Returns the device created on the add screen in the device extra, which is then connected at
     * once.
     */
    private ActivityResultLauncher<Intent> mAddDeviceLauncher = null;


    public HomeDeviceView(Context context) {
        super(context);
        init(context);
    }

    public HomeDeviceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomeDeviceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HomeDeviceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Field initializers run right after the super constructor, so the handler exists before
     * init() runs. The no-argument Handler binds to the looper of the thread that constructs the
     * view.
     */
    private DeviceHandler mHandler = new DeviceHandler(this);

    /**
     * Runs on the handler's looper. The three codes are the connect timeout and showing and hiding
     * the parent's loading indicator.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CANCEL_CONNECT:
                // Dropping mConnectingDevice makes a GetDeviceInfo reply that arrives after the
                // timeout be ignored; the connection is closed.
                mConnectingDevice = null;
                disconnectDevice();
                hideParentLoading();
                break;
            case MSG_SHOW_LOADING:
                showParentLoading();
                break;
            case MSG_HIDE_LOADING:
                hideParentLoading();
                break;
        }
    }

    /**
     * Order matters. The layout must be inflated and added before setupViews looks up its
     * children, and the adapter created there must exist before setListeners attaches to it.
     */
    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_home_device, this, false);
        addView(view);

        setupViews();
        setListeners();

        // Any return from a device screen, whatever its result code, closes the transport that
        // screen was using.
        mDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                disconnectDevice();
            }
        });
        mAddDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Cancelled or empty results carry no intent or no device and are skipped.
                Intent intent = result.getData();
                if (intent == null) {
                    return;
                }
                TMDevice device = intent.getParcelableExtra("device");
                if (device == null) {
                    return;
                }
                // Saving, if any, happens in onGetDeviceInfo once the device answers.
                connectDevice(device);
            }
        });
    }

    /**
     * Holds the view weakly, so a delayed message still in the queue does not keep the view alive;
     * messages for a collected view are dropped.
     */
    private static class DeviceHandler extends Handler {
        private WeakReference<HomeDeviceView> mViewRef = null;
        public DeviceHandler(HomeDeviceView view) {
            mViewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeDeviceView view = mViewRef.get();
            if (view != null) {
                view.handleMessage(msg);
            }
        }
    }

    private void setupViews() {
        addLayout = findViewById(R.id.add_device_layout);
        recyclerView = findViewById(R.id.recyclerview);
        // The adapter is bound to the recycler view here and filled later by loadDevices.
        adapter = new TMDeviceAdapter(getActivity());
        adapter.setRecyclerView(recyclerView);
    }

    private void setListeners() {
        setupViewsListener(this, new View[] {
                addLayout
        });
        adapter.setItemClickListen(new TMDeviceAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int position) {
                TMDeviceNode node = adapter.getItem(position);
                // The listed device object itself becomes mConnectingDevice, so the reply updates
                // its uid, type, version and id in place.
                connectDevice(node.device);
            }

            @Override
            public boolean onLongClickItem(int position) {
                showEditItems(adapter.getItem(position));
                // The menu consumes the long press, so the item is not opened as well.
                return true;
            }
        });
    }

    // OnClickListen >>>>>>>>>>>>
    private void onClickAdd() {
        Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
        mAddDeviceLauncher.launch(intent);
    }

    // Controller message >>>>>>>>>>>>>>>
    private void onGetDeviceInfo(JSONObject json) {
        // Any reply cancels the timeout first. If the timer already fired, mConnectingDevice is
        // null and the late reply is dropped without opening a screen.
        mHandler.removeMessages(MSG_CANCEL_CONNECT);
        if (mConnectingDevice == null) {
            return;
        }

        int id = JSONOP.getJsonInt(json, "id", 0);
        String method = JSONOP.getJsonString(json, "method");
        if ("GetDeviceInfo".equalsIgnoreCase(method)) {
            hideLoading();

            // sdk stays from the stored device; uid, type and version come from the reply and
            // overwrite the connecting object's fields.
            String sdk = mConnectingDevice.sdk;
            String uid = JSONOP.getJsonString(json, "uid");
            String type = JSONOP.getJsonString(json, "type");
            String version = JSONOP.getJsonString(json, "version");
            mConnectingDevice.uid = uid;
            mConnectingDevice.type = type;
            mConnectingDevice.version = version;

            // Matching uses uid, sdk and type together, so the same uid reached through the other
            // transport is a separate record. A match is updated. No match with an id above zero
            // writes nothing. No match and no positive id inserts a copy: a device with id 0 whose
            // uid is not yet stored is inserted and takes the returned id.
            TMDevice device = TMDB.getDB().getDeviceByUIDSDKType(uid, sdk, type);
            if (device != null || mConnectingDevice.id > 0) {
                if (device != null) {
                    if (uid != null) {
                        device.uid = uid;
                    }
                    if (type != null) {
                        device.type = type;
                    }
                    if (version != null) {
                        device.version = version;
                    }
                    if (mConnectingDevice.data != null) {
                        // Connection data from the current attempt replaces the stored data, so
                        // the record keeps the data that just produced a reply.
                        device.data = mConnectingDevice.data;
                    }
                    // The object passed on to a login screen then carries the stored row's id.
                    mConnectingDevice.id = device.id;
                    TMDB.getDB().updateDevice(device);
                }
            } else {
                // New
                TMDevice insert = new TMDevice(mConnectingDevice);
                if (uid != null) {
                    insert.uid = uid;
                }
                if (type != null) {
                    insert.type = type;
                }
                if (version != null) {
                    insert.version = version;
                }
                // The value insertDevice returns becomes the connecting object's id.
                mConnectingDevice.id = TMDB.getDB().insertDevice(insert);
            }

            gotoDeviceActivity(json);
        } else {
            hideLoading();
            showCenterSnackbar(this, getString(R.string.connect_failure));
        }
    }

    /**
     * Chooses the screen from the reply's type, compared ignoring case. For each known type this
     * view first stops listening to the transport. It then publishes the transport, wrapped in
     * that type's API, through a static setter, so the next screen uses the same open connection.
     * A non-zero auth opens the login screen with the device in the device extra; zero opens the
     * main screen directly. An unknown type opens nothing and leaves this view registered on the
     * connection.
     */
    private void gotoDeviceActivity(JSONObject deviceInfo) {
        String type = JSONOP.getJsonString(deviceInfo, "type");
        if ("AM".equalsIgnoreCase(type)) {
            mCurrentSDK.removeCallback(this);
            AMActivity.setAPI(new AMAPI(mCurrentSDK));
            int auth = JSONOP.getJsonInt(deviceInfo, "auth", 0);
            Intent intent;
            if (auth != 0) {
                intent = new Intent(getActivity(), AMLoginActivity.class);
                intent.putExtra("device", mConnectingDevice);
                mDeviceLauncher.launch(intent);
            } else {
                intent = new Intent(getActivity(), AMRtpActivity.class);
                mDeviceLauncher.launch(intent);
            }
        } else if ("PALite".equalsIgnoreCase(type)) {
            mCurrentSDK.removeCallback(this);
            PALiteActivity.setAPI(new PALiteAPI(mCurrentSDK));
            int auth = JSONOP.getJsonInt(deviceInfo, "auth", 0);
            Intent intent;
            if (auth != 0) {
                intent = new Intent(getActivity(), PALiteLoginActivity.class);
                intent.putExtra("device", mConnectingDevice);
                mDeviceLauncher.launch(intent);
            } else {
                intent = new Intent(getActivity(), PALiteGroupActivity.class);
                mDeviceLauncher.launch(intent);
            }
        } else if ("PAPro".equalsIgnoreCase(type)) {
            mCurrentSDK.removeCallback(this);
            PAProActivity.setAPI(new PAProAPI(mCurrentSDK));
            // Unlike the other types, a missing auth defaults to 1 here. A PAPro reply without
            // auth goes to login, while an AM, PALite or D26V reply without it skips login.
            int auth = JSONOP.getJsonInt(deviceInfo, "auth", 1);
            if (auth != 0) {
                // Login
                Intent intent = new Intent(getActivity(), PAProLoginActivity.class);
                if (mConnectingDevice != null) {
                    intent.putExtra("device", mConnectingDevice);
                }
                mDeviceLauncher.launch(intent);
            } else {
                Intent intent = new Intent(getActivity(), PAProSessionActivity.class);
                mDeviceLauncher.launch(intent);
            }
        } else if ("D26V".equalsIgnoreCase(type)) {
            mCurrentSDK.removeCallback(this);
            D26VActivity.setAPI(new D26VAPI(mCurrentSDK));
            int auth = JSONOP.getJsonInt(deviceInfo, "auth", 0);
            Intent intent;
            if (auth != 0) {
                intent = new Intent(getActivity(), D26VLoginActivity.class);
                if (mConnectingDevice != null) {
                    intent.putExtra("device", mConnectingDevice);
                }
                mDeviceLauncher.launch(intent);
            } else {
                intent = new Intent(getActivity(), D26VPreviewActivity.class);
                mDeviceLauncher.launch(intent);
            }
        }
    }

    /**
     * sdk code 00 uses TUTKSDK with data as the UID, and 01 uses P2PSDK with data as the URL. Any
     * other code leaves mCurrentSDK null, and the indicator is only shown and hidden again.
     */
    private void connectDevice(TMDevice device) {
        showLoading();
        mConnectingDevice = device;
        mCurrentSDK = null;
        if ("00".equalsIgnoreCase(device.sdk)) {
            // The earlier instance of the same transport is closed before it is replaced, so the
            // replaced instance does not stay connected.
            if (mTUTKSDK != null) {
                mTUTKSDK.disconnect();
                mTUTKSDK = null;
            }
            mTUTKSDK = new TUTKSDK();
            mTUTKSDK.setUID(device.data);
            mCurrentSDK = mTUTKSDK;
        } else if ("01".equalsIgnoreCase(device.sdk)) {
            if (mP2PSDK != null) {
                mP2PSDK.disconnect();
                mP2PSDK = null;
            }
            mP2PSDK = new P2PSDK();
            mP2PSDK.setUrl(device.data);
            mCurrentSDK = mP2PSDK;
        }

        if (mCurrentSDK != null) {
            // The callback is added before connect so that success or failure reported by connect
            // reaches this view. The cancel timer is restarted, so only the latest attempt's ten
            // seconds count.
            mCurrentSDK.addCallback(this);
            mCurrentSDK.connect();
            mHandler.removeMessages(MSG_CANCEL_CONNECT);
            mHandler.sendEmptyMessageDelayed(MSG_CANCEL_CONNECT, DEFAULT_TIMEOUT);
        } else {
            // SDK is null, donot connect.
            hideLoading();
        }
    }

    /**
     * Closes both transports, whichever one is active, and clears the current one.
     * mConnectingDevice and the pending timers are left as they are.
     */
    private void disconnectDevice() {
        if (mTUTKSDK != null) {
            mTUTKSDK.disconnect();
            mTUTKSDK = null;
        }
        if (mP2PSDK != null) {
            mP2PSDK.disconnect();
            mP2PSDK = null;
        }

        mCurrentSDK = null;
    }

    private void showLoading() {
        showLoading(DEFAULT_TIMEOUT);
    }

    /**
     * Schedules an automatic hide after timeout milliseconds and replaces any earlier schedule, so
     * the indicator does not stay up past the timeout when no answer comes.
     */
    private void showLoading(int timeout) {
        showParentLoading();
        mHandler.removeMessages(MSG_HIDE_LOADING);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, timeout);
    }

    /**
     * Cancels the scheduled hide before hiding, so that message cannot later hide an indicator
     * shown again in the meantime.
     */
    private void hideLoading() {
        mHandler.removeMessages(MSG_HIDE_LOADING);
        hideParentLoading();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so database changes made while the view was stopped appear.
        loadDevices();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pause();
    }

    // Load all devices from database. And notify to recyclerView to show.
    public void loadDevices() {
        ArrayList<TMDevice> list = TMDB.getDB().getAllDevices();
        // Replaces the adapter's whole list, then redraws every row.
        adapter.setDeviceList(list);
        adapter.notifyDataSetChanged();
    }

    // When long click an item. We will show a dialog to choose:
    // [Information] [Edit Name] [Delete] [Delete All]
    private void showEditItems(TMDeviceNode node) {
        RDAlertDialog dialog = new RDAlertDialog(getActivity());
        dialog.setTitle(node.device.name);
        // The item order fixes the positions handled below: 0 info, 1 rename, 2 delete, 3 delete
        // all. Reordering one side without the other runs the wrong action. The two delete entries
        // are drawn in red.
        dialog.setItems(
                new RDAlertDialog.RDAlertDialogItem(getString(R.string.information), Color.rgb(43, 43, 43)),
                new RDAlertDialog.RDAlertDialogItem(getString(R.string.edit_name), Color.rgb(43, 43, 43)),
                new RDAlertDialog.RDAlertDialogItem(getString(R.string.delete), Color.rgb(255, 0, 0)),
                new RDAlertDialog.RDAlertDialogItem(getString(R.string.delete_all_device), Color.rgb(255, 0, 0))
        );
        dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
            @Override
            public void onClickItem(int position) {
                if (position == 0) {
                    showInfo(node.device);
                } else if (position == 1) {
                    showEditDeviceName(node.device);
                } else if (position == 2) {
                    showDeleteDevice(node.device);
                } else if (position == 3) {
                    showDeleteAllDevice();
                }
            }
        });
        dialog.show();
    }

    public void showInfo(TMDevice device) {
        // Only fields that are not null get a line. For example, a device with just name Cam and
        // sdk 00 shows two lines, Name : Cam and SDK : 00.
        StringBuilder builder = new StringBuilder();
        if (device.name != null) {
            builder.append("Name").append(" : ").append(device.name).append("\n");
        }
        if (device.version != null) {
            builder.append("Version").append(" : ").append(device.version).append("\n");
        }
        if (device.data != null) {
            builder.append("Data").append(" : ").append(device.data).append("\n");
        }
        if (device.sdk != null) {
            builder.append("SDK").append(" : ").append(device.sdk).append("\n");
        }
        if (device.type != null) {
            builder.append("Type").append(" : ").append(device.type).append("\n");
        }
        if (device.uid != null) {
            builder.append("UID").append(" : ").append(device.uid).append("\n");
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setMessage(builder.toString());
        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.create().show();
    }

    public void showEditDeviceName(TMDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.please_input_device_name));
        EditText editText = new EditText(getActivity());
        // The field starts with the current name and the cursor at its end; an empty or null name
        // leaves the cursor at the start.
        editText.setText(device.name);
        if (device.name != null && device.name.length() > 0) {
            editText.setSelection(device.name.length());
        }
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is set on a copy, so the listed object keeps its old name until
                // loadDevices rebuilds the list from the database. An empty entry is saved as an
                // empty name.
                TMDevice newDevice = new TMDevice(device);
                newDevice.name = editText.getText().toString();
                TMDB.getDB().updateDevice(newDevice);
                loadDevices();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public void showDeleteDevice(TMDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.do_you_want_to_delete_device));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes only the stored record and reloads; an open connection is not touched.
                TMDB.getDB().deleteDevice(device);
                loadDevices();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    public void showDeleteAllDevice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.do_you_want_to_delete_all_devices));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears every stored device, then reloads so the list shows empty.
                TMDB.getDB().deleteAllDevices();
                loadDevices();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Callback for handling back key press. Hides the pop view if it is showing.
     *
     * @return false: unhandled.
     * true: handled, the pop view was hidden.
     */
    @Override
    public boolean onBackPressed() {
        if (popView != null && popView.getVisibility() == VISIBLE) {
            popView.setVisibility(GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // addLayout is the only view given this listener in setListeners.
        if (v == addLayout) {
            onClickAdd();
        }
    }

    private void onReadJson(JSONObject json) {
        String method = JSONOP.getJsonString(json, "method");

        // Only GetDeviceInfo replies are handled; frames with any other method are ignored while
        // this view is the callback.
        if ("GetDeviceInfo".equalsIgnoreCase(method)) {
            onGetDeviceInfo(json);
        }
    }

    // TMSDKCallback >>>>>>>>>>>
    @Override
    public void onConnectSuccess(TMSDK sdk) {
        // Builds the request {"id":1,"method":"GetDeviceInfo"} plus username and password when the
        // connecting device has them. The reply comes back through onReadCmd.
        JSONObject getJson = new JSONObject();
        JSONOP.putJsonInt(getJson, "id", 1);
        JSONOP.putJsonString(getJson, "method", "GetDeviceInfo");
        if (mConnectingDevice != null) {
            if (mConnectingDevice.username != null) {
                JSONOP.putJsonString(getJson, "username", mConnectingDevice.username);
            }
            if (mConnectingDevice.password != null) {
                JSONOP.putJsonString(getJson, "password", mConnectingDevice.password);
            }
        }
        // Sent on the transport that reported success, which is the passed sdk rather than
        // mCurrentSDK.
        sdk.sendJson(getJson);
    }

    @Override
    public void onConnectFailure(TMSDK sdk) {
        // Note: This callback will be run on background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Views are touched only on the UI thread. The cancel timer stays pending and
                // later closes the transports and clears mConnectingDevice.
                hideLoading();
                showCenterSnackbar(HomeDeviceView.this, getString(R.string.connect_failure));
            }
        });
    }

    @Override
    public void onDisconnected(TMSDK sdk) {
        // Note: This callback will be run on background thread.
    }

    @Override
    public void onReadCmd(TMSDK sdk, TMCmdFrame frame) {
        // Note: This callback will be run on background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The frame is converted inside the posted task on the UI thread, then dispatched
                // by method name.
                onReadJson(frame.toJson());
            }
        });
    }
}
