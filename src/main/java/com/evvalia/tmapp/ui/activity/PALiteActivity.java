/*
 * Base class for PALite screens. It holds one static PALiteAPI that all of them share, which
 * setAPI stores and getAPI returns. On each resume, if auto-finish is on (the default) and there
 * is no API, or its SDK is missing or invalid, the screen closes itself.
 */
package com.evvalia.tmapp.ui.activity;

import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.palite.PALiteAPI;

public class PALiteActivity extends BaseActivity {
    public static void setAPI(PALiteAPI api) {
        sAPI = api;
    }

    public static PALiteAPI getAPI() {
        return sAPI;
    }

    public void setAutoFinished(boolean autoFinished) {
        this.mAutoFinished = autoFinished;
    }

    @Override
    protected void onResume() {
        super.onResume();
        TMSDK sdk = null;
        if (sAPI != null) {
            sdk = sAPI.getSDK();
        }
        // Both a null API and a null SDK count as invalid.
        if (mAutoFinished && (sdk == null || !sdk.isValid())) {
            finish();
        }
    }

    private boolean mAutoFinished = true;

    private static PALiteAPI sAPI = null;
}
