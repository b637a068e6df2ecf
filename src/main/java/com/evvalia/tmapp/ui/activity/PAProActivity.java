package com.evvalia.tmapp.ui.activity;

import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.papro.PAProAPI;

/**
 * Base for PAPro screens. They share one static API that the caller sets before starting them.
 */
public class PAProActivity extends BaseActivity {

    /**
     * Shared by every PAPro screen and null until setAPI is called. A null API makes onResume
     * close the screen.
     */
    private static PAProAPI sAPI = null;
    private boolean mAutoFinished = true;

    public static void setAPI(PAProAPI api) {
        sAPI = api;
    }

    public static PAProAPI getAPI() {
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

        // Closes the screen when no API, no SDK or an invalid SDK is present; subclasses that must
        // stay open call setAutoFinished(false).
        if (mAutoFinished && (sdk == null || !sdk.isValid())) {
            finish();
        }
    }
}
