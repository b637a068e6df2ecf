/*
 * Opens AddDeviceActivity and waits on its LAN search. With a DeviceStandIn named Hall running, a
 * row for it appears and clicking the row returns that device; with none running, the empty-state
 * layout shows.
 */
package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.db.TMDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.device.DeviceStandIn;

/** The LAN search, sent to this machine (tmapp.search.address) where a stand-in answers. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceSearchTest {
    @Test
    public void foundDeviceIsListedAndReturned() throws Exception {
        // The device answers the search as type PALite under the name Hall; the result below must
        // carry that type and the device's URL.
        DeviceStandIn device = new DeviceStandIn("PALite").setPort(0).setName("Hall").start();
        try {
            ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
            AddDeviceActivity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            // Rows appear as search replies come in, so the test waits up to 6 s for the first
            // one.
            Waits.until(6000, () -> list.getAdapter().getItemCount() > 0);
            list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 600, 1200);
            // The list is laid out first so its rows exist as children; the check reads the last
            // one.
            View row = list.getChildAt(list.getChildCount() - 1);
            assertEquals("Hall", ((TextView) row.findViewById(R.id.name_textview)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.imageview)).getDrawable());

            row.performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // Clicking the row sets RESULT_OK, with the found device as the result.
            TMDevice found = shadowOf(activity).getResultIntent().getParcelableExtra(AddDeviceActivity.DEVICE_KEY);
            assertEquals("01", found.sdk);
            assertEquals(device.getUrl(), found.data);
            assertEquals("PALite", found.type);
            // Destroyed inside the try, so the screen is gone before finally closes the device.
            controller.pause().stop().destroy();
        } finally {
            device.close();
        }
    }

    @Test
    public void noDeviceShowsTheEmptyState() {
        ActivityController<AddDeviceActivity> controller = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        View noDevices = controller.get().findViewById(R.id.no_devices_layout);
        // With no device running, the search ends with the empty layout shown; the wait allows up
        // to 8 s.
        Waits.until(8000, () -> noDevices.getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
    }
}
