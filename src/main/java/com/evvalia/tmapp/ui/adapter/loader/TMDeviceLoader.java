/*
 * Loads device tasks and receives connection callbacks from the device SDK. For a device whose sdk
 * code is "00", it creates a TUTKSDK with the device's data as the UID, registers this loader as
 * the callback, keeps the SDK in mSDK and starts the connection.
 */
package com.evvalia.tmapp.ui.adapter.loader;

import android.content.Context;

import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.tutk.TUTKSDK;

public class TMDeviceLoader extends TasksLoader<TMDeviceTask> implements TMSDK.TMSDKCallback {

    /**
     * Holds the SDK most recently created by tryConnectDevice.
     */
    private TMSDK mSDK = null;

    public TMDeviceLoader(Context context) {
        super(context);
    }

    @Override
    public void loadTask(TMDeviceTask task, String tag) {

    }


    private boolean tryConnectDevice(TMDevice device) {
        // The sdk code is compared ignoring case.
        if ("00".equalsIgnoreCase(device.sdk)) {
            TUTKSDK sdk = new TUTKSDK();
            sdk.setUID(device.data);
            sdk.addCallback(this);

            mSDK = sdk;

            sdk.connect();
        } else if ("01".equalsIgnoreCase(device.sdk)) {

        }


        return false;
    }

    private void cancelConnectDevice(TMDevice device) {

    }




    @Override
    public void onConnectSuccess(TMSDK sdk) {

    }

    @Override
    public void onConnectFailure(TMSDK sdk) {

    }

    @Override
    public void onDisconnected(TMSDK sdk) {

    }

    @Override
    public void onReadCmd(TMSDK sdk, TMCmdFrame cmd) {

    }
}
