/*
 * Hosts the app's engine-backed screen and gives it native call support through two named channels
 * registered in configureEngine. "bokono/sensors" answers only a battery-optimisation query.
 * "bokono/call" dispatches by method name to ringtone and vibration, ringback and busy tones,
 * several system settings screens, a setup-status map, runtime permission requests, the
 * CallService foreground service and display over the lock screen. The ringtone and ringbackTone
 * fields hold the one active instance of each from its start call until the matching stop call.
 * onCreate and onNewIntent show the screen over the lock screen only for a "CALL_ACCEPT" action,
 * and on Android 8+ onCreate also registers four notification channels.
 */
package cd.espagnora.bokono;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.EngineActivity;
import unnamed.EngineExecutor;
import unnamed.NamedChannel;

public final class MainActivity extends EngineActivity {
    /**
     * Bound to the main looper, so ringtoneLoop always runs on the UI thread, and stopRingtone can
     * cancel it with removeCallbacks on this same handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Relance la sonnerie si elle s'est arrêtée, toutes les secondes.
    public final Runnable ringtoneLoop = new Runnable() {
        @Override
        public void run() {
            // The field is read once so the check and the use see the same object. A null value
            // means the ringtone was stopped, so the loop ends here without rescheduling itself.
            Ringtone current = ringtone;
            if (current == null) {
                return;
            }
            try {
                if (!current.isPlaying()) {
                    current.play();
                }
            } catch (Exception ignored) {
            }
            // The loop reschedules itself every second. It only ends when ringtone becomes null or
            // when stopRingtone removes the pending callback.
            mainHandler.postDelayed(this, 1000L);
        }
    };
    /**
     * Non-null only between a successful startRingtone and the next stopRingtone; it also keeps a
     * second startRingtone from creating another player.
     */
    public Ringtone ringtone;
    /**
     * Non-null only between startRingback and stopRingback, which stops and releases it.
     */
    public ToneGenerator ringbackTone;

    @Override
    public final void configureEngine(io.flutter.embedding.engine.a engine) {
        super.configureEngine(engine);
        EngineExecutor executor = engine.c;

        // Pont capteurs (lecture seule).
        new NamedChannel(executor.messenger, "bokono/sensors").setCallHandler((call, result) -> {
            if ("batteryOptimized".equals(call.method)) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Replies true while the app is still subject to battery optimisation, which is
                // the inverse of the system's exemption check.
                result.success(!pm.isIgnoringBatteryOptimizations(getPackageName()));
            } else {
                result.notImplemented();
            }
        });

        // Pont appel natif : sonnerie/vibreur, son de sortie,
        // correction batterie, plein écran verrou, service d'avant-plan.
        new NamedChannel(executor.messenger, "bokono/call").setCallHandler((call, result) -> {
                    switch (call.method) {
                        // Same answer as the "bokono/sensors" channel, so callers on the call
                        // channel can ask without switching channels.
                        case "batteryOptimized": {
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            result.success(!pm.isIgnoringBatteryOptimizations(getPackageName()));
                            break;
                        }
                        case "startRingtone": {
                            try {
                                // If a ringtone is already playing, no second one is created, but
                                // the vibration below is restarted anyway.
                                if (ringtone == null) {
                                    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(
                                            MainActivity.this, RingtoneManager.TYPE_RINGTONE);
                                    // When no actual ringtone is set for the device, the system
                                    // default ringtone URI is used instead.
                                    if (uri == null) uri = RingtoneManager.getDefaultUri(
                                            RingtoneManager.TYPE_RINGTONE);
                                    Ringtone r = RingtoneManager.getRingtone(
                                            MainActivity.this, uri);
                                    // getRingtone can return null. In that case nothing plays and
                                    // ringtoneLoop is not scheduled, but vibration still starts
                                    // and the reply is still true.
                                    if (r != null) {
                                        r.setAudioAttributes(new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                .build());
                                        // Looping exists only on API 28+; below that, the
                                        // ringtoneLoop posted next calls play() again within a
                                        // second after playback ends.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                            r.setLooping(true);
                                        }
                                        r.play();
                                        ringtone = r;
                                        mainHandler.postDelayed(ringtoneLoop, 1000L);
                                    }
                                }
                                Vibrator vibrator = (Vibrator) getSystemService(
                                        Context.VIBRATOR_SERVICE);
                                // The pattern waits 0 ms, vibrates 800 ms and pauses 600 ms. A
                                // repeat index of 0 loops this whole 1.4 s cycle until
                                // stopRingtone cancels it.
                                long[] pattern = {0, 800, 600};
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                                } else {
                                    vibrator.vibrate(pattern, 0);
                                }
                                result.success(true);
                            } catch (Exception e) {
                                // A failure after play() replies false even though the ringtone
                                // may already be ringing and set in the field; stopRingtone still
                                // clears it.
                                result.success(false);
                            }
                            break;
                        }
                        case "stopRingtone": {
                            // Coupe aussi la relance périodique de la sonnerie.
                            mainHandler.removeCallbacks(ringtoneLoop);
                            // The loop is removed before stopping, so it cannot call play() again
                            // on this ringtone. The field is cleared even if stop() throws, so the
                            // next startRingtone builds a fresh player.
                            try {
                                if (ringtone != null) ringtone.stop();
                            } catch (Exception ignored) {
                            }
                            ringtone = null;
                            try {
                                Vibrator vibrator = (Vibrator) getSystemService(
                                        Context.VIBRATOR_SERVICE);
                                // cancel() ends the repeating waveform, which would otherwise
                                // never stop.
                                vibrator.cancel();
                            } catch (Exception ignored) {
                            }
                            result.success(true);
                            break;
                        }
                        case "startRingback": {
                            try {
                                if (ringbackTone == null) {
                                    // The tone plays on the voice-call stream at volume 85 out of
                                    // ToneGenerator's maximum of 100. With no duration given,
                                    // startTone keeps playing until stopRingback.
                                    ToneGenerator tg = new ToneGenerator(
                                            AudioManager.STREAM_VOICE_CALL, 85);
                                    tg.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                                    ringbackTone = tg;
                                }
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "stopRingback": {
                            try {
                                // stopTone ends the sound and release frees the generator. The
                                // field is cleared even if either call throws, so a later
                                // startRingback creates a new generator.
                                if (ringbackTone != null) ringbackTone.stopTone();
                                if (ringbackTone != null) ringbackTone.release();
                            } catch (Exception ignored) {
                            }
                            ringbackTone = null;
                            result.success(true);
                            break;
                        }
                        case "busyTone": {
                            try {
                                ToneGenerator tg = new ToneGenerator(
                                        AudioManager.STREAM_VOICE_CALL, 85);
                                // This generator is never stored in a field. It plays the busy
                                // tone for 2500 ms and is released 3000 ms later, after the tone
                                // has ended. Overlapping calls therefore each own and free their
                                // own generator.
                                tg.startTone(ToneGenerator.TONE_SUP_BUSY, 2500);
                                mainHandler.postDelayed(() -> tg.release(), 3000);
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "openBatterySettings": {
                            try {
                                // First asks the system for this package's exemption directly. If
                                // starting that screen throws, it falls back to the general
                                // battery-optimisation list, and replies false only when both
                                // fail.
                                Intent i = new Intent(
                                        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                                result.success(true);
                            } catch (Exception e) {
                                try {
                                    startActivity(new Intent(
                                            "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                    result.success(true);
                                } catch (Exception e2) {
                                    result.success(false);
                                }
                            }
                            break;
                        }
                        case "openAutostartSettings": {
                            // Écrans « démarrage automatique » propres à chaque
                            // fabricant ; le premier trouvé est ouvert.
                            String[][] candidates = {
                                {"com.miui.securitycenter",
                                 "com.miui.permcenter.autostart.AutoStartManagementActivity"},
                                {"com.transsion.phonemaster",
                                 "com.cyin.himgr.autostart.AutoStartActivity"},
                                {"com.coloros.safecenter",
                                 "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
                                {"com.coloros.safecenter",
                                 "com.coloros.safecenter.startupapp.StartupAppListActivity"},
                                {"com.oppo.safe",
                                 "com.oppo.safe.permission.startup.StartupAppListActivity"},
                                {"com.vivo.permissionmanager",
                                 "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
                                {"com.iqoo.secure",
                                 "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
                                {"com.huawei.systemmanager",
                                 "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
                                {"com.huawei.systemmanager",
                                 "com.huawei.systemmanager.optimize.process.ProtectActivity"},
                                {"com.oneplus.security",
                                 "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"},
                                {"com.asus.mobilemanager",
                                 "com.asus.mobilemanager.entry.FunctionActivity"},
                            };
                            // Each candidate is a package and activity class pair for a
                            // vendor-specific autostart screen. The list order sets the priority,
                            // and the loop stops after the first screen that opens.
                            boolean opened = false;
                            for (String[] c : candidates) {
                                if (opened) break;
                                try {
                                    Intent i = new Intent()
                                            .setComponent(new ComponentName(c[0], c[1]))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // resolveActivity skips screens that are not installed without
                                    // throwing. An exception from startActivity, such as an
                                    // activity that is not exported, is swallowed and the next
                                    // candidate is tried.
                                    if (getPackageManager().resolveActivity(i, 0) != null) {
                                        startActivity(i);
                                        opened = true;
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // If no candidate opened, the app details screen is shown instead. The
                            // reply below is still false, which tells the caller that no autostart
                            // screen was found.
                            if (!opened) {
                                try {
                                    Intent fb = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivity(fb);
                                } catch (Exception ignored) {
                                }
                            }
                            result.success(opened);
                            break;
                        }
                        case "openDataSaverSettings": {
                            try {
                                // Opens this package's screen for data usage under Data Saver. The
                                // reply is false when starting that screen throws.
                                Intent i = new Intent(
                                        Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "openAppSettings": {
                            try {
                                startActivity(new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName())));
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "openNotificationSettings": {
                            // Écran système NOTIFICATIONS de l'app.
                            // Repli : écran Infos de l'app si l'intent n'existe pas.
                            try {
                                // Android's per-app notification screen is addressed by the
                                // EXTRA_APP_PACKAGE extra instead of a package URI.
                                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                                result.success(true);
                            } catch (Exception e) {
                                try {
                                    startActivity(new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getPackageName())));
                                    result.success(true);
                                } catch (Exception e2) {
                                    result.success(false);
                                }
                            }
                            break;
                        }
                        case "setupStatus": {
                            // État réel de ce qui conditionne l'arrivée d'un appel.
                            NotificationManager nm = (NotificationManager)
                                    getSystemService(Context.NOTIFICATION_SERVICE);
                            PowerManager pm = (PowerManager)
                                    getSystemService(Context.POWER_SERVICE);
                            ActivityManager am = (ActivityManager)
                                    getSystemService(Context.ACTIVITY_SERVICE);
                            ConnectivityManager cm = (ConnectivityManager)
                                    getSystemService(Context.CONNECTIVITY_SERVICE);
                            java.util.HashMap<String, Object> st = new java.util.HashMap<>();
                            // Below Android 13 there is no notification runtime permission, so
                            // only the app-level switch counts. From 13 on, both the permission
                            // and the switch must allow notifications.
                            st.put("notifications",
                                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                            == PackageManager.PERMISSION_GRANTED)
                                    && nm.areNotificationsEnabled());
                            // True when the app is exempt, which is the opposite sense of the
                            // "batteryOptimized" reply.
                            st.put("battery", pm.isIgnoringBatteryOptimizations(getPackageName()));
                            // isBackgroundRestricted exists from API 28; older versions are
                            // reported as allowed.
                            st.put("backgroundAllowed",
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                                    || !am.isBackgroundRestricted());
                            // canUseFullScreenIntent exists from API 34; older versions are
                            // reported as allowed, the same rule "canFullScreen" uses.
                            st.put("fullScreen",
                                    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                    || nm.canUseFullScreenIntent());
                            st.put("microphone", checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED);
                            st.put("camera", checkSelfPermission(Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED);
                            // Either the fine or the coarse location permission counts as granted.
                            st.put("location", checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED
                                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED);
                            // « Économiseur de données » désactivé ?
                            st.put("dataSaverOff", cm.getRestrictBackgroundStatus()
                                    != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
                            st.put("manufacturer",
                                    Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT));
                            // Replies with a map of booleans plus the "manufacturer" string.
                            result.success(st);
                            break;
                        }
                        case "canFullScreen": {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                NotificationManager nm = (NotificationManager)
                                        getSystemService(Context.NOTIFICATION_SERVICE);
                                result.success(nm.canUseFullScreenIntent());
                            } else {
                                result.success(true);
                            }
                            break;
                        }
                        case "requestRuntime": {
                            // A missing permissions argument becomes an empty list, and then no
                            // request is made.
                            List<String> perms = (List<String>) call.argument("permissions");
                            if (perms == null) perms = new ArrayList<>();
                            String[] arr = perms.toArray(new String[0]);
                            if (arr.length != 0) {
                                // 4711 is passed as the request code. The reply true only means
                                // the request was sent, or that there was nothing to ask; it does
                                // not mean anything was granted.
                                requestPermissions(arr, 4711);
                            }
                            result.success(true);
                            break;
                        }
                        case "startOngoing": {
                            // Garde : pas de service d'avant-plan sans le micro ;
                            // la vidéo seulement si la caméra est accordée.
                            boolean hasMic = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                    == PackageManager.PERMISSION_GRANTED;
                            boolean hasCam = checkSelfPermission(Manifest.permission.CAMERA)
                                    == PackageManager.PERMISSION_GRANTED;
                            // Without the microphone permission, the service is not started and
                            // the reply is false.
                            if (!hasMic) {
                                result.success(false);
                                break;
                            }
                            Intent svc = new Intent(MainActivity.this, CallService.class);
                            String callTitle = (String) call.argument("title");
                            if (callTitle == null) callTitle = "Bokono";
                            svc.putExtra("title", callTitle);
                            String callText = (String) call.argument("text");
                            if (callText == null) callText = "";
                            svc.putExtra("text", callText);
                            Boolean video = (Boolean) call.argument("video");
                            // Video is passed on only when the caller asked for it and the camera
                            // permission is granted. For example, video=true with the camera
                            // denied sends false, and CallService then declares the microphone
                            // type alone.
                            svc.putExtra("video", (video != null && video) && hasCam);
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // On Android 8+ a service started this way must call
                                    // startForeground soon; CallService does that in
                                    // onStartCommand.
                                    startForegroundService(svc);
                                } else {
                                    startService(svc);
                                }
                                // True means the start was requested. The service can still stop
                                // itself if its own startForeground is refused.
                                result.success(true);
                            } catch (Exception e) {
                                result.success(false);
                            }
                            break;
                        }
                        case "stopOngoing": {
                            // The reply is true whether or not the service was running.
                            stopService(new Intent(MainActivity.this, CallService.class));
                            result.success(true);
                            break;
                        }
                        case "unlockForCall": {
                            showOnLockScreen();
                            result.success(true);
                            break;
                        }
                        case "releaseLockScreen": {
                            // Appel terminé : on retire le réveil/verrou.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                // Undoes showOnLockScreen with the same API 27 split: activity
                                // methods from O_MR1, window flags before that.
                                setShowWhenLocked(false);
                                setTurnScreenOn(false);
                            } else {
                                getWindow().clearFlags(
                                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                            }
                            result.success(true);
                            break;
                        }
                        default:
                            result.notImplemented();
                    }
                });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On ne déverrouille que sur l'action explicite « Accepter ».
        Intent boot = getIntent();
        if (boot != null && boot.getAction() != null
                && "CALL_ACCEPT".equals(boot.getAction())) {
            showOnLockScreen();
        }

        // Channels are registered on every onCreate; registering an id that already exists does
        // not add a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel callChannel = new NotificationChannel(
                    "bokono_calls", "Appels entrants", NotificationManager.IMPORTANCE_HIGH);
            callChannel.setDescription("Appels audio et vidéo Bokono");
            callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            callChannel.enableVibration(true);
            // The pattern waits 0 ms, then gives three 800 ms pulses separated by 400 ms pauses.
            callChannel.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
            // The channel's sound uses the default ringtone URI with the ringtone usage, so
            // notifications on it ring like a call instead of using the notification sound.
            callChannel.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());

            // The urgent and default channels keep the system's default sound and vibration for
            // their importance level.
            NotificationChannel urgentChannel = new NotificationChannel(
                    "bokono_urgent", "Alertes urgentes", NotificationManager.IMPORTANCE_HIGH);

            NotificationChannel defaultChannel = new NotificationChannel(
                    "bokono_default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationChannel messageChannel = new NotificationChannel(
                    "bokono_messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
            messageChannel.setDescription("Messages Bokono Connect");
            messageChannel.enableVibration(true);
            // The pattern waits 0 ms, then gives two 250 ms pulses with a 150 ms pause between
            // them.
            messageChannel.setVibrationPattern(new long[]{0, 250, 150, 250});

            // All four channels are registered in one call.
            nm.createNotificationChannels(java.util.Arrays.asList(
                    callChannel, urgentChannel, defaultChannel, messageChannel));
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applies the same "CALL_ACCEPT" rule as onCreate when an intent reaches an activity that
        // is already running, so accepting a call still lifts the screen over the lock screen.
        if (intent.getAction() != null
                && "CALL_ACCEPT".equals(intent.getAction())) {
            showOnLockScreen();
        }
    }

    /**
     * Réveille l'écran et affiche l'appli au-dessus du verrouillage.
     */
    public final void showOnLockScreen() {
        // From API 27 the activity methods are used; older versions set the equivalent window
        // flags. This shows the screen over the keyguard without dismissing it, and
        // releaseLockScreen clears both settings again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
