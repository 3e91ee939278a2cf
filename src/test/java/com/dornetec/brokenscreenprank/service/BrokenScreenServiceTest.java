/*
 * Robolectric tests for BrokenScreenService as SettingsActivity starts it. start saves a mode and
 * a trigger, asks ServiceManager to start the service and drives the recorded intent through
 * create and onStartCommand. Overlays are read from the shadow window manager: index 0 is the 1x1
 * touch detector, and index 1 is the broken screen added when a touch trigger fires. Sounds are
 * found among the MediaPlayers recorded at creation, and images are checked by centre pixel. Timed
 * triggers run on real time, so those tests sleep on the test thread.
 */
package com.dornetec.brokenscreenprank.service;

import static com.dornetec.brokenscreenprank.SettingsActivityTest.awaitGlide;
import static com.dornetec.brokenscreenprank.SettingsActivityTest.colourOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornetec.brokenscreenprank.MenuActivity;
import com.dornetec.brokenscreenprank.R;
import com.dornetec.brokenscreenprank.util.AppSettings;
import com.dornetec.brokenscreenprank.util.Constants;
import com.dornetec.brokenscreenprank.util.ErrorMessageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrokenScreenServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The players that MediaPlayer.create made. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void deviceWithSound() {
        // Gives every source a 1000 ms duration with no preparation delay. The create listener
        // records each player so that player() can find it later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private MediaPlayer player(int raw) {
        // Builds the URI expected as the data source of a player made from that raw resource.
        // findFirst().get() throws if no such player was ever created.
        DataSource sound = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
        return players.stream().filter(player ->
                sound.equals(((ShadowMediaPlayer) Shadow.extract(player)).getDataSource())).findFirst().get();
    }

    /** The service as SettingsActivity's OK starts it, with the mode and trigger it saved. */
    private ServiceController<BrokenScreenService> start(int mode, int trigger) {
        AppSettings.setSelectedMode(mode, app);
        AppSettings.setSelectedTrigger(trigger, app);
        // Robolectric only records the start request, so the intent is fetched and the lifecycle
        // is driven by hand: create, then onStartCommand with flags 0 and start id 1.
        ServiceManager.startService(app);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(BrokenScreenService.class, started).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // Every view the service added to the window manager, in the order it was added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Touches the 1x1 overlay once, as trigger 0 wants, and returns the broken screen. */
    private View trigger() {
        // ACTION_OUTSIDE is the event a window that watches outside touches receives, so one of
        // them counts as one touch.
        touch(overlays().get(0), MotionEvent.ACTION_OUTSIDE);
        assertEquals(2, overlays().size());
        return overlays().get(1);
    }

    private static boolean touchable(View overlay) {
        // A window without FLAG_NOT_TOUCHABLE takes touches. With the flag set, touches pass
        // through to the windows behind it.
        return (((WindowManager.LayoutParams) overlay.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private void listServiceAsRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BrokenScreenService.class);
        // Makes ActivityManager list BrokenScreenService as running, which ServiceManager must
        // respect when asked to start it again.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running));
    }

    @Test
    public void runsInTheForegroundWithAStopNotification() throws Exception {
        BrokenScreenService service = start(1, 0).get();
        assertEquals(Constants.SERVICE_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification must use the service_notification layout. It is inflated
        // below to check its title and its stop button.
        assertEquals(R.layout.service_notification, notification.contentView.getLayoutId());
        View content = notification.contentView.apply(app, null);
        assertEquals(app.getString(R.string.app_name), ((TextView) content.findViewById(R.id.title)).getText().toString());
        Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isBroadcastIntent());
        assertEquals(Constants.STOP_SERVICE_ACTION, stop.getAction());
        assertEquals(NotificationActionsReceiver.class.getName(), stop.getComponent().getClassName());
        // Clicking the inflated button sends its pending intent, so the last broadcast must carry
        // the stop action.
        content.findViewById(R.id.stopButton).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Constants.STOP_SERVICE_ACTION, sent.get(sent.size() - 1).getAction());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Constants.NOTIFICATION_CHANNEL_ID));
    }

    @Test
    public void fifthTouchShowsTheBrokenScreenOnce() {
        start(3, 1);
        View detector = overlays().get(0);
        // Touches 1 to 4 leave only the detector, the fifth adds the broken screen, and the sixth
        // adds nothing, so the sizes go 1, 1, 1, 1, 2, 2.
        for (int touches = 1; touches <= 6; touches++) {
            touch(detector, MotionEvent.ACTION_OUTSIDE);
            assertEquals(touches < 5 ? 1 : 2, overlays().size());
        }
    }

    @Test
    public void tenSecondsShowTheBrokenScreenOnceUnlocked() throws Exception {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // The device starts locked, so the broken screen must wait for an unlock after the delay.
        keyguard.setKeyguardLocked(true);
        start(3, 3);
        long started = System.currentTimeMillis();
        // The 10 s wait does not run on the main looper. The loop sleeps until something is posted
        // there, giving up after 15 s. At least 9.9 s must have passed, leaving slack for timer
        // rounding.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() - started < 15_000) {
            Thread.sleep(100);
        }
        assertTrue(System.currentTimeMillis() - started >= 9_900);
        // A wait that held the main thread would hold this idle until the device is unlocked, 5 s on.
        new Thread(() -> {
            try {
                Thread.sleep(5_000);
            } catch (InterruptedException ignored) {
            }
            keyguard.setKeyguardLocked(false);
        }).start();
        long idled = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // idle must return within 1 s although the unlock only comes 5 s later. While the device
        // stays locked, no overlay may appear.
        assertTrue(System.currentTimeMillis() - idled < 1_000);
        assertTrue(overlays().isEmpty());
        keyguard.setKeyguardLocked(false);
        // Once the device is unlocked, 3 s of main-looper time must bring exactly one overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, overlays().size());
    }

    @Test
    public void stoppingBeforeTheDelayShowsNothing() throws Exception {
        // Destroyed right after starting, then the test waits past the 10 s trigger. No overlay
        // may appear, so destroying the service must also stop its pending wait.
        start(3, 3).destroy();
        Thread.sleep(11_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void glitchModeChangesTheImageAndBuzzesOnEachTap() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume starts at 0, so the check below proves the service raised music volume to half
        // the maximum, using integer division: a maximum of 15 gives 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        start(1, 0);
        View screen = trigger();
        assertTrue(touchable(screen));
        ImageView image = screen.findViewById(R.id.brokenScreenView);
        // Passing null waits for any image, since the overlay starts with none; the first one must
        // be glitchedscreen1.
        assertEquals(colourOf(R.drawable.glitchedscreen1), awaitGlide(image, null));
        MediaPlayer buzz = player(R.raw.buzz);
        assertTrue(buzz.isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Pausing first proves that the tap itself restarts the buzz.
        buzz.pause();
        touch(screen, MotionEvent.ACTION_DOWN);
        assertTrue(buzz.isPlaying());
        int shown = awaitGlide(image, null);
        int[] glitches = {R.drawable.glitchedscreen1, R.drawable.glitchedscreen2, R.drawable.glitchedscreen3,
                R.drawable.glitchedscreen4, R.drawable.glitchedscreen5, R.drawable.glitchedscreen6};
        // After a tap, any of the six glitch images passes.
        assertTrue(Arrays.stream(glitches).anyMatch(glitch -> colourOf(glitch) == shown));
    }

    @Test
    public void crashModeTypesTheFakeReport() throws Exception {
        start(2, 0);
        View screen = trigger();
        assertFalse(touchable(screen));
        TextView errorText = screen.findViewById(R.id.errorText);
        String header = ErrorMessageUtil.getErrorHeader();
        long started = System.currentTimeMillis();
        // The report is typed out over time. The loop polls every 100 ms for up to 30 s, idling
        // the main looper, until the text is at least as long as the header.
        while (errorText.length() < header.length() && System.currentTimeMillis() - started < 30_000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorTitle).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.errorSubtitle).getVisibility());
        assertEquals(View.VISIBLE, errorText.getVisibility());
        assertTrue(errorText.getText().toString().startsWith(header));
    }

    @Test
    public void glassModeBreaksWithASound() throws Exception {
        start(3, 0);
        View screen = trigger();
        assertFalse(touchable(screen));
        assertEquals(colourOf(R.drawable.brokenglass5), awaitGlide(screen.findViewById(R.id.brokenScreenView), null));
        assertTrue(player(R.raw.glassbreak1).isPlaying());
        // Vibration pattern: no delay, then 100 ms of vibration.
        assertArrayEquals(new long[]{0, 100}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
    }

    @Test
    public void stopBroadcastStopsTheServiceAndOpensTheMenu() throws Exception {
        ServiceController<BrokenScreenService> service = start(1, 0);
        trigger();
        listServiceAsRunning();
        ServiceManager.startService(app);
        // With the service listed as running, a second ServiceManager.startService must start
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // The content intent is the stop broadcast. It must stop the service and open
        // MenuActivity. Destroying the service must then remove every overlay and cancel
        // vibration.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BrokenScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
    }

    @Test
    public void restartBroadcastOpensTheMenuAndStartsTheServiceAgain() {
        // setPackage limits the broadcast to this app. The restart must open the menu and start
        // the service without stopping it first.
        app.sendBroadcast(new Intent(Constants.RESTART_SERVICE_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BrokenScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
