/*
 * Runs a scripted session against MainActivity under Robolectric and prints what Android recorded,
 * and supplies launch, which the other tests use to build their activity. run launches with the
 * optional action, prints the channel ids, then handles the script line by line, calling report
 * after the launch and after every line. report holds state across calls: request, to print each
 * permission request only once, and service, the CallService it last ran, which is destroyed when
 * a stop is recorded.
 */
package cd.espagnora.bokono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: Android (Robolectric) launches MainActivity, with the action of -Daction if given,
 * then each line of the file named by -Dcalls is sent and what Android recorded is printed.
 * A line is "CHANNEL METHOD [JSON arguments]", or the user's own "intent ACTION" (a new intent
 * to the running activity) or "grant PERMISSION" (as in the system dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service report last created and started, kept so a later stop can destroy it; null when
     * none is held.
     */
    ServiceController<CallService> service;
    /**
     * The last permission request already printed; report compares the activity's latest request
     * with it by reference.
     */
    ShadowActivity.PermissionsRequest request;

    /** Launches MainActivity as Android does: its launch intent, with the given action if any. */
    static ActivityController<MainActivity> launch(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent gives the activity the same component Android would launch;
        // a given action replaces the launch action.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (action != null) intent.setAction(action);
        // setup drives the activity through create, start and resume and makes it visible, so it
        // is running before any call is sent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void run() throws Exception {
        // When the action property is absent, the launch is plain.
        ActivityController<MainActivity> activity = launch(System.getProperty("action"));
        List<String> channels = new ArrayList<>();
        for (NotificationChannel c : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(c.getId());
        }
        System.out.println("launched MainActivity; notification channels " + channels);
        // Prints what the launch itself recorded before the first script line.
        report(activity.get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits into at most three parts so the JSON, which may contain spaces, stays whole;
            // 'bokono/call startOngoing {"video": true}' gives the channel, the method and the
            // JSON text.
            String[] part = line.trim().split("\\s+", 3);
            // A blank line trims to an empty string and splits into one empty part, so both blank
            // lines and '#' lines are skipped.
            if (part[0].isEmpty() || part[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (part[0].equals("intent")) {
                // Delivered to the existing instance through the controller instead of starting a
                // new one.
                activity.newIntent(new Intent(part[1]));
            } else if (part[0].equals("grant")) {
                shadowOf(app).grantPermissions(part[1]);
            } else {
                // Without a third part the handler gets a null map, so every argument it reads is
                // null.
                Map<String, Object> arguments = part.length > 2 ? plain(new JSONObject(part[2])) : null;
                System.out.println("reply: " + activity.get().engine.c.messenger.send(part[0], part[1], arguments));
            }
            report(activity.get());
        }
    }

    /** Prints what Android recorded since the last line, and runs the service the app started. */
    void report(MainActivity activity) {
        ShadowApplication android = shadowOf(app);
        // Drains the whole queue so the next report shows only starts caused by later lines.
        for (Intent i; (i = android.getNextStartedActivity()) != null; ) {
            System.out.println("activity started: action " + i.getAction() + ", data " + i.getData()
                    + (i.getComponent() != null ? ", component " + i.getComponent().flattenToShortString() : ""));
        }
        ShadowActivity shadow = shadowOf(activity);
        // A different request object means a new request; while none has been made both sides are
        // null and nothing is printed.
        if (shadow.getLastRequestedPermission() != request) {
            request = shadow.getLastRequestedPermission();
            System.out.println("permissions requested: " + String.join(", ", request.requestedPermissions)
                    + " (code " + request.requestCode + ")");
        }
        System.out.println("lock screen: show when locked " + shadow.getShowWhenLocked()
                + ", turn screen on " + shadow.getTurnScreenOn());
        for (Intent i; (i = android.getNextStartedService()) != null; ) {
            // Each start is run as in CallServiceTest, and the new controller replaces any
            // previous one in service.
            service = Robolectric.buildService(CallService.class, i).create().startCommand(0, 1);
            if (shadowOf(service.get()).isStoppedBySelf()) System.out.println("service stopped itself");
            notifications("service started, type " + service.get().getForegroundServiceType());
        }
        // A recorded stop destroys only the last service run; the stop is taken off the queue even
        // when no service is held.
        if (android.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            notifications("service stopped");
        }
    }

    /**
     * Prints every notification the manager holds at this moment with its id, channel, title and
     * text.
     */
    void notifications(String event) {
        System.out.println(event + "; notifications posted:");
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("  " + s.getId() + " on " + n.getChannelId() + ": " + n.extras.get(Notification.EXTRA_TITLE)
                    + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Converts top-level arrays to lists and JSON null to Java null; nested objects and values
     * inside arrays stay JSON types. For example {"permissions": ["a"], "x": null} gives
     * permissions as a one-element list and x as null.
     */
    static Map<String, Object> plain(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).get(i));
                value = list;
            }
            // JSONObject.NULL is a marker object rather than null, so it is mapped to null for the
            // handlers.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
