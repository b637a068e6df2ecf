package com.evvalia.tmapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.Waits;
import com.evvalia.tmapp.data.palite.PALiteGroup;
import com.evvalia.tmapp.db.TMDB;
import com.evvalia.tmapp.db.TMDevice;
import com.evvalia.tmapp.ui.adapter.vh.PALiteGroupViewHolder;
import com.evvalia.tmapp.ui.view.FFTView;
import com.evvalia.tmsdk.TMCmdFrame;
import com.evvalia.tmsdk.TMSDK;
import com.evvalia.tmsdk.p2p.P2PSDK;
import com.evvalia.tmsdk.palite.PALiteAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.device.DeviceStandIn;

/**
 * The PALite jobs against a PALite stand-in, opened as HomeDeviceView.gotoDeviceActivity does:
 * the API set on PALiteActivity over a connected P2PSDK, then the login or the group list.
 */
@RunWith(RobolectricTestRunner.class)
public class PALiteActivityTest {
    private DeviceStandIn mDevice;
    /**
     * The connection behind the API the screens use.
     */
    private P2PSDK mSDK;
    /**
     * Every connection made by connect(), the main one included.
     */
    private final List<P2PSDK> mSDKs = new ArrayList<>();
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mDevice = new DeviceStandIn("PALite").setPort(0).setSearchPorts(-1, 0).setAuth(true, "admin", "123").start();
        mSDK = connect();
        PALiteActivity.setAPI(new PALiteAPI(mSDK));
        // Granted up front, so the hear and speak paths reach the audio code without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mControllers) {
            // Skips controllers a test already destroyed itself, as loginRightWrongAndStored does
            // with its first login screen.
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
        for (P2PSDK sdk : mSDKs) {
            sdk.disconnect();
        }
        mDevice.close();
        TMDB.uninitDB();
    }

    @Test
    public void loginRightWrongAndStored() throws Exception {
        // Only this test opens the database, because only the login screen reads and stores the
        // device record.
        TMDB.initDB(RuntimeEnvironment.getApplication());
        TMDevice device = new TMDevice();
        device.type = TMDevice.TYPE_PA_LITE;
        device.sdk = TMDevice.SDK_P2P;
        device.data = mDevice.getUrl();
        device.id = TMDB.getDB().insertDevice(device);

        PALiteLoginActivity login = open(PALiteLoginActivity.class, new Intent().putExtra("device", device));
        // A wrong password must show login_failure and leave the screen open.
        login(login, "admin", "wrong");
        Waits.until(5000, () -> AddDeviceActivityTest.findText(login.getWindow().getDecorView(),
                login.getString(R.string.login_failure)) != null);
        assertFalse(login.isFinishing());

        login(login, "admin", "123");
        Waits.until(5000, login::isFinishing);
        assertOpened(login, PALiteGroupActivity.class);
        TMDevice saved = TMDB.getDB().getDeviceById(device.id);
        assertEquals("admin", saved.username);
        // The password is stored in its PALiteAPI.encryptionPassword form, not as typed.
        assertEquals(PALiteAPI.encryptionPassword("123"), saved.password);

        // Stored credentials log in with no click, also when the reply comes before onResume.
        mControllers.get(0).pause().stop().destroy();
        // The callback counts down on the first command the connection reads, so the test knows a
        // reply has arrived.
        CountDownLatch replied = new CountDownLatch(1);
        mSDK.addCallback(new TMSDK.TMSDKCallback() {
            public void onConnectSuccess(TMSDK s) { }
            public void onConnectFailure(TMSDK s) { }
            public void onDisconnected(TMSDK s) { }
            public void onReadCmd(TMSDK s, TMCmdFrame frame) { replied.countDown(); }
        });
        // Only create() runs at first. Waiting for the reply before start and resume makes it land
        // before onResume, the case named in the comment above.
        ActivityController<PALiteLoginActivity> again = Robolectric.buildActivity(PALiteLoginActivity.class,
                new Intent().putExtra("device", saved)).create();
        mControllers.add(again);
        assertTrue(replied.await(5, TimeUnit.SECONDS));
        again.start().postCreate(null).resume().visible();
        Waits.until(5000, again.get()::isFinishing);
        assertOpened(again.get(), PALiteGroupActivity.class);
        assertEquals(PALiteAPI.encryptionPassword("123"), mDevice.getLastCommand("Auth").optString("password"));
    }

    @Test
    public void groupListShowsPlaysAndFollowsPushes() throws Exception {
        PALiteGroupActivity activity = open(PALiteGroupActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Waiting for card 1 means both groups have been bound.
        Waits.until(5000, () -> card(list, 1) != null);
        PALiteGroupViewHolder hall = card(list, 0);
        PALiteGroupViewHolder office = card(list, 1);
        assertEquals("Hall", hall.nameTextView.getText().toString());
        assertFalse(hall.playButton.isSelected());
        assertEquals(View.GONE, hall.startTypeImageView.getVisibility());
        assertEquals(View.GONE, hall.hearLayout.getVisibility());
        assertDrawable(R.drawable.music_white, hall.sourceImageView);
        assertEquals("Office", office.nameTextView.getText().toString());
        assertTrue(office.playButton.isSelected());
        assertDrawable(R.drawable.schedule_white, office.startTypeImageView);
        assertDrawable(R.drawable.stream_white, office.sourceImageView);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view).getVisibility());

        // Play: the reply reloads the list and the push fetches the group, each once.
        int start = mDevice.getCommands().size();
        hall.playButton.performClick();
        Waits.until(5000, () -> card(list, 0).playButton.isSelected());
        assertEquals(1, mDevice.getLastCommand("StartGroup").optInt("groupId"));
        activity.findViewById(R.id.reload_layout).performClick();
        // The reload click shows the loading view at once, before any reply.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_view).getVisibility());
        Waits.until(5000, () -> methodsSince(start).matches(".*GetGroupById.*GetGroup"));
        // Worked order: StartGroup, GetGroup for the reply's reload, GetGroupById for the push,
        // then GetGroup for the reload click, each exactly once.
        assertEquals("StartGroup GetGroup GetGroupById GetGroup", methodsSince(start));
        Waits.until(5000, () -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE);

        // Stop.
        card(list, 1).playButton.performClick();
        Waits.until(5000, () -> !card(list, 1).playButton.isSelected());
        assertEquals(View.GONE, card(list, 1).hearLayout.getVisibility());

        // Another phone starts Office again: its push refreshes the card.
        PALiteGroup group = new PALiteGroup();
        group.id = 2;
        // A second connection starts group 2 outside the UI, as another phone would. Only the
        // resulting push can update card 1.
        new PALiteAPI(connect()).startGroup(group);
        Waits.until(5000, () -> card(list, 1).playButton.isSelected());

        // Hear and speak on a card open the info screen listening or talking.
        card(list, 1).hearLayout.performClick();
        Intent hear = assertOpened(activity, PALiteGroupInfoActivity.class);
        // The info intent carries listen=true, and opening it must start listening on Office,
        // group 2.
        assertTrue(hear.getBooleanExtra("listen", false));
        open(PALiteGroupInfoActivity.class, hear);
        Waits.until(5000, () -> mDevice.getLastCommand("StartListenGroup") != null);
        assertEquals(2, mDevice.getLastCommand("StartListenGroup").optInt("groupId"));

        card(list, 0).speakLayout.performClick();
        Intent speak = assertOpened(activity, PALiteGroupInfoActivity.class);
        // The speak intent carries talk=true. Opening it must start talking on Hall, group 1, and
        // send talk frames.
        assertTrue(speak.getBooleanExtra("talk", false));
        open(PALiteGroupInfoActivity.class, speak);
        Waits.until(5000, () -> mDevice.getTalkFrameCount() > 0);
        assertEquals(1, mDevice.getLastCommand("StartTalkGroup").optInt("groupId"));
    }

    @Test
    public void groupInfoShowsStartsHearsSpeaks() throws Exception {
        // Info for card 0, Hall: source welcome.mp3, a 3-entry playlist whose second entry is
        // bell.mp3.
        PALiteGroupInfoActivity info = openInfo(0);
        assertDrawable(R.drawable.music_black, info.findViewById(R.id.source_imageview));
        assertEquals("welcome.mp3", text(info, R.id.source_audio_name_textview));
        assertEquals(View.GONE, info.findViewById(R.id.source_stream_layout).getVisibility());
        RecyclerView playlist = info.findViewById(R.id.media_recyclerview);
        layout(playlist);
        assertEquals("bell.mp3", text(playlist.getChildAt(1), R.id.name_textview));
        assertEquals(3, playlist.getChildCount());
        RecyclerView devices = info.findViewById(R.id.devices_view).findViewById(R.id.recyclerview);
        // Tile 1 is device number "1002", shown with that background colour and the call_style
        // icon before the group starts.
        assertDevice(devices, 1, "1002", 0xFF2196F3, R.drawable.call_style);
        View hear = info.findViewById(R.id.hear_layout);
        // Hearing stays hidden until the group is started.
        assertEquals(View.INVISIBLE, hear.getVisibility());

        // Start: the devices turn to calling (the status push; by use also without the refetch).
        info.findViewById(R.id.status_layout).performClick();
        Waits.until(5000, () -> info.findViewById(R.id.status_imageview).isSelected());
        Waits.until(5000, () -> hasDrawable(tile(devices, 0), R.drawable.call_red));
        assertEquals(View.VISIBLE, hear.getVisibility());

        // Hear: the device's tone reaches the FFT view.
        hear.performClick();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.speak_layout).getVisibility());
        assertTrue(info.findViewById(R.id.hear_imageview).isSelected());
        FFTView fft = info.findViewById(R.id.fft_view);
        // The spectrum field is private, so it is read by reflection. It becomes non-null once
        // audio from the device has been turned into a spectrum.
        Field spectrum = FFTView.class.getDeclaredField("mSpectrumArray");
        spectrum.setAccessible(true);
        Waits.until(5000, () -> get(spectrum, fft) != null);
        // A second click ends listening, which must send StopListenGroup.
        hear.performClick();
        Waits.until(5000, () -> mDevice.getLastCommand("StopListenGroup") != null);

        // Speak: microphone frames reach the device, which makes the phone the group's source.
        info.findViewById(R.id.speak_layout).performClick();
        // While speaking, the hear control is hidden, as the speak control is while hearing.
        assertEquals(View.INVISIBLE, hear.getVisibility());
        Waits.until(5000, () -> mDevice.getTalkFrameCount() > 0);
        Waits.until(5000, () -> hasDrawable(info.findViewById(R.id.source_imageview), R.drawable.microphone_black));
        info.findViewById(R.id.speak_layout).performClick();
        Waits.until(5000, () -> hasDrawable(info.findViewById(R.id.source_imageview), R.drawable.music_black));

        // Stop: the devices go back online.
        info.findViewById(R.id.status_layout).performClick();
        Waits.until(5000, () -> !info.findViewById(R.id.status_imageview).isSelected());
        Waits.until(5000, () -> hasDrawable(tile(devices, 0), R.drawable.call_style));
        assertEquals(View.INVISIBLE, hear.getVisibility());
    }

    @Test
    public void deviceGoingAwayClosesTheScreens() throws Exception {
        // Built here rather than with open() so the test can pause and stop the list and resume it
        // later.
        ActivityController<PALiteGroupActivity> groups = Robolectric.buildActivity(PALiteGroupActivity.class).setup();
        mControllers.add(groups);
        RecyclerView list = groups.get().findViewById(R.id.recyclerview);
        Waits.until(5000, () -> card(list, 1) != null);
        card(list, 1).itemView.performClick();
        Intent intent = assertOpened(groups.get(), PALiteGroupInfoActivity.class);
        groups.pause().stop();
        PALiteGroupInfoActivity info = open(PALiteGroupInfoActivity.class, intent);
        PALiteLoginActivity login = open(PALiteLoginActivity.class, new Intent());

        mDevice.close();
        Waits.until(5000, () -> info.isFinishing() && login.isFinishing());
        groups.start().resume();
        // The list screen, stopped while the device went away, must finish as soon as it is
        // resumed.
        assertTrue(groups.get().isFinishing());
    }

    @Test
    public void throwingListenerReleasesTheLock() throws Exception {
        // No SDK is needed, because frames are handed straight to onReadCmd.
        PALiteAPI api = new PALiteAPI(null);
        api.addListener(new PALiteAPI.PALiteAPIListener() {
            public void onAPIDisconnected() { }
            public void onAPIResponse(JSONObject obj) { throw new IllegalStateException("listener"); }
        });
        // The GroupStarted frame reaches the throwing listener on its own thread, and the
        // exception ends that thread.
        Thread dispatch = new Thread(() -> api.onReadCmd(null, new TMCmdFrame("{\"method\":\"GroupStarted\"}")));
        dispatch.start();
        dispatch.join();
        // After the throwing dispatch, removeListener must still return when called from another
        // thread.
        Waits.endsOnAnotherThread(() -> api.removeListener(null));
    }

    ///// helpers /////
    private P2PSDK connect() throws InterruptedException {
        P2PSDK sdk = new P2PSDK();
        sdk.setUrl(mDevice.getUrl());
        mSDKs.add(sdk);
        // Waits.connect returns the SDK once it is connected.
        return Waits.connect(sdk);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the full create, start and resume, and the controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Opens the group list and the info screen of a card, as a tap on it does. */
    private PALiteGroupInfoActivity openInfo(int index) {
        PALiteGroupActivity activity = open(PALiteGroupActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Both groups are bound before a card is tapped, as in the list tests.
        Waits.until(5000, () -> card(list, 1) != null);
        card(list, index).itemView.performClick();
        return open(PALiteGroupInfoActivity.class, assertOpened(activity, PALiteGroupInfoActivity.class));
    }

    private static void login(Activity activity, String user, String password) {
        ((TextView) activity.findViewById(R.id.username_edittext)).setText(user);
        ((TextView) activity.findViewById(R.id.password_edittext)).setText(password);
        activity.findViewById(R.id.ok_textview).performClick();
    }

    /**
     * Takes the next started activity, so each call consumes one start.
     */
    private static Intent assertOpened(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String methodsSince(int from) {
        StringBuilder methods = new StringBuilder();
        List<JSONObject> commands = mDevice.getCommands();
        for (int i = from; i < commands.size(); i++) {
            // Joins the method names with single spaces from index from onward, for example
            // "StartGroup GetGroup".
            methods.append(i > from ? " " : "").append(commands.get(i).optString("method"));
        }
        return methods.toString();
    }

    private static void layout(RecyclerView list) {
        // An exact 480x1600 layout makes the RecyclerView bind its visible rows, so children and
        // view holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    private static PALiteGroupViewHolder card(RecyclerView list, int index) {
        layout(list);
        // Null until the list has loaded enough groups to reach index.
        return (PALiteGroupViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    private static View tile(RecyclerView devices, int index) {
        layout(devices);
        return devices.getChildAt(index);
    }

    private static void assertDevice(RecyclerView devices, int index, String number, int colour, int icon) {
        View tile = tile(devices, index);
        assertEquals(number, text(tile, R.id.number_textview));
        assertEquals(colour, ((ColorDrawable) tile.getBackground()).getColor());
        assertDrawable(icon, tile.findViewById(R.id.call_imageveiw));
    }

    private static String text(Object parent, int id) {
        // Accepts either an activity or a view as the parent to search.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static boolean hasDrawable(View view, int resId) {
        // Takes the view itself if it is an ImageView, otherwise its call_imageveiw child. The
        // drawable counts only if it was loaded from resId.
        ImageView image = (ImageView) (view instanceof ImageView ? view : view.findViewById(R.id.call_imageveiw));
        return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == resId;
    }

    private static void assertDrawable(int resId, View view) {
        assertTrue(hasDrawable(view, resId));
    }

    /**
     * The checked IllegalAccessException is rethrown as an AssertionError, so the read can be used
     * inside the Waits.until lambda.
     */
    private static Object get(Field field, Object owner) {
        try {
            return field.get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
