/*
 * Checks the result AddDeviceActivity returns for each way of adding a device, reading its
 * finishing state, its result code and the TMDevice parcelled under DEVICE_KEY. setUp builds a new
 * activity for each test and tearDown destroys it. typeInManualDialog walks the two dialogs opened
 * from input_layout, a menu and then a text input, and idles the main looper so posted work such
 * as a snackbar runs. findText and assertSnackbar are package-level so the other screen tests can
 * reuse the view search.
 */
package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.db.TMDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The add-device jobs through the screen's own views: by code, by address, by QR scan, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /** A P2P code for 127.0.0.1:9000: version 00, sdk 01, length 0e, data, XOR check 4c. */
    static final String CODE = "00010e127.0.0.1:90004c";

    private ActivityController<AddDeviceActivity> mController;
    private AddDeviceActivity mActivity;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void validDeviceCodeReturnsTheDevice() {
        // Row 0 of the manual menu takes a device code.
        typeInManualDialog(0, CODE);
        assertDevice("01", "127.0.0.1:9000");
    }

    @Test
    public void invalidDeviceCodesShowInvalidCode() {
        // A wrong check digit, and a length field that is not hex.
        for (String code : new String[]{"00010e127.0.0.1:90004d", "0001zz127.0.0.1:90004c"}) {
            // Both codes go through the same activity; after each one it must show the snackbar
            // and stay open.
            typeInManualDialog(0, code);
            assertSnackbar(R.string.invalid_device_code);
            assertTrue(!mActivity.isFinishing());
        }
    }

    @Test
    public void ipAddressReturnsAP2PDevice() {
        // Row 1 takes a plain address, which becomes a device with sdk 01 and the address as its
        // data.
        typeInManualDialog(1, "127.0.0.1:9000");
        assertDevice("01", "127.0.0.1:9000");
    }

    @Test
    public void emptyIpAddressAsksForOne() {
        // An empty address gives the snackbar that asks for one.
        typeInManualDialog(1, "");
        assertSnackbar(R.string.please_input_device_ip_address);
    }

    @Test
    public void scannedCodeReturnsTheDevice() {
        mActivity.findViewById(R.id.qrcode_layout).performClick();
        // The QR button starts the barcode scanner for a result. Robolectric only records that
        // request, so the test answers it with receiveResult.
        ShadowActivity.IntentForResult scan = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // The scanner's reply carries the same code as the manual test, so both paths must give
        // the same device.
        shadowOf(mActivity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", CODE).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertDevice("01", "127.0.0.1:9000");
    }

    @Test
    public void backCancels() {
        mActivity.findViewById(R.id.back_layout).performClick();
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(mActivity).getResultCode());
    }

    /** Opens the manual-add menu, picks a row, types the text and presses OK. */
    private void typeInManualDialog(int row, String text) {
        mActivity.findViewById(R.id.input_layout).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView list = menu.findViewById(R.id.recyclerview);
        // AT_MOST lets the menu list take the rows' own height, up to 1200, which lays the rows
        // out so getChildAt can find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 1200);
        list.getChildAt(row).performClick();
        // The row click opens a second dialog, so getLatestDialog now returns the input dialog,
        // not the menu.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.edittext)).setText(text);
        input.findViewById(R.id.ok_textview).performClick();
        // Runs what the OK click posted to the main thread before the asserts read the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDevice(String sdk, String data) {
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        // The result intent is the data given to setResult; the device must be in it as a
        // parcelable.
        TMDevice device = (TMDevice) shadowOf(mActivity).getResultIntent()
                .getParcelableExtra(AddDeviceActivity.DEVICE_KEY);
        assertNotNull(device);
        assertEquals(sdk, device.sdk);
        assertEquals(data, device.data);
    }

    static void assertSnackbar(Activity activity, int text) {
        // The snackbar appears through posted work, so the looper is idled before the window's
        // views are searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("snackbar " + activity.getString(text),
                findText(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private void assertSnackbar(int text) {
        assertSnackbar(mActivity, text);
    }

    static TextView findText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches too. The search
        // is depth first and returns the first match, or null if nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
