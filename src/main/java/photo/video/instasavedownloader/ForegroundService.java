/*
 * Started service that, once in the foreground, watches the primary clipboard and launches
 * InstasaveActivity for copied links. onCreate registers the clipboard listener and the stop
 * receiver, and onDestroy removes both, so they live exactly as long as the service. The ongoing
 * notification from onStartCommand is what keeps it in the foreground while it listens.
 */
package photo.video.instasavedownloader;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Quick save: while it runs in the foreground, a link copied to the clipboard opens
 * InstasaveActivity with that link in the "url" extra. MyWidgetProvider starts it with the
 * startforeground action and ends it with the stopforeground broadcast.
 */
public class ForegroundService extends Service {

    /**
     * A fixed id, so a repeated start replaces the same notification instead of adding one.
     */
    static final int NOTIFICATION_ID = 101;
    ClipboardManager clipboard;

    ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            // A cleared clipboard gives no clip, and a copied picture or file gives no text.
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null)
                return;
            // Only the first item is read; text beginning with "http" also covers https links.
            CharSequence text = clip.getItemAt(0).getText();
            if (text != null && text.toString().startsWith("http")) {
                Intent it = new Intent(getApplicationContext(), InstasaveActivity.class);
                // NEW_TASK is required because a service is not an Activity.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("url", text.toString());
                startActivity(it);
            }
        }
    };

    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // true also removes the notification before the service stops.
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per run, so a repeated start adds no second listener.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipListener);
        // The stop broadcast carries no data; any receipt ends the service.
        registerReceiver(stopReceiver, new IntentFilter("com.marothiatechs.foregroundservice.action.stopforeground"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action leaves the service running without a foreground notification.
        if (intent.getAction().equals("com.marothiatechs.foregroundservice.action.startforeground")) {
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.widget_on)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Copy a link to save it")
                    .setOngoing(true)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
        // Not restarted if the system ends it; switching the widget off and on starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Mirrors onCreate, so no listener or receiver outlives the service.
        clipboard.removePrimaryClipChangedListener(clipListener);
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
