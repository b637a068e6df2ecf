/*
 * Lets the user pick a device to add, either by searching the local network, by typing a device
 * code or an address, or by scanning a QR code, and returns it as the activity result. On
 * creation, and again on each research tap, a background SearchThread broadcasts a JSON scan
 * request over UDP and listens on a second port for replies. Each reply whose code parses becomes
 * a TMDevice, which is handed to a SearchCallback that posts list and loading-view updates to the
 * UI thread. Only one search thread is kept: research and onPause cancel and join the old one
 * before dropping it. Codes from the dialog or from the scanner go through TMCode.parseCode, typed
 * addresses go through TMCode.createP2PDevice, and every successful path ends in finishWithDevice.
 */
package com.evvalia.tmapp.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.JSONOP;
import com.evvalia.tmapp.data.TMCode;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.binding.AddDeviceActivityBinding;
import com.evvalia.tmapp.ui.adapter.TMSearchDeviceAdapter;
import com.evvalia.tmapp.ui.dialog.RDAlertDialog;
import com.evvalia.tmapp.ui.dialog.RDInputDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extra key under which finishWithDevice stores the chosen device in the result intent, so the
     * calling activity reads it back with the same key.
     */
    public static final String DEVICE_KEY = "device";
    /**
     * Requests go out to this port, but replies are expected on RECV_PORT, so the receive socket
     * binds that port itself while the send socket takes any free local port.
     */
    private final static int SEND_PORT = 19980;
    private final static int RECV_PORT = 19981;
    /**
     * Where search requests go: the limited broadcast address unless the tmapp.search.address
     * setting names another.
     */
    private final static String SEARCH_ADDRESS = System.getProperty("tmapp.search.address", "255.255.255.255");

    private AddDeviceActivityBinding binding = null;
    /**
     * Thread running the current search. It is replaced on each research and set to null by
     * onPause, so it is null while the activity is paused.
     */
    private SearchThread mSearchThread = null;
    private TMSearchDeviceAdapter mAdapter = null;

    /**
     * Holds the last code rejected in the code dialog so that reopening the dialog fills it in
     * again; it is cleared once a code parses.
     */
    private String mLastDeviceCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init data binding.
        binding = new AddDeviceActivityBinding(this);

        // Init status and navigation bar.
        setStatusBarTransparent();
        setNavigationBarWhite();
        setStatusBarTextStyleDark(true);
        setNavigationBarKeyStyleDark(true);

        // Create UI components.
        setupViews();
        // Must follow setupViews, because it attaches the item listener to mAdapter, which
        // setupViews creates.
        setListeners();

        // Search devices
        this.onClickResearch();
    }

    private void setupViews() {
        this.mAdapter = new TMSearchDeviceAdapter(this);
        this.mAdapter.setRecyclerView(binding.recyclerView);
    }

    private void setListeners() {
        this.setupViewsListener(this,
                new View[]{
                        binding.backLayout,
                        binding.researchLayout,
                        binding.manualAddLayout,
                        binding.scanAddLayout
                });

        this.mAdapter.setItemClickListener(new TMSearchDeviceAdapter.ItemClickListener() {
            @Override
            public void onClickItem(int index) {
                // The index is a position in the adapter, so the tapped row's device is taken
                // straight from the adapter's item.
                TMDevice device = mAdapter.getItem(index).device;
                finishWithDevice(device);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancelling and then joining the old thread lets its run finish and close its socket on
     * RECV_PORT before the new thread binds the same port. The join runs on the UI thread, but
     * cancel closes the receive socket so that the old loop stops waiting.
     */
    private void onClickResearch() {
        // Stop the search thread.
        if (this.mSearchThread != null) {
            this.mSearchThread.cancel();
            this.mSearchThread.waitUntilDone();
            this.mSearchThread = null;
        }

        // Start new search thread.
        this.mSearchThread = new SearchThread(this.getActivity());
        // All three callbacks are invoked on the search thread, so each one wraps its work in
        // runOnUiThread before touching the adapter or the views.
        this.mSearchThread.setCallback(new SearchCallback() {
            @Override
            public void onSearchBegan() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.clear();
                        mAdapter.notifyDataSetChanged();
                        binding.showLoading();
                    }
                });
            }

            @Override
            public void onSearchDevice(TMDevice device) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first device found switches the screen from the loading view to the
                        // list.
                        binding.showRecyclerView();
                        binding.hideLoading();
                        // The same device can answer in both send rounds or more than once, so
                        // duplicates are dropped here.
                        if (!mAdapter.containsDevice(device)) {
                            mAdapter.insertDevice(device);
                        }
                    }
                });
            }

            @Override
            public void onSearchEnded() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.hideLoading();
                        // Check devices count
                        if (mAdapter.getItemCount() > 0) {
                            binding.showRecyclerView();
                        } else {
                            binding.showNoDevices();
                        }
                    }
                });
            }
        });
        this.mSearchThread.start();
    }

    private void finishWithDevice(TMDevice device) {
        Intent intent = new Intent();
        // For an object value, putExtra requires a Parcelable or Serializable type, so TMDevice
        // has to stay one of these for this call to compile.
        intent.putExtra(DEVICE_KEY, device);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showInputDeviceCode() {
        RDInputDialog dialog = new RDInputDialog(this.getActivity());
        dialog.setTitle(this.getString(R.string.please_input_device_code));
        dialog.setInputText(this.getString(R.string.device_code));
        dialog.setEditText(this.mLastDeviceCode);
        dialog.setEditTextHint("");
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deviceCode = dialog.getEditText();
                TMDevice device = new TMDevice();
                // Here any nonzero return counts as invalid. toDevice in the search thread rejects
                // only negative returns, so a positive result is treated differently on the two
                // paths.
                int ret = TMCode.parseCode(deviceCode, device);
                if (ret != 0) {
                    // Record the last one.
                    mLastDeviceCode = deviceCode;
                    showSnackbar(binding.root, getString(R.string.invalid_device_code));
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    mLastDeviceCode = null;
                    // Finish with device.
                    finishWithDevice(device);
                }
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showInputAddress() {
        RDInputDialog dialog = new RDInputDialog(this.getActivity());
        dialog.setTitle(this.getString(R.string.please_input_device_ip_address));
        dialog.setInputText(this.getString(R.string.ip_address));
        // The hint shows the host:port form. The entered text is passed to createP2PDevice
        // unchanged; the only check made here is for an empty string.
        dialog.setEditTextHint("192.168.1.1:9000");
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ipText = dialog.getEditText();
                // Check the string
                if (ipText.isEmpty()) {
                    // Show error
                    dialog.dismiss();
                    showSnackbar(binding.root, getString(R.string.please_input_device_ip_address));
                    return;
                }
                dialog.dismiss();
                // Create a device from the address.
                TMDevice device = TMCode.createP2PDevice(ipText);
                finishWithDevice(device);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void onClickManualAdd() {
        RDAlertDialog dialog = new RDAlertDialog(this.getActivity());
        dialog.setTitle(this.getString(R.string.please_select_device_type));
        dialog.setItems(
                new RDAlertDialog.RDAlertDialogItem(this.getString(R.string.device_code), this.getColor(R.color.text_black)),
                new RDAlertDialog.RDAlertDialogItem(this.getString(R.string.ip_address), this.getColor(R.color.text_black))
        );
        dialog.setCancelColor(Color.RED);
        dialog.setOnItemClickListener(new RDAlertDialog.OnItemClickListener() {
            @Override
            public void onClickItem(int index) {
                // Indexes follow the setItems order above: 0 is the device code entry and 1 is the
                // IP address entry.
                if (index == 0) {
                    showInputDeviceCode();
                } else if (index == 1) {
                    showInputAddress();
                }
            }
        });
        dialog.show();
    }

    private void onClickScanAdd() {
        // Starts the barcode scanner activity, limited to QR codes with the beep and image capture
        // off. The scanned text comes back through onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt(this.getString(R.string.please_scan_the_qrcode));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop the search thread.
        if (this.mSearchThread != null) {
            this.mSearchThread.cancel();
            this.mSearchThread.waitUntilDone();
            this.mSearchThread = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == binding.backLayout) {
            this.onBackPressed();
        } else if (view == binding.researchLayout) {
            this.onClickResearch();
        } else if (view == binding.manualAddLayout) {
            this.onClickManualAdd();
        } else if (view == binding.scanAddLayout) {
            this.onClickScanAdd();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult gives null for request codes that do not belong to the scanner, and
        // those results are passed on to super. Null contents mean the scan was cancelled, which
        // is ignored here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null ) {
            if (result.getContents() != null) {
                String contents = result.getContents();
                TMDevice device = new TMDevice();
                int ret = TMCode.parseCode(contents, device);
                if (ret != 0) {
                    showCenterSnackbar(binding.root, getString(R.string.invalid_device_code));
                } else {
                    finishWithDevice(device);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Called from SearchThread in order: one onSearchBegan, zero or more onSearchDevice, then one
     * onSearchEnded.
     */
    private interface SearchCallback {
        void onSearchBegan();
        void onSearchDevice(TMDevice device);
        void onSearchEnded();
    }

    private static class SearchThread extends Thread {
        /**
         * Set true in the constructor, so a cancel made before start still makes every receive
         * loop return at once.
         */
        private AtomicBoolean mRunning = new AtomicBoolean();
        private DatagramSocket mSendSocket = null;
        private DatagramSocket mRecvSocket = null;
        private WifiManager.MulticastLock mMulticastLock = null;
        private Context mContext;
        private SearchCallback mCallback = null;

        public SearchThread(Context context) {
            this.mContext = context;
            this.mRunning.set(true);
        }

        @Override
        public void run() {
            if (this.mCallback != null) {
                this.mCallback.onSearchBegan();
            }

            createSendSocket();
            createRecvSocket();

            sendSearchPacket();
            // The count only includes devices that reached a callback, so without a callback the
            // retry always runs.
            int count = recvSearchPacket(1000 * 2);
            if (count == 0 && this.mRunning.get()) {
                Log.e("Search", "search again");
                sendSearchPacket();
                recvSearchPacket(3000);
            }

            closeRecvSocket();
            closeSendSocket();

            if (this.mCallback != null) {
                this.mCallback.onSearchEnded();
            }

            Log.e("Search", "Recv Done");
        }

        /**
         * Closing the receive socket makes a blocked receive return at once instead of waiting out
         * its timeout; the search thread itself lets go of the socket when it ends.
         */
        public void cancel() {
            // The flag is cleared before the socket is closed, so a receive that fails because of
            // the close returns to a loop check that already sees false.
            this.mRunning.set(false);
            if (mRecvSocket != null) {
                try {
                    mRecvSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * An interrupt is caught and only printed, so in that case this can return before run has
         * finished.
         */
        public void waitUntilDone() {
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void createSendSocket() {
            try {
                // Binds any free local port. Broadcast must be enabled for a send to the limited
                // broadcast address to be allowed.
                this.mSendSocket = new DatagramSocket();
                this.mSendSocket.setBroadcast(true);
                this.mSendSocket.setReuseAddress(true);
                this.mSendSocket.setSoTimeout(100);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        private void closeSendSocket() {
            if (this.mSendSocket != null) {
                this.mSendSocket.close();
                this.mSendSocket = null;
            }
        }

        /**
         * The request is the JSON text {"method":"scan","user":"android"} in UTF-8, sent to
         * SEARCH_ADDRESS on SEND_PORT.
         */
        private void sendSearchPacket() {
            InetAddress addr = null;
            try {
                // A literal address resolves without a network lookup. If resolution fails anyway,
                // no request is sent for this round.
                addr = InetAddress.getByName(SEARCH_ADDRESS);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (addr == null) {
                return;
            }

            JSONObject jsonObject = new JSONObject();
            JSONOP.putJsonString(jsonObject, "method", "scan");
            JSONOP.putJsonString(jsonObject, "user", "android");

            String message = jsonObject.toString();
            final byte[] data = message.getBytes(StandardCharsets.UTF_8);

            DatagramPacket packet = new DatagramPacket(data, data.length, addr, SEND_PORT);
            try {
                this.mSendSocket.send(packet);
                Log.e("Search", "Send Message = " + message);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void createRecvSocket() {
            try {
                // The socket is created unbound so that address reuse can be set before bind,
                // which is the only point where it takes effect.
                this.mRecvSocket = new DatagramSocket(null);
                this.mRecvSocket.setReuseAddress(true);
                this.mRecvSocket.setBroadcast(true);
                // The 100 ms timeout makes receive return regularly, so the loop can recheck the
                // cancel flag and the deadline.
                this.mRecvSocket.setSoTimeout(100);

                InetSocketAddress address = new InetSocketAddress("0.0.0.0", RECV_PORT);
                this.mRecvSocket.bind(address);
            } catch (SocketException e) {
                e.printStackTrace();
                // A null socket makes recvSearchPacket return 0 right away instead of throwing.
                this.mRecvSocket = null;
            }
        }

        private void closeRecvSocket() {
            if (this.mRecvSocket != null) {
                this.mRecvSocket.close();
                this.mRecvSocket = null;
            }
        }

        /**
         * Receives until the deadline passes or the search is cancelled, and returns the number of
         * devices reported. A timeout of 0 or less means no deadline; 2000 means a deadline of now
         * plus 2000 ms, checked after each receive of up to 100 ms.
         */
        private int recvSearchPacket(long timeout) {
            // Make sure we have a socket to receive from.
            if (this.mRecvSocket == null) {
                return 0;
            }
            int count = 0;

            // Calculate the deadline.
            long deadLine;
            if (timeout > 0) {
                deadLine = System.currentTimeMillis() + timeout;
            } else {
                deadLine = Long.MAX_VALUE;
            }

            while (this.mRunning.get() && System.currentTimeMillis() <= deadLine) {
                // Attempt to receive.
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                // Timeouts and a socket closed by cancel both end up here and are ignored; the
                // checks below detect that no datagram arrived.
                try {
                    this.mRecvSocket.receive(packet);
                } catch (IOException e) {
                }

                // After a failed receive the packet keeps its constructed state: length 1024 and
                // no address, so a port of -1. The port test therefore skips the empty case, and
                // the 1 ms sleep avoids a busy spin.
                if (packet.getLength() <= 0 || packet.getPort() <= 0) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                // Convert to string.
                if (packet.getLength() < data.length) {
                    // The String below is bounded by getLength anyway, so this terminator does not
                    // affect the decoded text.
                    data[packet.getLength()] = 0;
                }
                // Decoded with the platform default charset, whereas the request is encoded
                // explicitly as UTF-8.
                String message = new String(packet.getData(), 0, packet.getLength());
                Log.e("Search", "Read Message = " + message);

                // Convert to json object and process it.
                TMDevice tmDevice = this.toDevice(message);
                if (tmDevice != null) {
                    // Callback
                    if (mCallback != null) {
                        // Only devices actually delivered to a callback are counted.
                        count++;
                        mCallback.onSearchDevice(tmDevice);
                    }
                }
            }

            return count;
        }

        /**
         * A datagram that is not valid JSON yields null and is dropped by the receive loop.
         */
        private TMDevice toDevice(String message) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonObject == null) {
                return null;
            }
            return this.toDevice(jsonObject);
        }

        /**
         * A reply needs a non-empty code that parseCode does not reject. The name, type, uid and
         * version are assigned after parsing, so the reply's values replace anything the code
         * itself set for those fields.
         */
        private TMDevice toDevice(JSONObject jsonObject) {
            // Get values
            String name = JSONOP.getJsonString(jsonObject, "name");
            String type = JSONOP.getJsonString(jsonObject, "type");
            String version = JSONOP.getJsonString(jsonObject, "version");
            String code = JSONOP.getJsonString(jsonObject, "code");
            String uid = JSONOP.getJsonString(jsonObject, "uid");
            if (code == null || code.isEmpty()) {
                return null;
            }

            // To device
            TMDevice device = new TMDevice();
            int ret = TMCode.parseCode(code, device);
            if (ret < 0) {
                return null;
            }
            device.name = name;
            device.type = type;
            device.uid = uid;
            device.version = version;
            return device;
        }

        /**
         * Must be called before start, since run reads mCallback at its very beginning. Setting it
         * before Thread.start makes it visible to the new thread.
         */
        public void setCallback(SearchCallback callback) {
            this.mCallback = callback;
        }
    }
}
