/*
 * Drives the AM screens under Robolectric against a DeviceStandIn started per test, checking both
 * what the views show and the JSON commands the device logged. Each test first calls open, which
 * starts the device, connects a P2PSDK and hands AMActivity a static AMAPI over it; every screen
 * launched afterwards uses that API. launch records each ActivityController in mControllers, so
 * tearDown can destroy whatever a test left alive before it disconnects the SDK, closes the device
 * and releases TMDB. Rows are read through row, which lays the list out at 600×1200 so rows exist
 * as child views, and command counts come from the device's log through count.
 */
package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.data.am.AMRtpInfo;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.adapter.AMRtpAdapter;
import com.evvalia.tmsdk.am.AMAPI;
import com.evvalia.tmsdk.p2p.P2PSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import stubs.device.DeviceStandIn;

/**
 * The AM jobs against the device stand-in, opened as HomeDeviceView opens them: an AMAPI over a
 * connected P2PSDK, then the login or the RTP list; the info screen is opened from a list row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AMActivityTest {
    /**
     * Set by open; tearDown skips it while it is null, as when open throws before the device has
     * started.
     */
    private DeviceStandIn mDevice;
    private P2PSDK mSDK;
    /**
     * Every controller made by launch, in launch order; controllerOf looks activities up here and
     * tearDown destroys the ones still alive.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    /**
     * auth decides whether the device demands the admin/123 login. The API is set on AMActivity
     * statically, so it has to be in place before any screen is launched.
     */
    private void open(boolean auth) throws Exception {
        mDevice = new DeviceStandIn("AM").setPort(0).setSearchPorts(-1, 0).setAuth(auth, "admin", "123").start();
        mSDK = connect();
        AMActivity.setAPI(new AMAPI(mSDK));
    }

    /**
     * A new connection to the same device URL; the push test also uses it for a second client. The
     * result is whatever Waits.connect hands back once connected.
     */
    private P2PSDK connect() throws Exception {
        P2PSDK sdk = new P2PSDK();
        sdk.setUrl(mDevice.getUrl());
        return Waits.connect(sdk);
    }

    @After
    public void tearDown() {
        // A test may destroy a screen itself (the login test does), so only screens not yet
        // destroyed go through pause, stop and destroy.
        for (ActivityController<?> c : mControllers) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        if (mSDK != null) {
            mSDK.disconnect();
        }
        if (mDevice != null) {
            mDevice.close();
        }
        // Runs whether or not the test opened the database; only the login test does.
        TMDB.uninitDB();
    }

    @Test
    public void loginChecksThePasswordSavesItAndReplaysIt() throws Exception {
        // With auth on, the device accepts only admin with 123.
        open(true);
        TMDB.initDB(RuntimeEnvironment.getApplication());
        TMDevice device = new TMDevice();
        device.type = "AM";
        device.sdk = "01";
        device.data = mDevice.getUrl();
        // The device needs a TMDB row with an id, because the test reads the saved credentials
        // back from that row by id.
        device.id = TMDB.getDB().insertDevice(device);

        AMLoginActivity login = launch(AMLoginActivity.class, new Intent().putExtra(AMLoginActivity.DEVICE_KEY, device));
        // A wrong password: the login_failure text must appear anywhere in the window and the
        // screen must stay open.
        typeLogin(login, "admin", "124");
        Waits.until(5000, () -> AddDeviceActivityTest.findText(login.getWindow().getDecorView(),
                login.getString(R.string.login_failure)) != null);
        assertFalse(login.isFinishing());

        typeLogin(login, "admin", "123");
        // The right password finishes the screen and starts the RTP list.
        Waits.until(5000, login::isFinishing);
        assertStarted(login, AMRtpActivity.class);
        controllerOf(login).pause().stop().destroy();
        TMDevice saved = TMDB.getDB().getDeviceById(device.id);
        assertEquals("admin", saved.username);
        // The password is stored as this fixed 32-digit hex value, not as the typed text.
        assertEquals("20afc63422f93c1d3adf1ba1802f9049", saved.password);

        // Stored credentials: the next login screen logs in by itself.
        AMLoginActivity silent = launch(AMLoginActivity.class, new Intent().putExtra(AMLoginActivity.DEVICE_KEY, saved));
        Waits.until(5000, silent::isFinishing);
        assertStarted(silent, AMRtpActivity.class);
        // Three Auth commands in all: the wrong password, the right one and the silent login.
        assertEquals(3, count("Auth"));
    }

    @Test
    public void rtpListShowsStartsStopsAndFollowsPushes() throws Exception {
        open(false);
        AMRtpActivity list = launch(AMRtpActivity.class, null);
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // The device offers three streams; the rows fill in once its GetRtp reply arrives.
        Waits.until(5000, () -> rows.getAdapter().getItemCount() == 3);
        // At first only Lobby, the first stream, is started on the device.
        assertRow(rows, 0, "Lobby", "239.1.1.1:5004", "PCMU", "Playlist", true);
        assertRow(rows, 1, "Paging", "239.1.1.2:5004", "PCMA", "Microphone", false);
        assertRow(rows, 2, "Radio", "239.1.1.3:5004", "MP3", "Live radio", false);
        assertNull(((ImageView) row(rows, 0).findViewById(R.id.start_type_imageview)).getDrawable());

        // Reload asks the device again, so a second GetRtp is logged.
        list.findViewById(R.id.reload_layout).performClick();
        Waits.until(5000, () -> count("GetRtp") == 2);

        // Start from a row: the device starts it and the row follows.
        row(rows, 1).findViewById(R.id.start_layout).performClick();
        Waits.until(5000, () -> isStarted(rows, 1));
        // Row 1 maps to rtpId 2, and row 0 to rtpId 1, as the StopRtp push below shows.
        assertEquals(2, mDevice.getLastCommand("StartRtp").optInt("rtpId"));
        // A second click on the started row stops it again.
        row(rows, 1).findViewById(R.id.start_layout).performClick();
        Waits.until(5000, () -> !isStarted(rows, 1));

        // Another app stops the first stream: only the device's push tells this screen.
        P2PSDK other = connect();
        try {
            other.sendText("{\"id\":1,\"method\":\"StopRtp\",\"rtpId\":1}");
            Waits.until(5000, () -> !isStarted(rows, 0));
            // Another client starts a talk on stream 3; the screen reacts by fetching just that
            // stream with GetRtpById.
            other.sendText("{\"id\":2,\"method\":\"StartTalkRtp\",\"rtpId\":3}");
            Waits.until(5000, () -> mDevice.getLastCommand("GetRtpById").optInt("rtpId") == 3);
        } finally {
            other.disconnect();
        }
    }

    @Test
    public void rtpRowUpdatedOffScreenShowsOnceBack() throws Exception {
        open(false);
        RecyclerView rows = launch(AMRtpActivity.class, null).findViewById(R.id.recyclerview);
        Waits.until(5000, () -> rows.getAdapter().getItemCount() == 3);
        // Only the first row fits, so the last one is off screen when it is updated.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 1);
        // The list is now 1 pixel high, so position 2 has no child view while it is updated.
        AMRtpAdapter adapter = (AMRtpAdapter) rows.getAdapter();
        AMRtpInfo radio = adapter.getItem(2);
        radio.name = "News";
        // updateItem changes the adapter's data at position 2. row then lays the list out at full
        // height, which binds position 2 anew, and its name must read News.
        adapter.updateItem(2, radio);
        assertEquals("News", text(row(rows, 2), R.id.name_textview));
    }

    @Test
    public void rtpInfoShowsStartsStopsListensAndTalks() throws Exception {
        open(false);
        // Row 0 opens the info screen for Lobby, the stream that is already started.
        AMRtpInfoActivity info = openInfo(launch(AMRtpActivity.class, null), 0);
        assertEquals("Lobby", ((EditText) info.findViewById(R.id.name_edittext)).getText().toString());
        assertEquals("239.1.1.1:5004", ((EditText) info.findViewById(R.id.address_edittext)).getText().toString());
        assertEquals("PCMU", text(info, R.id.codec_value_textview));
        assertEquals("Playlist", text(info, R.id.source_value_textview));
        assertTrue(info.findViewById(R.id.status_imageview).isSelected());

        // Hear: the device's tone is decoded, played and drawn by the FFT view; after the first
        // fill the track gets a buffer at a time as the tone comes, not bursts after a refill.
        AtomicInteger loudest = new AtomicInteger();
        List<Long> writes = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener played = (track, data, format) -> {
            writes.add(System.nanoTime());
            // Each byte pair is one little-endian 16-bit sample. For example, bytes 0x10 and 0xF0
            // give short 0xF010, which is -4080, so 4080 counts toward loudest.
            for (int i = 0; i + 1 < data.length; i += 2) {
                loudest.accumulateAndGet(Math.abs((short) ((data[i] & 0xFF) | (data[i + 1] << 8))), Math::max);
            }
        };
        ShadowAudioTrack.addAudioDataListener(played);
        try {
            info.findViewById(R.id.hear_layout).performClick();
            // Done once the played audio peaks above 4000 and the FFT view draws at least one
            // non-transparent pixel.
            Waits.until(5000, () -> loudest.get() > 4000 && inkOf(info.findViewById(R.id.fft_view)) > 0);
            // More than 12 writes gives at least 12 gaps to take the median of.
            Waits.until(5000, () -> writes.size() > 12);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(played);
        }
        // Nanosecond gaps between consecutive writes, sorted so the middle element is the median;
        // with 13 writes there are 12 gaps and index 6 is checked.
        long[] gaps = IntStream.range(1, writes.size()).mapToLong(i -> writes.get(i) - writes.get(i - 1)).sorted().toArray();
        // A median gap above 10 ms means the writes come spread out, one buffer at a time; a burst
        // would put most gaps near zero.
        assertTrue(gaps[gaps.length / 2] > 10_000_000);
        // Listening used rtpId 1, the Lobby stream.
        assertEquals(1, mDevice.getLastCommand("StartListenRtp").optInt("rtpId"));
        // While listening, the speak button is hidden.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.speak_layout).getVisibility());
        info.findViewById(R.id.hear_layout).performClick();
        // The hear icon turns off as soon as it is clicked; the StopListenRtp command reaches the
        // device later.
        assertFalse(info.findViewById(R.id.hear_imageview).isSelected());
        Waits.until(5000, () -> count("StopListenRtp") == 1);

        // A refused microphone starts no talk.
        info.findViewById(R.id.speak_layout).performClick();
        Waits.refusePermission(info);
        assertFalse(info.findViewById(R.id.speak_imageview).isSelected());

        // Speak: the microphone reaches the device as PCMU frames; stopping gives hear back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        info.findViewById(R.id.speak_layout).performClick();
        // More than five talk frames at the device show that microphone audio is flowing.
        Waits.until(5000, () -> mDevice.getTalkFrameCount() > 5);
        assertTrue(info.findViewById(R.id.speak_imageview).isSelected());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.hear_layout).getVisibility());
        info.findViewById(R.id.speak_layout).performClick();
        assertFalse(info.findViewById(R.id.speak_imageview).isSelected());
        assertEquals(View.VISIBLE, info.findViewById(R.id.hear_layout).getVisibility());
        Waits.until(5000, () -> count("StopTalkRtp") == 1);

        // Stop and start the stream.
        info.findViewById(R.id.status_layout).performClick();
        Waits.until(5000, () -> !info.findViewById(R.id.status_imageview).isSelected());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.hear_layout).getVisibility());
        info.findViewById(R.id.status_layout).performClick();
        Waits.until(5000, () -> info.findViewById(R.id.status_imageview).isSelected());
        assertEquals(1, mDevice.getLastCommand("StartRtp").optInt("rtpId"));
    }

    @Test
    public void deviceGoingAwayClosesTheScreens() throws Exception {
        open(false);
        // The login screen gets an empty Intent, with no device in it.
        AMLoginActivity login = launch(AMLoginActivity.class, new Intent());
        AMRtpActivity list = launch(AMRtpActivity.class, null);
        AMRtpInfoActivity info = openInfo(list, 1);
        // Closing the device drops the connection; the running screens must then finish on their
        // own.
        mDevice.close();
        Waits.until(5000, () -> login.isFinishing() && info.isFinishing());
        // The list was under the info screen: it closes when it comes back.
        controllerOf(list).resume();
        assertTrue(list.isFinishing());
    }

    ///// helpers /////
    private <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup takes the screen through create, start and resume, so the returned activity is
        // already showing.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(c);
        return c.get();
    }

    /**
     * Finds the controller that launch made for this activity; an AssertionError means the
     * activity did not come from launch.
     */
    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> c : mControllers) {
            if (c.get() == activity) {
                return c;
            }
        }
        throw new AssertionError();
    }

    /** Clicks a row of the list and opens the info screen it asks for, the list paused below. */
    private AMRtpInfoActivity openInfo(AMRtpActivity list, int index) {
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        Waits.until(5000, () -> rows.getAdapter().getItemCount() == 3);
        row(rows, index).performClick();
        // The row click only asks for AMRtpInfoActivity. Robolectric does not start it, so the
        // intent is taken from the shadow and launched by hand.
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The list is paused before the info screen starts, in the order Android uses when a
        // screen opens on top.
        controllerOf(list).pause();
        return launch(AMRtpInfoActivity.class, intent);
    }

    private static void typeLogin(AMLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username_edittext)).setText(user);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        // OK sends whatever the fields hold; the outcome arrives asynchronously, so callers wait
        // for it.
        login.findViewById(R.id.ok_textview).performClick();
    }

    private static void assertStarted(Activity from, Class<?> cls) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the
        // next start in order. With nothing queued it returns null and getComponent throws.
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private int count(String method) {
        int n = 0;
        // Scans every command the device has logged since it started, so the counts cover all
        // screens and connections in the test.
        for (JSONObject c : mDevice.getCommands()) {
            n += method.equals(c.optString("method")) ? 1 : 0;
        }
        return n;
    }

    private static View row(RecyclerView rows, int index) {
        // The list is measured at 600×1200 on every call, tall enough for the rows to get child
        // views. The child index equals the list position only while nothing is scrolled.
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 600, 1200);
        return rows.getChildAt(index);
    }

    /**
     * A row counts as started only when the start icon is selected and the hear icon is visible;
     * if only one of these holds, it counts as stopped.
     */
    private static boolean isStarted(RecyclerView rows, int index) {
        View row = row(rows, index);
        return row.findViewById(R.id.start_imageview).isSelected()
                && row.findViewById(R.id.hear_imageview).getVisibility() == View.VISIBLE;
    }

    private static void assertRow(RecyclerView rows, int index, String name, String address, String codec,
                                  String source, boolean started) {
        View row = row(rows, index);
        assertEquals(name, text(row, R.id.name_textview));
        assertEquals(address, text(row, R.id.address_textview));
        assertEquals(codec, text(row, R.id.codec_textview));
        assertEquals(source, text(row, R.id.source_textview));
        assertEquals(started, isStarted(rows, index));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Pixels the view draws: the FFT view draws nothing until it has a spectrum. */
    private static int inkOf(View view) {
        // Draws into a 300×200 ARGB bitmap and counts the pixels whose alpha is nonzero, so the
        // result runs from 0 to 60000.
        int w = 300;
        int h = 200;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int ink = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // >>> 24 keeps only the alpha byte: an opaque 0xFF000000 gives 255 and a
                // transparent pixel gives 0.
                ink += (bitmap.getPixel(x, y) >>> 24) != 0 ? 1 : 0;
            }
        }
        return ink;
    }
}
