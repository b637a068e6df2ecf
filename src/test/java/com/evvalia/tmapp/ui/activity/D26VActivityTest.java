/*
 * Drives the D26V screens under Robolectric against a DeviceStandIn that requires the admin/123
 * login, checking the views and the commands the device logged. setUp starts the device, connects
 * a P2PSDK and sets a D26VAPI on D26VActivity statically, so every screen a test opens shares that
 * one connection. tearDown destroys the screens still alive, disconnects, closes the device and
 * releases TMDB. Video and audio are checked through Robolectric shadows: a registered H.264
 * decoder records the units it is fed, and an audio listener collects the PCM played. Settings
 * rows and picker rows are found by their visible text through AddDeviceActivityTest.findText.
 */
package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.view.RDSwitch;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;
import com.evvalia.tmsdk.d26v.D26VAPI;
import com.evvalia.tmsdk.p2p.P2PSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.device.DeviceStandIn;

/** The D26V jobs, screens opened as HomeDeviceView does (P2PSDK to the stand-in, setAPI). */
@RunWith(RobolectricTestRunner.class)
public class D26VActivityTest {
    private DeviceStandIn mDevice;
    private P2PSDK mSDK;
    /**
     * Every controller from open, plus the one the talk test builds directly, in creation order;
     * the preview test takes index 0 as its own screen.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mDevice = new DeviceStandIn("D26V").setPort(0).setSearchPorts(-1, 0).setAuth(true, "admin", "123").start();
        mSDK = new P2PSDK();
        mSDK.setUrl(mDevice.getUrl());
        // The API is set statically before any screen opens.
        Waits.connect(mSDK);
        D26VActivity.setAPI(new D26VAPI(mSDK));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mControllers) {
            // Only screens that are not already destroyed are taken down.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        mSDK.disconnect();
        mDevice.close();
        TMDB.uninitDB();
    }

    @Test
    public void loginRightWrongAndStored() {
        TMDB.initDB(RuntimeEnvironment.getApplication());
        TMDevice device = new TMDevice();
        device.type = TMDevice.TYPE_D26V;
        device.sdk = "01";
        device.data = mDevice.getUrl();
        // The device row needs an id so the stored credentials can be read back with
        // getDeviceById.
        device.id = TMDB.getDB().insertDevice(device);

        D26VLoginActivity login = open(D26VLoginActivity.class, new Intent().putExtra(D26VLoginActivity.DEVICE_KEY, device));
        typeLogin(login, "admin", "124");
        // Allows up to 10 s for the login_failure text to appear anywhere in the window.
        Waits.until(10000, () -> findText(login, login.getString(R.string.login_failure)) != null);
        assertFalse(login.isFinishing());

        typeLogin(login, "admin", "123");
        Waits.until(10000, login::isFinishing);
        assertStarted(login, D26VPreviewActivity.class);
        TMDevice saved = TMDB.getDB().getDeviceById(device.id);
        // The password is stored as D26VAPI.encryptionPassword of the typed text, not as the text
        // itself.
        assertEquals(D26VAPI.encryptionPassword("123"), saved.password);

        // The stored credentials log in by themselves.
        D26VLoginActivity again = open(D26VLoginActivity.class, new Intent().putExtra(D26VLoginActivity.DEVICE_KEY, saved));
        Waits.until(10000, again::isFinishing);
        assertStarted(again, D26VPreviewActivity.class);
        // Auth was sent three times: the wrong password, the right one and the stored login.
        assertEquals(3, count("Auth"));
    }

    @Test
    public void previewDecodesVideoPlaysAudioTurnsFullscreenAndStops() throws Exception {
        List<byte[]> codecInput = new CopyOnWriteArrayList<>();
        // Registers a video/avc decoder with 65536-byte buffers that copies each input buffer into
        // codecInput, so the test sees exactly what the preview fed to MediaCodec.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            codecInput.add(unit);
        }));
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Collects every PCM buffer written to any AudioTrack during the test.
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));

        D26VPreviewActivity preview = open(D26VPreviewActivity.class, null);
        // 300 ms of main-looper time pass with no surface yet, and no StartPreview may be sent in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull("no preview before the view is ready", mDevice.getLastCommand("StartPreview"));
        // A StartPreview reply that comes after the screen paused stops the stream instead.
        mControllers.get(0).pause();
        // Fed straight to onAPIResponse as if the device had answered StartPreview; because the
        // screen is paused, it sends StopPreview, the first one logged.
        preview.onAPIResponse(new JSONObject().put("method", "StartPreview"));
        Waits.until(10000, () -> count("StopPreview") == 1);
        mControllers.get(0).resume();
        // What the system does once the view's surface exists (Robolectric has no TextureView).
        ((TextureView) preview.findViewById(R.id.preview_textureview)).setSurfaceTexture(new SurfaceTexture(0));
        // 100 ms lets the work queued by the new surface run on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // At least three access units reached the decoder.
        Waits.until(10000, () -> codecInput.size() >= 3);
        // Index 4 is the first byte after a four-byte Annex B start code; its low five bits are
        // the H.264 NAL unit type, and 7 is the SPS.
        assertEquals("starts at the SPS", 7, codecInput.get(0)[4] & 0x1F);
        // The device's 1 kHz tone, decoded from PCMU, reaches the speaker.
        Waits.until(10000, () -> peak(played) > 4000);

        View full = preview.findViewById(R.id.full_button);
        // Fullscreen requests landscape and hides the title bar; a second click goes back to
        // portrait with the bottom buttons shown again.
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());
        assertEquals(View.GONE, preview.findViewById(R.id.title_layout).getVisibility());
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, preview.getRequestedOrientation());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.mute_button).getVisibility());

        // Back finishes the screen and sends the second StopPreview.
        preview.findViewById(R.id.back_layout).performClick();
        assertTrue(preview.isFinishing());
        Waits.until(10000, () -> count("StopPreview") == 2);
    }

    @Test
    public void talkSendsMicrophoneUntilStoppedAndOpenDoorReachesDevice() {
        // Built directly rather than with open, and added to mControllers by hand so tearDown
        // still destroys it.
        ActivityController<D26VPreviewActivity> controller = Robolectric.buildActivity(D26VPreviewActivity.class).setup();
        mControllers.add(controller);
        D26VPreviewActivity preview = controller.get();
        View mute = preview.findViewById(R.id.mute_button);
        TextView muteText = preview.findViewById(R.id.mute_textview);
        String talk = preview.getString(R.string.talk);
        // A refused microphone starts no talk and offers the talk again.
        mute.performClick();
        Waits.refusePermission(preview);
        assertEquals(talk, muteText.getText().toString());
        // From here on RECORD_AUDIO counts as granted, so the next click starts the talk and the
        // label changes to mute.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        mute.performClick();
        assertEquals(preview.getString(R.string.mute), muteText.getText().toString());
        // More than five microphone frames have reached the device.
        Waits.until(10000, () -> mDevice.getTalkFrameCount() > 5);
        // Pausing or opening the settings stops the talk, and the button offers a talk again.
        controller.pause();
        assertEquals(talk, muteText.getText().toString());
        controller.resume();
        // This starts the second talk; opening the settings ends it, which sends the second
        // StopTalk.
        mute.performClick();
        preview.findViewById(R.id.settings_imageview).performClick();
        assertStarted(preview, D26VSettingsActivity.class);
        assertEquals(talk, muteText.getText().toString());
        // The third talk, started and stopped by two clicks. That makes three StartTalk and three
        // StopTalk in all, since the refused click sent neither.
        mute.performClick();
        mute.performClick();
        assertEquals(talk, muteText.getText().toString());

        // Commands and frames share one ordered link: all of them come before the open door.
        preview.findViewById(R.id.open_door_button).performClick();
        Waits.until(10000, () -> mDevice.getLastCommand("OpenDoor") != null);
        assertEquals(3, count("StartTalk"));
        assertEquals(3, count("StopTalk"));
        // The frame count is taken once OpenDoor has arrived. After loading_view hides, the count
        // must be unchanged, so no frame came after the last StopTalk.
        int frames = mDevice.getTalkFrameCount();
        View loading = preview.findViewById(R.id.loading_view);
        Waits.until(10000, () -> loading.getVisibility() == View.GONE);
        assertEquals(frames, mDevice.getTalkFrameCount());
    }

    @Test
    public void settingsListShowsDeviceValuesAndOpensScreens() {
        D26VSettingsActivity settings = open(D26VSettingsActivity.class, null);
        // A non-empty version row shows that the device's replies have been displayed.
        Waits.until(10000, () -> row(settings, R.string.version).getText().length() > 0);
        assertEquals("80", row(settings, R.string.volume).getText().toString());
        // The date and time are shown as yyyy-MM-dd HH:mm:ss; only the shape is checked, because
        // the clock keeps moving.
        assertTrue(row(settings, R.string.datetime).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(mDevice.getUid(), row(settings, R.string.device_id).getText().toString());
        assertEquals("1.0.0", row(settings, R.string.version).getText().toString());
        ((View) row(settings, R.string.volume).getParent()).performClick();
        assertStarted(settings, D26VVolumeActivity.class);
        ((View) row(settings, R.string.datetime).getParent()).performClick();
        assertStarted(settings, D26VDateTimeActivity.class);
        ((View) row(settings, R.string.relay_output).getParent()).performClick();
        assertStarted(settings, D26VRelayOutputActivity.class);
    }

    @Test
    public void volumeSlidersReadAndSetTheDevice() {
        D26VVolumeActivity volume = open(D26VVolumeActivity.class, null);
        RDVolumeSlider speaker = volume.findViewById(R.id.speaker_volume_slider);
        RDVolumeSlider microphone = volume.findViewById(R.id.microphone_volume_slider);
        // The device starts with the speaker at 80 and the microphone at 70.
        Waits.until(10000, () -> speaker.getVolume() == 80 && microphone.getVolume() == 70);

        SeekBar bar = speaker.findViewById(R.id.volume_seekbar);
        // setProgress alone reports no finished drag, so the test calls onStopTrackingTouch
        // itself, which sends the first SetAudioSettings.
        bar.setProgress(30);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Waits.until(10000, () -> count("SetAudioSettings") == 1);
        // The microphone's icon sets its volume to 0 and sends the second SetAudioSettings, which
        // carries both values.
        microphone.findViewById(R.id.imageview_layout).performClick();
        Waits.until(10000, () -> count("SetAudioSettings") == 2);
        JSONObject audio = mDevice.getLastCommand("SetAudioSettings").optJSONObject("audio");
        assertEquals(30, audio.optInt("audioVolume"));
        assertEquals(0, audio.optInt("micVolume"));

        // A screen opened again reads what was set.
        D26VVolumeActivity again = open(D26VVolumeActivity.class, null);
        Waits.until(10000, () -> ((RDVolumeSlider) again.findViewById(R.id.speaker_volume_slider)).getVolume() == 30
                && ((RDVolumeSlider) again.findViewById(R.id.microphone_volume_slider)).getVolume() == 0);
    }

    @Test
    public void relayAndOutputSwitchesReadAndSetTheDevice() {
        D26VRelayOutputActivity screen = open(D26VRelayOutputActivity.class, null);
        // Waits until the screen has read the switch states from the device before tapping.
        Waits.until(10000, () -> mDevice.getLastCommand("GetRelayOutput") != null);

        // tap sends a down touch and an up touch, as a finger would.
        tap(screen.findViewById(R.id.relay_switch));
        Waits.until(10000, () -> mDevice.getLastCommand("SetRelay") != null);
        assertEquals("on", mDevice.getLastCommand("SetRelay").optString("state"));
        // The relay is addressed as index 0.
        assertEquals(0, mDevice.getLastCommand("SetRelay").optInt("index"));

        // A screen opened again reads the switches from the device.
        D26VRelayOutputActivity again = open(D26VRelayOutputActivity.class, null);
        RDSwitch relay = again.findViewById(R.id.relay_switch);
        Waits.until(10000, relay::isChecked);
        assertFalse(((RDSwitch) again.findViewById(R.id.output_switch)).isChecked());
        tap(again.findViewById(R.id.output_switch));
        Waits.until(10000, () -> "on".equals(mDevice.getLastCommand("SetOutput").optString("state")));
    }

    @Test
    public void dateTimeShowsTheDeviceClockAndSavesNtpAndManual() throws Exception {
        D26VDateTimeActivity screen = open(D26VDateTimeActivity.class, null);
        TextView clock = screen.findViewById(R.id.current_time_value_textview);
        TextView zone = screen.findViewById(R.id.timezone_value_textview);
        Waits.until(10000, () -> clock.getText().length() > 0);
        // The stand-in's clock runs in UTC; the screen shows its wall time.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(utc.parse(clock.getText().toString()).getTime() - System.currentTimeMillis()) < 5000);
        assertEquals("NTP", text(screen, R.id.mode_value_textview));
        assertEquals("UTC+00:00", zone.getText().toString());
        assertEquals("ntp.local", text(screen, R.id.ntp_server_edittext));
        assertEquals("60", text(screen, R.id.ntp_interval_edittext));

        // The picker marks the device's zone; pick UTC+08:00 and save NTP settings.
        zone.performClick();
        // The picker marks the zone in use in red.
        assertEquals(Color.RED, pickerItem("UTC+00:00").getCurrentTextColor());
        pickerItem("UTC+08:00").performClick();
        ((EditText) screen.findViewById(R.id.ntp_server_edittext)).setText("pool.local");
        ((EditText) screen.findViewById(R.id.ntp_interval_edittext)).setText("30");
        screen.findViewById(R.id.save_button).performClick();
        Waits.until(10000, () -> count("SetDateTime") == 1);
        JSONObject saved = mDevice.getLastCommand("SetDateTime").getJSONObject("dateTime");
        // Mode 0 is NTP and 1 is manual, as the two saves show.
        assertEquals(0, saved.getInt("mode"));
        // UTC+08:00 is saved as -480 minutes: eight hours times 60, with the sign reversed.
        assertEquals(-480, saved.getInt("timeZoneMinute"));
        assertEquals("UTC+08:00", saved.getString("timeZoneName"));
        assertEquals("pool.local", saved.getString("ntpServer"));
        assertEquals(30, saved.getInt("ntpInterval"));

        // Manual mode sets the device to the phone's time.
        screen.findViewById(R.id.mode_value_textview).performClick();
        pickerItem(screen.getString(R.string.manual)).performClick();
        // Manual mode hides the NTP server field.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ntp_server_edittext).getVisibility());
        screen.findViewById(R.id.save_button).performClick();
        Waits.until(10000, () -> count("SetDateTime") == 2);
        saved = mDevice.getLastCommand("SetDateTime").getJSONObject("dateTime");
        assertEquals(1, saved.getInt("mode"));
        // manualTime is parsed in the default time zone, so it must be the phone's local wall
        // time, within 5 s of now.
        long manual = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(saved.getString("manualTime")).getTime();
        assertTrue(Math.abs(manual - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void deviceGoingAwayClosesTheScreens() {
        List<Activity> screens = new ArrayList<>();
        // All six screens are open at the same time, each with a null Intent.
        for (Class<? extends Activity> screen : List.of(D26VLoginActivity.class, D26VPreviewActivity.class,
                D26VSettingsActivity.class, D26VVolumeActivity.class, D26VRelayOutputActivity.class, D26VDateTimeActivity.class)) {
            screens.add(open(screen, null));
        }
        // The preview leaves from fullscreen too.
        Activity preview = screens.get(1);
        // Fullscreen first, to check that the preview still finishes from landscape.
        preview.findViewById(R.id.full_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, preview.getRequestedOrientation());
        // Closing the device drops the link; every open screen must finish within 10 s.
        mDevice.close();
        Waits.until(10000, () -> screens.stream().allMatch(Activity::isFinishing));
        // A screen opened afterwards closes at once.
        assertTrue(open(D26VSettingsActivity.class, null).isFinishing());
    }

    ///// helpers /////
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup brings the screen to resumed; the controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private int count(String method) {
        // Counts the logged commands with this method across the whole test.
        return (int) mDevice.getCommands().stream().filter(c -> method.equals(c.optString("method"))).count();
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // Takes the next queued start off the shadow; with none queued, the null intent makes
        // getComponent throw.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void typeLogin(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username_edittext)).setText(username);
        ((EditText) login.findViewById(R.id.password_edittext)).setText(password);
        login.findViewById(R.id.ok_textview).performClick();
    }

    /**
     * The largest absolute sample over all buffers, with each byte pair read as one little-endian
     * 16-bit sample. For example, bytes 0xA0 and 0x0F give 0x0FA0, which is 4000, and that is not
     * above the 4000 the preview test needs.
     */
    private static int peak(List<byte[]> pcm16) {
        int peak = 0;
        for (byte[] pcm : pcm16) {
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
            }
        }
        return peak;
    }

    private static void tap(View view) {
        // Both events are at (1, 1), with time 0 and no meta state; the view receives them through
        // dispatchTouchEvent, not performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static TextView findText(Activity activity, String text) {
        return AddDeviceActivityTest.findText(activity.getWindow().getDecorView(), text);
    }

    /** The value shown in the settings row with this name. */
    private static TextView row(Activity settings, int name) {
        // Finds the row's title by its text and reads value_textview from the title's parent, so
        // that parent must also hold the value.
        return ((View) findText(settings, settings.getString(name)).getParent()).findViewById(R.id.value_textview);
    }

    /** A row of the open picker dialog, with every row laid out. */
    private static TextView pickerItem(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View list = dialog.findViewById(R.id.recyclerview);
        // The latest dialog's list is laid out up to 4000 high, so rows far down, such as
        // UTC+08:00, have views before the text search.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, 4000);
        return AddDeviceActivityTest.findText(list, text);
    }
}
