/*
 * Checks under Robolectric that the "bokono/call" methods startOngoing and stopOngoing start and
 * stop CallService, and that the service posts its call notification in the foreground. Each test
 * sends a call through the activity's messenger, then takes the start the app recorded and passes
 * it to run, which creates the service and delivers one start command. The permissions granted
 * before the call decide whether anything starts and which foreground types the service declares.
 * The last test drives the service directly to check that it stops itself.
 */
package cd.espagnora.bokono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MainActivity activity = Start.launch(null).get();

    /**
     * Returns the value the "bokono/call" handler passed to success, or NOT_IMPLEMENTED when no
     * handler answers; arguments may be null.
     */
    Object call(String method, Map<String, Object> arguments) {
        return activity.engine.c.messenger.send("bokono/call", method, arguments);
    }

    /**
     * Creates the service with the recorded intent and delivers one onStartCommand with flags 0
     * and start id 1, which is where the foreground notification is expected; a null intent is
     * passed on as it is.
     */
    static CallService run(Intent intent) {
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void startOngoingPostsTheCallNotificationInTheForeground() throws Exception {
        // Both are granted because the next tests show that without RECORD_AUDIO nothing starts
        // and without CAMERA the video request is dropped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals(true, call("startOngoing", Map.of("title", "Ana", "text", "En ligne", "video", true)));
        // startOngoing only records the start request; the service runs only once run is called
        // below.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), intent.getComponent().getClassName());
        CallService service = run(intent);
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertEquals(4711, shadow.getLastForegroundNotificationId());
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("En ligne", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("bokono_ongoing", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        // The icon must be nonzero, or the small-icon comparison below could not tell a real icon
        // from none.
        assertNotEquals(0, app.getApplicationInfo().icon);
        assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // With video requested and both permissions granted, the service must declare microphone
        // plus camera, and the manifest entry read from the package manager must carry the same
        // bits.
        int both = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        assertEquals(both, service.getForegroundServiceType());
        assertEquals(both, app.getPackageManager().getServiceInfo(
                new ComponentName(app, CallService.class), 0).getForegroundServiceType());
        assertNull(service.onBind(intent));

        assertEquals(true, call("stopOngoing", null));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheMicrophoneNothingStarts() {
        // Nothing is granted here, so even a video request returns false and no start is recorded.
        assertEquals(false, call("startOngoing", Map.of("video", true)));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void videoNeedsTheCameraAndMissingArgumentsGetDefaults() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("startOngoing", Map.of("video", true));
        Intent intent = shadowOf(app).getNextStartedService();
        // The default of true makes this fail if the extra were missing, so it proves video was
        // written as false although true was requested.
        assertFalse(intent.getBooleanExtra("video", true));
        assertEquals("Bokono", intent.getStringExtra("title"));
        assertEquals("", intent.getStringExtra("text"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, run(intent).getForegroundServiceType());
    }

    @Test
    public void aNullIntentGetsTheDefaults() {
        // Built without startCommand so that onStartCommand can be called directly with a null
        // intent.
        CallService service = Robolectric.buildService(CallService.class).create().get();
        service.onStartCommand(null, 0, 1);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bokono", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.getForegroundServiceType());
    }

    @Test
    public void theServiceStopsItselfWhenRefusedOrWhenTheTaskIsRemoved() {
        CallService refused = Robolectric.buildService(CallService.class).create().get();
        // Makes startForeground throw; the service must then stop itself instead of staying
        // started without a notification.
        shadowOf(refused).setThrowInStartForeground(new IllegalStateException("refused"));
        refused.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(refused).isStoppedBySelf());

        CallService removed = run(null);
        // A normally started service is still running here, so the stop seen afterwards comes from
        // onTaskRemoved alone.
        assertFalse(shadowOf(removed).isStoppedBySelf());
        removed.onTaskRemoved(null);
        assertTrue(shadowOf(removed).isStoppedBySelf());
    }
}
