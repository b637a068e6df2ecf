package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.home.HomeDeviceView;
import com.evvalia.tmapp.ui.adapter.TMDeviceAdapter;
import com.evvalia.tmapp.ui.adapter.loader.TMDeviceOnlineThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.device.DeviceStandIn;

/**
 * The home jobs from the manifest's launcher activity (RDApplication first), against device
 * stand-ins on loopback; devices are saved through the app's own TMDB.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static final int GREEN = 0xFF2BAF30;
    private static final int GREY = 0xFFBBC3BB;

    private final List<DeviceStandIn> mStandIns = new ArrayList<>();
    /**
     * Controllers built by launch() or by a test itself, all torn down after each test.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /**
     * Set by launch(); it stays null in tests that never show the home screen, which tearDown
     * checks for.
     */
    private Activity mHome;
    private RecyclerView mList;

    @After
    public void tearDown() {
        if (mHome != null) {
            // The app never stops the online thread of its adapter.
            ((HomeDeviceView) mHome.findViewById(R.id.home_device_view)).adapter.release();
        }
        // pause, stop and destroy are called in the lifecycle's own order for each controller.
        for (ActivityController<?> c : mControllers) {
            c.pause().stop().destroy();
        }
        for (DeviceStandIn d : mStandIns) {
            d.close();
        }
        // The property is process-wide, so a value left here would reach later tests in the same
        // JVM.
        System.clearProperty("com.tutk.IOTC.server");
    }

    @Test
    public void startListsSavedDevicesByTypeWithOnlineDots() throws Exception {
        DeviceStandIn am = standIn("AM", false);
        DeviceStandIn gone = standIn("D26V", false);
        gone.close();
        System.setProperty("com.tutk.IOTC.server", "127.0.0.1:" + am.getTutkPort());
        // The saving order (PAPro, AM, D26V, AM) differs from the grouped order asserted below.
        // sdk "01" is paired with a URL and "00" with a UID.
        TMDevice[] saved = {save("PAPro", "01", gone.getUrl()), save("AM", "00", am.getUid()),
                save("D26V", "00", gone.getUid()), save("AM", "01", am.getUrl())};
        // RDApplication opened the database (the devices above are saved in it) and started TUTK.
        launch();
        // Waiting for the dots also ensures every row has been laid out and bound, because dot()
        // lays the list out.
        Waits.until(5000, () -> dot(saved[0]) == GREY && dot(saved[1]) == GREEN
                && dot(saved[2]) == GREY && dot(saved[3]) == GREEN);
        // Grouped by type under a title each, every device with its type's picture.
        StringBuilder shown = new StringBuilder();
        // Title rows are plain TextViews; device rows are layouts holding an image.
        for (int i = 0; i < mList.getAdapter().getItemCount(); i++) {
            View item = mList.findViewHolderForAdapterPosition(i).itemView;
            if (item instanceof TextView) {
                shown.append(((TextView) item).getText()).append(":");
            } else {
                // The picture index is 0 for AM, 1 for D26V and 2 for PAPro, or -1 if the row
                // shows none of them.
                shown.append(picture(item, R.drawable.am, R.drawable.d26v, R.drawable.papro)).append(" ");
            }
        }
        // Worked case: the AM title is followed by two AM rows showing picture 0, giving "AM:0 0
        // ". Then come "D26V:1 " and "PAPro:2 ", so the groups come out AM, D26V, PAPro whatever
        // the saving order.
        assertEquals("AM:0 0 D26V:1 PAPro:2 ", shown.toString());
    }

    @Test
    public void addOpensTheAddScreenThenSavesAndOpensTheReturnedDevice() throws Exception {
        DeviceStandIn palite = standIn("PALite", false);
        launch();
        // The add button must start the add screen for a result, which the next two lines pick up.
        mHome.findViewById(R.id.add_device_layout).performClick();
        Intent add = shadowOf(mHome).getNextStartedActivityForResult().intent;
        assertEquals(AddDeviceActivity.class.getName(), add.getComponent().getClassName());
        // What the add screen returns for an address.
        TMDevice device = new TMDevice();
        device.sdk = "01";
        device.data = palite.getUrl();
        // Delivers the result to the home activity as if the add screen had finished with
        // RESULT_OK.
        shadowOf(mHome).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra(AddDeviceActivity.DEVICE_KEY, device));
        assertEquals(PALiteGroupActivity.class.getName(), nextStarted().intent.getComponent().getClassName());
        List<TMDevice> all = TMDB.getDB().getAllDevices();
        assertEquals(1, all.size());
        assertEquals(palite.getUid() + " PALite 1.0.0 " + palite.getUrl(),
                all.get(0).uid + " " + all.get(0).type + " " + all.get(0).version + " " + all.get(0).data);
    }

    @Test
    public void openSavedDevicesByUrlAndByUid() throws Exception {
        // For each type, index 0 is the screen expected without login and index 1 the login
        // screen.
        String[] types = {"AM", "PALite", "PAPro", "D26V"};
        Class<?>[][] screens = {{AMRtpActivity.class, AMLoginActivity.class},
                {PALiteGroupActivity.class, PALiteLoginActivity.class},
                {PAProSessionActivity.class, PAProLoginActivity.class},
                {D26VPreviewActivity.class, D26VLoginActivity.class}};
        List<Object[]> opens = new ArrayList<>();
        for (int t = 0; t < types.length; t++) {
            for (int auth = 0; auth < 2; auth++) {
                DeviceStandIn d = standIn(types[t], auth == 1);
                opens.add(new Object[]{save(types[t], "01", d.getUrl()), d, screens[t][auth]});
                opens.add(new Object[]{save(types[t], "00", d.getUid()), d, screens[t][auth]});
            }
        }
        DeviceStandIn gone = standIn("AM", false);
        gone.close();
        TMDevice refusing = save("AM", "01", gone.getUrl());
        launch();
        for (Object[] open : opens) {
            TMDevice device = (TMDevice) open[0];
            System.setProperty("com.tutk.IOTC.server", "127.0.0.1:" + ((DeviceStandIn) open[1]).getTutkPort());
            row(device).performClick();
            // Opening a row connects first, so the started activity is polled for rather than read
            // at once.
            ShadowActivity.IntentForResult started = nextStarted();
            assertEquals(device.type + " " + device.sdk, ((Class<?>) open[2]).getName(),
                    started.intent.getComponent().getClassName());
            // A cancelled result returns the home screen from the device screen before the next
            // row is clicked.
            shadowOf(mHome).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        }
        row(refusing).performClick();
        // The failure shows as connect_failure text in the window, and no screen may be started.
        Waits.until(5000, () -> AddDeviceActivityTest.findText(mHome.getWindow().getDecorView(),
                mHome.getString(R.string.connect_failure)) != null);
        assertNull(shadowOf(mHome).getNextStartedActivityForResult());
    }

    @Test
    public void longPressMenuShowsInformationRenamesAndDeletes() throws Exception {
        DeviceStandIn am = standIn("AM", false);
        // Every field is set, so the information dialog shows each one.
        TMDevice hall = new TMDevice();
        hall.name = "Hall";
        hall.version = "1.0";
        hall.uid = "U1";
        hall.type = "AM";
        hall.sdk = "01";
        hall.data = am.getUrl();
        hall.id = TMDB.getDB().insertDevice(hall);
        TMDevice other = save("AM", "00", "U2");
        TMDevice third = save("PALite", "00", "U3");
        launch();
        // Every dot settled: no row changes under the long press.
        Waits.until(5000, () -> dot(hall) == GREEN && dot(other) == GREY && dot(third) == GREY);

        // Menu items as used here: 0 shows information, 1 renames, 2 deletes the device, and 3 is
        // checked below.
        menu(hall, 0);
        // Fields appear one per line as "Label : value", in the order Name, Version, Data, SDK,
        // Type, UID.
        assertEquals("Name : Hall\nVersion : 1.0\nData : " + am.getUrl() + "\nSDK : 01\nType : AM\nUID : U1\n",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        menu(hall, 1);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).setText("Lobby");
        confirm();
        assertEquals("Lobby", TMDB.getDB().getDeviceById(hall.id).name);
        assertEquals("Lobby", ((TextView) row(hall).findViewById(R.id.name_textview)).getText().toString());

        menu(other, 2);
        confirm();
        assertNull(TMDB.getDB().getDeviceById(other.id));
        assertNull(row(other));
        // Before the delete the list held 5 items: AM title, hall, other, PALite title, third.
        // Removing other leaves 4.
        assertEquals(4, mList.getAdapter().getItemCount());

        // Item 3 on hall, once confirmed, leaves no saved device and no list item at all, third
        // included.
        menu(hall, 3);
        confirm();
        assertTrue(TMDB.getDB().getAllDevices().isEmpty());
        assertEquals(0, mList.getAdapter().getItemCount());
        // No long press opened the device.
        assertNull(am.getLastCommand("GetDeviceInfo"));
    }

    @Test
    public void leavingADeviceScreenDisconnectsIt() throws Exception {
        DeviceStandIn am = standIn("AM", false);
        TMDevice device = save("AM", "01", am.getUrl());
        launch();
        row(device).performClick();
        Intent intent = nextStarted().intent;
        // The started intent is only recorded, so the device screen is built from it here.
        ActivityController<AMRtpActivity> c = Robolectric.buildActivity(AMRtpActivity.class, intent).setup();
        mControllers.add(c);
        assertTrue(AMActivity.getAPI().getSDK().isValid());
        c.get().findViewById(R.id.back_layout).performClick();
        assertTrue(c.get().isFinishing());
        // The device screen's own result code and data go back to the home screen, whose result
        // handling must end the connection.
        shadowOf(mHome).receiveResult(intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        assertFalse(AMActivity.getAPI().getSDK().isValid());
    }

    @Test
    public void onlineThreadStopsRightAfterAStartOrASecondStart() throws Exception {
        // The loop runs 100 rounds of start, start, stop on one background thread. A timed join
        // lets the test fail instead of hanging.
        Thread user = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                TMDeviceOnlineThread online = new TMDeviceOnlineThread();
                online.start();
                online.start();
                online.stop();
            }
        });
        user.start();
        user.join(30000);
        assertFalse("start or stop hung", user.isAlive());
    }

    ///// helpers /////
    private DeviceStandIn standIn(String type, boolean auth) throws IOException {
        DeviceStandIn d = new DeviceStandIn(type).setUid(type + mStandIns.size()).setPort(0)
                .setSearchPorts(-1, 0).setTutkPort(0).setAuth(auth, "admin", "123").start();
        mStandIns.add(d);
        return d;
    }

    private static TMDevice save(String type, String sdk, String data) {
        TMDevice device = new TMDevice();
        device.type = type;
        device.sdk = sdk;
        device.data = data;
        // The id returned by the insert is kept so that row() can find the device's row.
        device.id = TMDB.getDB().insertDevice(device);
        return device;
    }

    /** Starts the manifest's launcher activity as a launcher does. */
    private void launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the manifest rather than named, and setup() then
        // runs create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        ActivityController<?> c = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
        mControllers.add(c);
        mHome = (Activity) c.get();
        mList = mHome.findViewById(R.id.recyclerview);
        // The storage permission request of onCreate.
        assertNull(shadowOf(mHome).getNextStartedActivityForResult().intent.getComponent());
        assertNull(shadowOf(mHome).getNextStartedActivityForResult());
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // A one-element array lets the lambda hand back the non-null result it polled for up to 5
        // s.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Waits.until(5000, () -> (started[0] = shadowOf(mHome).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    /** The device's row, laid out tall enough that every row is shown; null if not listed. */
    private View row(TMDevice device) {
        // An exact 600x4000 layout makes the RecyclerView bind a holder for every row before
        // positions are searched.
        mList.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        mList.layout(0, 0, 600, 4000);
        TMDeviceAdapter adapter = (TMDeviceAdapter) mList.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Title rows carry no device, so they are skipped before the ids are compared.
            if (adapter.getItem(i).device != null && adapter.getItem(i).device.id == device.id) {
                return mList.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    private int dot(TMDevice device) {
        return ((ColorDrawable) row(device).findViewById(R.id.online_imageview).getBackground()).getColor();
    }

    /** Which of the pictures the row shows, by index. */
    private int picture(View row, int... pictures) {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) row.findViewById(R.id.imageview)).getDrawable();
        for (int i = 0; i < pictures.length; i++) {
            // Bitmaps are compared by content with sameAs, since the drawable instances differ.
            if (shown.getBitmap().sameAs(((BitmapDrawable) ContextCompat.getDrawable(mHome, pictures[i])).getBitmap())) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses the row by touch, checks it only showed the menu, and picks an item of it. */
    private void menu(TMDevice device, int item) {
        View row = row(device);
        long now = SystemClock.uptimeMillis();
        // A touch down, one second of main-looper time (beyond the long-press timeout), then an up
        // with the same down time: a long press by touch, not performLongClick.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The loading view stays GONE only if the press did not start opening the device.
        assertEquals("long press opened the device", View.GONE, mHome.findViewById(R.id.loading_view).getVisibility());
        RecyclerView items = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerview);
        // The menu's list is laid out by hand so that the child at the item index exists to be
        // clicked.
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 600, 1200);
        items.getChildAt(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
