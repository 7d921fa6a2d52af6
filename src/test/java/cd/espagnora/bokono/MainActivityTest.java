/*
 * Checks MainActivity's channel methods under Robolectric by sending calls through the activity's
 * messenger and reading back what the shadow Android recorded: notification channels, lock-screen
 * flags, vibration and tones, started settings screens, permission requests and a setup status
 * map. Each test instance launches a fresh activity with Start.launch and keeps its controller, so
 * a new intent can be delivered to the same activity. Most methods are on "bokono/call";
 * batteryOptimized also answers on "bokono/sensors", and a method a channel does not handle comes
 * back as NOT_IMPLEMENTED. Shadow power, connectivity and permission state is changed between
 * calls to show which answers follow the device.
 */
package cd.espagnora.bokono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import unnamed.EngineExecutor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept alongside the activity so that a test can deliver a new intent to the same running
     * instance.
     */
    final ActivityController<MainActivity> controller = Start.launch(null);
    final MainActivity activity = controller.get();

    /**
     * Returns the handler's success value, or NOT_IMPLEMENTED if no handler is registered for the
     * channel or the handler declines the method.
     */
    Object call(String channel, String method, Map<String, Object> arguments) {
        return activity.engine.c.messenger.send(channel, method, arguments);
    }

    /**
     * Shorthand for a call on "bokono/call" with no arguments.
     */
    Object call(String method) {
        return call("bokono/call", method, null);
    }

    /**
     * Takes the next recorded activity start off the shadow application's queue and returns null
     * once none is left, so repeated calls read the starts in turn.
     */
    Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startCreatesTheNotificationChannels() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("bokono_calls").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("bokono_urgent").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel("bokono_default").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("bokono_messages").getImportance());
        // The calls channel waits 0 ms, then vibrates three times for 800 ms with 400 ms pauses
        // between the pulses.
        assertArrayEquals(new long[]{0, 800, 400, 800, 400, 800},
                nm.getNotificationChannel("bokono_calls").getVibrationPattern());
    }

    @Test
    public void callAcceptShowsTheAppOverTheLockScreen() {
        ShadowActivity plain = shadowOf(activity);
        // A plain launch must not show over the lock screen.
        assertFalse(plain.getShowWhenLocked() || plain.getTurnScreenOn());
        // The action delivered to the already running activity must set both flags on it.
        controller.newIntent(new Intent("CALL_ACCEPT"));
        assertTrue(plain.getShowWhenLocked() && plain.getTurnScreenOn());

        // The same action given in the launch intent sets both flags on a fresh activity too.
        ShadowActivity accepted = shadowOf(Start.launch("CALL_ACCEPT").get());
        assertTrue(accepted.getShowWhenLocked() && accepted.getTurnScreenOn());
    }

    @Test
    public void batteryOptimizedIsTheInverseOfIgnoringAndOtherMethodsAreNotImplemented() {
        // True until the power manager reports that the app ignores optimizations, so the answer
        // is the inverse of that report.
        assertEquals(true, call("bokono/sensors", "batteryOptimized", null));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(false, call("bokono/sensors", "batteryOptimized", null));
        // The same method also answers on "bokono/call".
        assertEquals(false, call("batteryOptimized"));
        // setupStatus is answered on "bokono/call" but not on "bokono/sensors", and an unknown
        // method on "bokono/call" gets the same marker.
        assertSame(EngineExecutor.Messenger.NOT_IMPLEMENTED, call("bokono/sensors", "setupStatus", null));
        assertSame(EngineExecutor.Messenger.NOT_IMPLEMENTED, call("nothing"));
    }

    @Test
    public void ringtoneVibratesUntilStopped() {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertEquals(true, call("startRingtone"));
        // Pattern 0, 800, 600 starts at once, vibrates for 800 ms and pauses for 600 ms; repeat
        // index 0 restarts it from the first entry until it is cancelled.
        assertArrayEquals(new long[]{0, 800, 600}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        assertEquals(true, call("stopRingtone"));
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void aRingtoneThatCanBeBuiltLoopsOnceAndStopClearsIt() {
        // Gives the default ringtone URI 1000 ms of media info so the shadow media player can
        // prepare it and a Ringtone can be built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        call("startRingtone");
        Ringtone ringtone = activity.ringtone;
        assertNotNull(ringtone);
        assertTrue(ringtone.isLooping());
        // A second start must reuse the ringtone that is already playing instead of building
        // another one.
        call("startRingtone");
        assertSame(ringtone, activity.ringtone);
        // After one second of main-looper time the ringtoneLoop runnable is still queued on
        // mainHandler, so stopRingtone must clear the field and also remove that callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.mainHandler.hasCallbacks(activity.ringtoneLoop));
        call("stopRingtone");
        assertNull(activity.ringtone);
        assertFalse(activity.mainHandler.hasCallbacks(activity.ringtoneLoop));
    }

    @Test
    public void ringbackPlaysOnceUntilStoppedAndBusyToneLasts2500Ms() {
        call("startRingback");
        ToneGenerator ringback = activity.ringbackTone;
        // A second start reuses the same ToneGenerator, and the tone list below shows that only
        // one ringback was played.
        call("startRingback");
        assertSame(ringback, activity.ringbackTone);
        assertEquals(true, call("stopRingback"));
        assertNull(activity.ringbackTone);
        assertEquals(true, call("busyTone"));
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Exactly two tones: the single ringback from the first start, then the busy tone with its
        // 2500 ms duration.
        assertEquals(2, tones.size());
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, tones.get(0).type());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, tones.get(1).type());
        assertEquals(Duration.ofMillis(2500), tones.get(1).duration());
    }

    @Test
    public void setupScreensOpen() {
        // The data, app-details and notification screens are addressed to this package; the
        // expected data is "package:" followed by the package name.
        String data = "package:" + app.getPackageName();
        assertEquals(true, call("openBatterySettings"));
        // The battery method first opens the screen that asks to exempt this app.
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started().getAction());
        assertEquals(true, call("openDataSaverSettings"));
        Intent dataSaver = started();
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, dataSaver.getAction());
        assertEquals(data, dataSaver.getDataString());
        assertEquals(true, call("openAppSettings"));
        assertEquals(data, started().getDataString());
        assertEquals(true, call("openNotificationSettings"));
        Intent notifications = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void autostartOpensTheFirstVendorScreenThatResolvesElseAppDetails() {
        // With no vendor autostart screen installed, the call returns false but still opens the
        // app details screen.
        assertEquals(false, call("openAutostartSettings"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());

        ComponentName transsion = new ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity");
        // Both vendor components are made resolvable, yet only the first one added is started and
        // the queue is then empty, so the activity stops at the first match in the order it tries
        // them.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(transsion);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));
        assertEquals(true, call("openAutostartSettings"));
        assertEquals(transsion, started().getComponent());
        assertNull(started());
    }

    @Test
    public void setupScreensFallBackWhenTheFirstCannotStart() {
        // With activity checking on, starting an intent that resolves to nothing throws instead of
        // being recorded, so every setup method returns false.
        shadowOf(app).checkActivities(true);
        for (String method : new String[]{"openBatterySettings", "openDataSaverSettings", "openAppSettings",
                "openNotificationSettings"}) {
            assertEquals(method, false, call(method));
        }
        // Only these two intents are made resolvable: the general battery optimization list and
        // this package's app details screen.
        resolve(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        resolve(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                android.net.Uri.parse("package:" + app.getPackageName())));
        // The battery method falls back from the exemption request to the optimization list; the
        // notification method falls back to app details.
        assertEquals(true, call("openBatterySettings"));
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", started().getAction());
        assertEquals(true, call("openNotificationSettings"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    /**
     * Registers a settings activity for exactly this intent, so that with activity checking on it
     * resolves and can be started.
     */
    void resolve(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void setupStatusFollowsTheDevice() {
        // Expected answer on a fresh device: nothing granted, optimizations not ignored,
        // background allowed, data saver off, manufacturer "robolectric". It is a HashMap so
        // entries can be overwritten below.
        Map<String, Object> status = new HashMap<>(Map.of("notifications", false, "battery", false,
                "backgroundAllowed", true, "microphone", false, "camera", false, "location", false,
                "dataSaverOff", true, "manufacturer", "robolectric"));
        // fullScreen is read from the notification manager, so it is checked against that answer
        // rather than fixed in the expected map.
        Object fullScreen = call("canFullScreen");
        assertEquals(app.getSystemService(NotificationManager.class).canUseFullScreenIntent(), fullScreen);
        status.put("fullScreen", fullScreen);
        assertEquals(status, call("setupStatus"));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // A background-restricted app must report backgroundAllowed as false, and an enabled
        // data-saver restriction makes dataSaverOff false.
        shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setRestrictBackgroundStatus(
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        // Set with capitals but expected back in lower case.
        ShadowBuild.setManufacturer("Xiaomi");
        status.putAll(Map.of("notifications", true, "battery", true, "backgroundAllowed", false,
                "microphone", true, "camera", true, "location", true, "dataSaverOff", false, "manufacturer", "xiaomi"));
        assertEquals(status, call("setupStatus"));

        // POST_NOTIFICATIONS is still granted, yet disabling notifications in the manager makes
        // the entry false, so both must hold for true.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(false, ((Map<?, ?>) call("setupStatus")).get("notifications"));
    }

    @Test
    public void requestRuntimeAsksForTheListWithCode4711() {
        // An empty list and a missing permissions argument both return true without sending any
        // request.
        assertEquals(true, call("bokono/call", "requestRuntime", Map.of("permissions", List.of())));
        assertEquals(true, call("requestRuntime"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        call("bokono/call", "requestRuntime", Map.of("permissions", List.of(Manifest.permission.CAMERA)));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // The request carries exactly the listed permissions and the request code 4711.
        assertEquals(4711, request.requestCode);
    }

    @Test
    public void unlockForCallShowsOverTheLockScreenUntilReleased() {
        assertEquals(true, call("unlockForCall"));
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // Turns both lock-screen flags off again.
        assertEquals(true, call("releaseLockScreen"));
        assertFalse(shadowOf(activity).getShowWhenLocked() || shadowOf(activity).getTurnScreenOn());
    }
}
