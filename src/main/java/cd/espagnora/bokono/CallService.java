/*
 * Runs the foreground service for a call in progress. Each start command reads optional title,
 * text and video extras and makes sure the low-importance "bokono_ongoing" channel exists on
 * Android 8+. It then posts an ongoing call-category notification whose tap brings the app's
 * launch activity back to the front. On Android 11+ it declares the microphone type, plus camera
 * for video, and retries with microphone alone if that start throws. Any remaining failure stops
 * the service instead of crashing. MainActivity starts it through "startOngoing" and stops it
 * through "stopOngoing", and it also stops itself when the app's task is swiped away.
 */
package cd.espagnora.bokono;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class CallService extends Service {

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started and stopped.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Service d'avant-plan de l'appel en cours.
        String title = (intent != null) ? intent.getStringExtra("title") : null;
        if (title == null) title = "Bokono";
        String text = (intent != null) ? intent.getStringExtra("text") : null;
        if (text == null) text = "";
        boolean video = intent != null && intent.getBooleanExtra("video", false);

        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "bokono_ongoing",
                    "Appel en cours",
                    NotificationManager.IMPORTANCE_LOW);
            // This runs on every start command; creating a channel whose id already exists does
            // not create a second channel.
            nm.createNotificationChannel(channel);
        }

        // Tap → ramène à l'écran ouvert.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated starts reuse and refresh the same
        // PendingIntent, and FLAG_IMMUTABLE keeps its intent from being altered. If the package
        // has no launch intent, an empty Intent is wrapped so the builder still gets a content
        // intent.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                launch != null ? launch : new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "bokono_ongoing")
                : new Notification.Builder(this);
        b.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setContentIntent(pi)
                .setCategory(Notification.CATEGORY_CALL);
        Notification n = b.build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Type micro, + caméra pour un appel vidéo ; repli micro seul
                // si ce type est refusé.
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (video) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                try {
                    // The fixed id 4711 means a later start command replaces the same notification
                    // instead of posting another one.
                    startForeground(4711, n, type);
                } catch (Exception eType) {
                    // Refus → micro seul.
                    startForeground(4711, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                }
            } else {
                startForeground(4711, n);
            }
        } catch (Exception e) {
            // FGS refusé : on s'arrête sans faire planter l'appli.
            stopSelf();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // a call notification never comes back on its own.
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swipe de l'app : on arrête le service.
        stopSelf();
        // stopSelf only asks for the stop, so the superclass call still runs normally afterwards.
        super.onTaskRemoved(rootIntent);
    }
}
