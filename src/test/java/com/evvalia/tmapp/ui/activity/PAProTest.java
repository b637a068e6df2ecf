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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.data.papro.PAProDevice;
import com.evvalia.tmapp.data.papro.PAProPlaylist;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistView;
import com.evvalia.tmapp.ui.activity.paproview.PAProPlaylistsView;
import com.evvalia.tmapp.ui.view.AudioWaveFormView;
import com.evvalia.tmapp.ui.view.RDSwitch;
import com.evvalia.tmapp.ui.view.RDVolumeSlider;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.TMSDKTwoWayAudio;
import com.evvalia.tmsdk.p2p.P2PSDK;
import com.evvalia.tmsdk.papro.PAProAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import stubs.device.DeviceStandIn;

/** The PAPro jobs, opened as HomeDeviceView opens them: over a P2PSDK to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PAProTest {
    private DeviceStandIn mDevice;
    private P2PSDK mSDK;
    /**
     * Held in the order open was called, so a test can reach a screen by index (0 is the first
     * screen it opened).
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();
    /** Buffers written to any AudioTrack, and those that are not silence. */
    private final AtomicInteger mPlayed = new AtomicInteger();
    private final AtomicInteger mSound = new AtomicInteger();
    /**
     * A buffer counts as sound when it differs from an all-zero array of the same length. For
     * example, 320 zero bytes raise only mPlayed, while one non-zero byte among them raises both
     * counters.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mTrack = (track, data, format) -> {
        mPlayed.incrementAndGet();
        if (!Arrays.equals(data, new byte[data.length])) {
            mSound.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        mDevice = new DeviceStandIn("PAPro").setPort(0).setSearchPorts(-1, 0).start();
        mSDK = new P2PSDK();
        mSDK.setUrl(mDevice.getUrl());
        // Every PAPro screen opened later uses this API, so it must be set before the first open.
        PAProActivity.setAPI(new PAProAPI(Waits.connect(mSDK)));
        // The login test stores and reads devices, so the database is opened before any test body
        // runs.
        TMDB.initDB(RuntimeEnvironment.getApplication());
        // Granted up front so talk and call capture begin without a prompt; sessionInfo denies it
        // and then grants it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The registration is static, so tearDown must remove it or the listener would outlive
        // this test.
        ShadowAudioTrack.addAudioDataListener(mTrack);
        // A microphone that gives its buffer every 20 ms rather than as fast as it is read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The bytes are left untouched and the full size is reported, so capture gets a
                // steady stream paced by this sleep.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read reports nothing, so a capture thread being stopped does
                    // not wait out the rest of its sleep.
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Screens the test already destroyed are skipped, as sessionInfo and deviceGoingAway
        // finish some themselves.
        for (ActivityController<?> c : mControllers) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        ShadowAudioTrack.removeAudioDataListener(mTrack);
        ShadowAudioRecord.clearSource();
        mSDK.disconnect();
        mDevice.close();
        TMDB.uninitDB();
    }

    @Test
    public void login() throws Exception {
        TMDevice device = new TMDevice();
        device.sdk = "01";
        device.data = mDevice.getUrl();
        device.id = TMDB.getDB().insertDevice(device);
        PAProLoginActivity login = open(PAProLoginActivity.class, new Intent().putExtra("device", device));
        ((EditText) login.findViewById(R.id.username_edittext)).setText("admin");
        ((EditText) login.findViewById(R.id.password_edittext)).setText("wrong");
        login.findViewById(R.id.ok_textview).performClick();
        // A wrong password keeps the screen open, shows the failure text and leaves the stored
        // password null.
        Waits.until(5000, () -> findText(login, R.string.login_failure) != null);
        assertFalse(login.isFinishing());
        assertNull(TMDB.getDB().getDeviceById(device.id).password);

        ((EditText) login.findViewById(R.id.password_edittext)).setText("123");
        login.findViewById(R.id.ok_textview).performClick();
        Waits.until(5000, login::isFinishing);
        // A good login finishes the screen and starts the session list.
        assertEquals(PAProSessionActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        TMDevice saved = TMDB.getDB().getDeviceById(device.id);
        assertEquals("admin", saved.username);
        // The stored password is the encryptionPassword form of "123", not the typed text.
        assertEquals(PAProAPI.encryptionPassword("123"), saved.password);

        // Stored credentials log in without a tap.
        PAProLoginActivity again = open(PAProLoginActivity.class, new Intent().putExtra("device", saved));
        Waits.until(5000, again::isFinishing);
        assertEquals(PAProSessionActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessions() throws Exception {
        // The session list needs no extras; it uses the API given in setUp.
        PAProSessionActivity activity = open(PAProSessionActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        View idle = row(list, 0);
        View running = row(list, 1);
        assertEquals("Morning Music", text(idle, R.id.name_textview));
        assertFalse(((RDSwitch) idle.findViewById(R.id.start_switch)).isChecked());
        assertEquals(View.INVISIBLE, idle.findViewById(R.id.listen_layout).getVisibility());
        assertTrue(((RDSwitch) running.findViewById(R.id.start_switch)).isChecked());
        // The idle session has none of the schedule, SIP trunk or RTP icons selected.
        for (int icon : new int[]{R.id.schedule_imageview, R.id.siptrunk_imageview, R.id.rtp_imageview}) {
            assertFalse(idle.findViewById(icon).isSelected());
        }
        // The row's inputs view holds a nested list with two attached children.
        assertEquals(2, ((RecyclerView) idle.findViewById(R.id.inputs_view).findViewById(R.id.recyclerview)).getChildCount());
        assertEquals("Morning Music list", text(idle.findViewById(R.id.playlist_view), R.id.name_textview));
        // The running session's playlist marks its current media.
        assertEquals(0, playing(running.findViewById(R.id.media_recyclerview)));
        assertEquals("1001", text(tile(idle, 0), R.id.number_textview));
        assertEquals(60, ((RDVolumeSlider) idle.findViewById(R.id.volume_slider)).getVolume());

        // The count is taken before the click, so the wait passes on exactly one more GetSession.
        int gets = count("GetSession");
        activity.findViewById(R.id.reload_layout).performClick();
        Waits.until(5000, () -> count("GetSession") == gets + 1);

        // Start from the row: its reply and the device status push redraw it.
        row(list, 0).findViewById(R.id.start_switch).performClick();
        // Both the switch and the first tile's 0xFFE65100 colour must show before the wait ends.
        Waits.until(5000, () -> ((RDSwitch) row(list, 0).findViewById(R.id.start_switch)).isChecked()
                && drawn(tile(row(list, 0), 0), 0xFFE65100));

        // The volume reaches the device, with the session keys the app reads back.
        ((RDVolumeSlider) row(list, 0).findViewById(R.id.volume_slider)).setVolume(30, true);
        // sent returns the last UpdateSessionVolume; its session object holds the new volume and
        // also the siptrunk key.
        JSONObject session = sent("UpdateSessionVolume").getJSONObject("session");
        assertEquals(30, session.getInt("volume"));
        assertTrue(session.has("siptrunk"));

        // Another client stops the session and sets its volume: only pushes tell this screen.
        P2PSDK other = new P2PSDK();
        other.setUrl(mDevice.getUrl());
        // org.json accepts the single-quoted keys and strings in these literals.
        Waits.connect(other).sendJson(new JSONObject("{'id':1,'method':'StopSession','sessionId':1}"));
        other.sendJson(new JSONObject("{'id':2,'method':'UpdateSessionVolume','session':{'id':1,'volume':75}}"));
        // All three must hold at once: switch off, volume 75, and the tile drawing 0xFF2E7D32.
        Waits.until(5000, () -> !((RDSwitch) row(list, 0).findViewById(R.id.start_switch)).isChecked()
                && ((RDVolumeSlider) row(list, 0).findViewById(R.id.volume_slider)).getVolume() == 75
                && drawn(tile(row(list, 0), 0), 0xFF2E7D32));
        other.disconnect();

        // Listen and talk shortcuts open the session info with their flag.
        row(list, 1).findViewById(R.id.listen_layout).performClick();
        // getNextStartedActivity takes the intent off the queue, so the talk click's intent is the
        // next one read.
        Intent shortcut = shadowOf(activity).getNextStartedActivity();
        assertEquals(PAProSessionInfoActivity.class.getName(), shortcut.getComponent().getClassName());
        assertTrue(shortcut.getBooleanExtra("listen", false));
        row(list, 1).findViewById(R.id.talk_layout).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("talk", false));
    }

    @Test
    public void sessionInfo() throws Exception {
        PAProSessionActivity sessions = open(PAProSessionActivity.class, new Intent());
        RecyclerView list = sessions.findViewById(R.id.recyclerview);
        // Tapping row 1 opens the info page for the "Paging" session; next checks that class and
        // opens it.
        row(list, 1).performClick();
        PAProSessionInfoActivity info = next(sessions, PAProSessionInfoActivity.class);
        assertEquals("Paging", text(info.getWindow().getDecorView(), R.id.name_textview));
        RDSwitch start = info.findViewById(R.id.start_switch);
        View listen = info.findViewById(R.id.listen_layout);
        // Each tap waits for the device's reply: off hides the listen button, and on shows it
        // again.
        start.performClick();
        Waits.until(5000, () -> !start.isChecked() && listen.getVisibility() == View.INVISIBLE);
        start.performClick();
        Waits.until(5000, () -> start.isChecked() && listen.getVisibility() == View.VISIBLE);
        ((RDVolumeSlider) info.findViewById(R.id.volume_slider)).setVolume(40, true);
        assertEquals(40, sent("UpdateSessionVolume").getJSONObject("session").getInt("volume"));

        // Playlist controls: each reaches the device, and its SessionInfoChanged push redraws the page.
        assertFalse(act(info, p -> tap(p.enableSwitch, 0.5f)).enableSwitch.isChecked());
        assertEquals(0, sent("UpdateSessionPlaylist").getJSONObject("playlist").getInt("status"));
        assertTrue(act(info, p -> p.startImageView.performClick()).enableSwitch.isChecked());
        assertFalse(act(info, p -> p.stopImageView.performClick()).enableSwitch.isChecked());
        assertTrue(act(info, p -> p.startImageView.performClick()).enableSwitch.isChecked());
        // Going back from file 0 lands on file 1 and sends that file index, and next then returns
        // to file 0.
        assertEquals(1, playing(act(info, p -> p.prevImageView.performClick()).recyclerView));
        assertEquals(1, sent("UpdateSessionPlaylistFilePosition").getInt("file"));
        assertEquals(0, playing(act(info, p -> p.nextImageView.performClick()).recyclerView));
        // Tapping media row 1 makes it the playing one.
        assertEquals(1, playing(act(info, p -> p.recyclerView.getChildAt(1).performClick()).recyclerView));
        // The mode tap moves the play mode to 1 and sends playmode 1.
        assertEquals(1, act(info, p -> p.modeImageView.performClick()).getPlaylist().playMode);
        assertEquals(1, sent("UpdateSessionPlaylist").getJSONObject("playlist").getInt("playmode"));
        // Seek to the middle of track 2 (180 s).
        PAProPlaylistView seeked = act(info, p -> tap(p.durationSeekBar, 0.5f));
        // Progress is a percentage of the 180 s track in milliseconds, with the multiply done
        // before the divide so no precision is lost. For example, progress 50 gives 50 * 180000 /
        // 100 = 90000 ms.
        int position = seeked.durationSeekBar.getProgress() * 180000 / 100;
        assertEquals(position, sent("UpdateSessionPlaylistFilePosition").getInt("position"));

        // The position runs on with the clock; a page bound again goes on from there.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int ticked = seeked.getPlaylist().position;
        assertTrue(ticked >= position + 1000);
        // Refreshing binds the page again; the new position must stay under ticked + 500 rather
        // than jump further ahead.
        info.<PAProPlaylistsView>findViewById(R.id.playlists_view).refresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(info).getPlaylist().position < ticked + 500);
        // A track that reports no length ticks on at 0.
        PAProPlaylist zero = page(info).getPlaylist();
        zero.medium.get(zero.file).duration = 0;
        page(info).setPlaylist(zero, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(0, page(info).durationSeekBar.getProgress());

        // Listen plays the session's tone and draws its spectrum; talk sends microphone frames.
        listen.performClick();
        // sent also waits for the command, so this line checks that StartSessionListen reached the
        // device.
        sent("StartSessionListen");
        // More than five non-silent buffers must be played, and the spectrum view must draw black
        // pixels.
        Waits.until(8000, () -> mSound.get() > 5 && drawn(info.findViewById(R.id.fft_view), Color.BLACK));
        listen.performClick();
        sent("StopSessionListen");
        // With the microphone denied, a talk tap goes to the permission request.
        // Waits.refusePermission refuses it, and the talk icon stays unselected.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        info.findViewById(R.id.talk_layout).performClick();
        Waits.refusePermission(info);
        assertFalse(info.findViewById(R.id.talk_imageview).isSelected());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        info.findViewById(R.id.talk_layout).performClick();
        // Once granted, the talk icon is selected as soon as the click returns, before any reply.
        assertTrue(info.findViewById(R.id.talk_imageview).isSelected());
        sent("StartSessionTalk");
        Waits.until(8000, () -> mDevice.getTalkFrameCount() > 5);
        info.findViewById(R.id.talk_layout).performClick();
        sent("StopSessionTalk");

        // A new page takes the playlist's mode: its first tap goes back to 0.
        mControllers.get(1).pause().stop().destroy();
        row(list, 1).performClick();
        // The new page takes play mode 1 from the playlist, so its first mode tap sends 0.
        act(next(sessions, PAProSessionInfoActivity.class), p -> p.modeImageView.performClick());
        assertEquals(0, sent("UpdateSessionPlaylist").getJSONObject("playlist").getInt("playmode"));
    }

    @Test
    public void callDevice() throws Exception {
        PAProSessionActivity sessions = open(PAProSessionActivity.class, new Intent());
        // Tapping the first device tile of row 0 asks whether to call that device, with its number
        // 1001 as the message.
        tile(row(sessions.findViewById(R.id.recyclerview), 0), 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(sessions.getString(R.string.do_you_want_to_call_device), text(dialog.findViewById(R.id.top_layout), R.id.title_textview));
        assertEquals("1001", ((TextView) dialog.findViewById(R.id.message_textview)).getText().toString());
        RecyclerView items = dialog.findViewById(R.id.recyclerview);
        // The dialog list is measured by hand at 300 px wide, with a height spec of mode 0
        // (unspecified), and laid out so that its first row exists to be clicked.
        items.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
        items.layout(0, 0, 300, items.getMeasuredHeight());
        items.getChildAt(0).performClick();
        // Picking the first item starts the two-way audio screen for "Speaker 1".
        PAProTwoWayAudioActivity call = next(sessions, PAProTwoWayAudioActivity.class);
        View screen = call.getWindow().getDecorView();
        assertEquals("Speaker 1", text(screen, R.id.title_textview));

        // Audio both ways: the device's tone is played and shown, the microphone reaches the device.
        Waits.until(8000, () -> mSound.get() > 5 && mDevice.getTalkFrameCount() > 5
                && drawn(call.findViewById(R.id.render_progress_view), 0xFF2196F3)
                && drawn(call.findViewById(R.id.capture_waveform_view), Color.BLACK));
        assertEquals(1, sent("StartCallDevice").getJSONObject("device").getInt("id"));
        // After 2.5 s of main-looper time the timer shows whole seconds, so "00:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", text(screen, R.id.duration_textview));

        // Muting the speaker silences what is played; the microphone button toggles its icon.
        call.findViewById(R.id.render_layout).performClick();
        assertTrue(call.findViewById(R.id.render_imageview).isSelected());
        int sound = mSound.get();
        int played = mPlayed.get();
        Waits.until(5000, () -> mPlayed.get() > played + 5);
        assertTrue(mSound.get() <= sound + 1);
        // Unmuting first, then toggling the microphone, shows that the two icons are independent.
        call.findViewById(R.id.render_layout).performClick();
        call.findViewById(R.id.capture_layout).performClick();
        assertTrue(call.findViewById(R.id.capture_imageview).isSelected());
        assertFalse(call.findViewById(R.id.render_imageview).isSelected());

        // Terminating finishes the screen at once, and StopCallDevice still reaches the device.
        call.findViewById(R.id.terminate_layout).performClick();
        assertTrue(call.isFinishing());
        sent("StopCallDevice");

        // The offline device refuses the call.
        PAProTwoWayAudioActivity refused = open(PAProTwoWayAudioActivity.class,
                new Intent().putExtra("Device", new PAProDevice(new JSONObject("{'id':4,'number':'1004'}"))));
        Waits.until(5000, () -> findText(refused, R.string.call_device_failure_please_try_again_later) != null);
    }

    @Test
    public void callWaveFormDrawsAndClearsWhileTheAudioThreadWritesAndStops() throws Exception {
        // The view is measured and laid out at 100 by 50 without a window, and it draws into a
        // bitmap canvas of the same size.
        AudioWaveFormView wave = new AudioWaveFormView(RuntimeEnvironment.getApplication());
        wave.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        wave.layout(0, 0, 100, 50);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // A one-element array lets the thread's lambda hand back what it threw; main-thread
        // exceptions already fail the test on their own.
        Throwable[] failed = {null};
        // As the call's audio thread does: start, write and stop the wave form.
        Thread audio = new Thread(() -> {
            try {
                // 20000 start, write and stop rounds keep the audio thread busy while the loop
                // below keeps drawing and clearing on the test thread.
                for (int i = 0; i < 20000; i++) {
                    wave.start(100, 1);
                    wave.writeBuf(new float[40], 0, 40);
                    wave.stop();
                }
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        audio.start();
        while (audio.isAlive()) {
            wave.draw(canvas);
            wave.clear();
        }
        assertNull(failed[0]);
    }

    @Test
    public void twoWayAudioSendsFloatCaptureAndReportsThePlayedFormat() throws Exception {
        // 16 kHz float capture; the device's tone comes back as 8 kHz mono.
        List<Integer> playStarted = new CopyOnWriteArrayList<>();
        // TMSDKTwoWayAudio is driven straight on the setUp SDK here, with no screen.
        TMSDKTwoWayAudio audio = new TMSDKTwoWayAudio(RuntimeEnvironment.getApplication());
        audio.setSDK(mSDK);
        audio.setCaptureFormat(TMSDK.FORMAT_PCMU, 16000, 1, 3);
        audio.setListener(new TMSDKTwoWayAudio.TMSDKTwoWayAudioListener() {
            public void onCaptureStarted(int sampleRate, int channels) { }
            public void onCaptureData(float[] data, int offset, int len) { }
            public void onCaptureStopped() { }
            public void onPlayStarted(int sampleRate, int channels) { playStarted.addAll(Arrays.asList(sampleRate, channels)); }
            public void onPlayData(float[] data, int offset, int len) { }
            public void onPlayStopped() { }
        });
        // The call is started with a raw command on the shared SDK before audio starts, and only
        // after that does audio start.
        mSDK.sendJson(new JSONObject("{'id':1,'method':'StartCallDevice','device':{'id':1}}"));
        audio.start();
        try {
            Waits.until(8000, () -> !playStarted.isEmpty());
            // Each onPlayStarted adds one pair, so this also checks that it was called exactly
            // once, with 8000 Hz and 1 channel.
            assertEquals(Arrays.asList(8000, 1), playStarted);
            Waits.until(8000, () -> mDevice.getTalkFrameCount() > 5);
        } finally {
            // Stopped in finally, so its threads end even when a check fails.
            audio.stop();
        }
    }

    @Test
    public void deviceGoingAwayClosesTheScreens() throws Exception {
        PAProSessionActivity sessions = open(PAProSessionActivity.class, new Intent());
        row(sessions.findViewById(R.id.recyclerview), 0).performClick();
        PAProSessionInfoActivity info = next(sessions, PAProSessionInfoActivity.class);
        // The list (index 0) is paused while the info page stays resumed.
        mControllers.get(0).pause();

        // Losing the device finishes the resumed info page. The paused list only finishes once it
        // is resumed.
        mDevice.close();
        Waits.until(5000, info::isFinishing);
        assertFalse(sessions.isFinishing());
        mControllers.get(0).resume();
        assertTrue(sessions.isFinishing());
    }

    @Test
    public void listenerLeavingInItsCallbackLetsTheOthersHear() {
        // With no SDK, events are fed in by hand through onReadCmd. The first listener removes
        // itself inside its callback, and the second must still hear the event once.
        PAProAPI api = new PAProAPI(null);
        AtomicInteger heard = new AtomicInteger();
        api.addListener(new PAProAPI.PAProAPIListener() {
            public void onAPIDisconnected() { api.removeListener(this); }
            public void onAPIResponse(JSONObject obj) { api.removeListener(this); }
        });
        api.addListener(new PAProAPI.PAProAPIListener() {
            public void onAPIDisconnected() { }
            public void onAPIResponse(JSONObject obj) { heard.incrementAndGet(); }
        });
        api.onReadCmd(null, new TMCmdFrame("{\"method\":\"SessionStarted\",\"sessionId\":1}"));
        assertEquals(1, heard.get());
    }

    @Test
    public void throwingListenerReleasesTheLock() throws Exception {
        // The listener's exception ends the dispatch thread, which join waits out.
        PAProAPI api = new PAProAPI(null);
        api.addListener(new PAProAPI.PAProAPIListener() {
            public void onAPIDisconnected() { throw new IllegalStateException("listener"); }
            public void onAPIResponse(JSONObject obj) { }
        });
        Thread dispatch = new Thread(() -> api.onDisconnected(null));
        dispatch.start();
        dispatch.join();
        // removeListener, called from a thread other than the test thread, must still return after
        // the throwing dispatch.
        Waits.endsOnAnotherThread(() -> api.removeListener(null));
    }

    ///// helpers /////
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup takes the activity to resumed; the controller is kept so tearDown can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Opens the screen the activity started last, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Fails when the last started screen is of another class, then opens that very intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return open(cls, intent);
    }

    /** Waits for the device to get a command with this method and returns the last one. */
    private JSONObject sent(String method) {
        // Only the last command for the method is returned, and no newer one is awaited, so a
        // repeated call relies on act or an earlier wait having let the new command arrive.
        Waits.until(5000, () -> mDevice.getLastCommand(method) != null);
        return mDevice.getLastCommand(method);
    }

    private int count(String method) {
        return (int) mDevice.getCommands().stream().filter(c -> method.equals(c.optString("method"))).count();
    }

    private static View row(RecyclerView list, int position) {
        // The holder may need data from a device reply first, so it is waited for up to 5 s.
        Waits.until(5000, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View tile(View sessionRow, int index) {
        // getChildAt counts only attached views, so the index is a child position in the tile
        // list, not an adapter position.
        return ((RecyclerView) sessionRow.findViewById(R.id.devices_view).findViewById(R.id.recyclerview)).getChildAt(index);
    }

    private static PAProPlaylistView page(Activity activity) {
        return activity.findViewById(R.id.playlist_view);
    }

    /** Runs a page action and waits for the page bound to the session the device sends back. */
    private static PAProPlaylistView act(Activity info, Consumer<PAProPlaylistView> action) {
        // Compared by identity, so any newly bound playlist object ends the wait, even one with
        // equal values. before is taken ahead of the action so its reply cannot be missed.
        PAProPlaylist before = page(info).getPlaylist();
        action.accept(page(info));
        Waits.until(5000, () -> page(info).getPlaylist() != before);
        return page(info);
    }

    /** The media row drawn as playing (green), or -1. */
    private static int playing(RecyclerView media) {
        // Only attached rows are scanned; a playing row that is not attached gives -1.
        for (int i = 0; i < media.getChildCount(); i++) {
            if (((TextView) media.getChildAt(i).findViewById(R.id.name_textview)).getCurrentTextColor() == 0xFF358D00) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static TextView findText(Activity activity, int text) {
        // The main looper is idled first so that posted UI updates land before the search.
        shadowOf(Looper.getMainLooper()).idle();
        return AddDeviceActivityTest.findText(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** A finger down and up at a fraction of the view's width. */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and up share an x and a y of 5 px, 50 ms apart, so the view gets one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() * x, 5, 0));
    }

    /** Whether the view draws something close to this colour. */
    private static boolean drawn(View view, int colour) {
        // The view must already be laid out: createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A pixel matches when its alpha is over 200 and its red, green and blue differ from the
        // colour by under 90 in total. For example, pixel (40, 150, 240) against 0xFF2196F3 (33,
        // 150, 243) differs by 7 + 0 + 3 = 10, so it matches.
        return Arrays.stream(pixels).anyMatch(p -> Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(colour))
                + Math.abs(Color.green(p) - Color.green(colour)) + Math.abs(Color.blue(p) - Color.blue(colour)) < 90);
    }
}
