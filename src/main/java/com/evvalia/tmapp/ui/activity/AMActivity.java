/*
 * Base for the AM screens: one static AMAPI shared by every subclass, which must be set before a
 * screen is created, plus a resume check that closes the screen when no valid SDK backs it.
 */
package com.evvalia.tmapp.ui.activity;

import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.am.AMAPI;

public class AMActivity extends BaseActivity {

    private static AMAPI sAPI = null;
    private boolean mAutoFinished = true;

    public static void setAPI(AMAPI api) {
        sAPI = api;
    }

    public static AMAPI getAPI() {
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

        // A null API or a null SDK counts as invalid, just like isValid returning false.
        if (mAutoFinished && (sdk == null || !sdk.isValid())) {
            finish();
        }
    }
}
