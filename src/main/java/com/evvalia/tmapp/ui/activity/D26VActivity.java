package com.evvalia.tmapp.ui.activity;

import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.d26v.D26VAPI;

/**
 * Base for D26V screens. They share one static API, which the caller sets before starting any of
 * them.
 */
public class D26VActivity extends BaseActivity {

    /**
     * Null until setAPI is called. A null API makes onResume close the screen.
     */
    private static D26VAPI sAPI = null;
    private boolean mAutoFinished = true;

    public static void setAPI(D26VAPI api) {
        sAPI = api;
    }

    public static D26VAPI getAPI() {
        return sAPI;
    }

    public void setAutoFinished(boolean autoFinished) {
        mAutoFinished = autoFinished;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TMSDK sdk = null;

        if (sAPI != null) {
            sdk = sAPI.getSDK();
        }

        // Closes the screen when no API, no SDK or an invalid SDK is present; the login screen
        // stays open by calling setAutoFinished(false).
        if (mAutoFinished && (sdk == null || !sdk.isValid())) {
            finish();
        }
    }
}
