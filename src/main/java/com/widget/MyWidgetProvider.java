/*
 * Runs a home-screen widget with a toggle icon and a launch button, both wired in onUpdate to send
 * broadcasts back to this provider. onReceive dispatches on three custom actions. A tap on the
 * icon flips the "isEnabled" flag in the default shared preferences, then starts ForegroundService
 * or broadcasts a stop action. A broadcast from the activity only mirrors the flag it carries onto
 * the icon. The launch button opens a fixed package, or its store page, only while the flag is on.
 * Each of these actions ends with a partial update that swaps only the icon image.
 */
package com.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.video2ddl.video.download.R;

import photo.video.instasavedownloader.ForegroundService;

public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * Filled lazily in onReceive or in onEnabled; both are used only after those null checks.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Built fresh from the layout; only the icon image is set on it below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);
        if (intent.getAction().equals("ACTION_WIDGET_UPDATE_FROM_ACTIVITY")) {
            // Takes the state from the extra (false when missing) and leaves the stored preference
            // untouched.
            boolean isEnabled = intent.getBooleanExtra("isEnabled", false);
            int id = isEnabled ? R.drawable.widget_on : R.drawable.widget_off;
            remoteViews.setImageViewResource(R.id.icon, id);
        } else if (intent.getAction().equals("ACTION_WIDGET_UPDATE_FROM_WIDGET")) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
            }
            // Read, flip, then write: a stored false becomes true, starts the service and shows
            // widget_on. commit writes synchronously, so the new value is stored before the
            // service is started or stopped.
            boolean isEnabled = prefs.getBoolean("isEnabled", false);
            isEnabled = !isEnabled;
            editor.putBoolean("isEnabled", isEnabled);
            editor.commit();
            if (!isEnabled) {
                // switched off: stop the foreground service
                Intent intentStop = new Intent( "com.marothiatechs.foregroundservice.action.stopforeground");
                context.sendBroadcast(intentStop);

            } else {
                // switched on: start the foreground service
                Intent intentStart = new Intent(context, ForegroundService.class);
                // The action string tells the service to enter the started state.
                intentStart.setAction( "com.marothiatechs.foregroundservice.action.startforeground");
                context.startService(intentStart);


            }
            remoteViews.setImageViewResource(R.id.icon, isEnabled ? R.drawable.widget_on
                    : R.drawable.widget_off);
        } else if (intent.getAction().equals("ACTION_OPEN_INSTAGRAM")) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                editor = prefs.edit();
            }
            boolean isEnabled = prefs.getBoolean("isEnabled", false);
            // With the flag off, only a toast is shown and nothing is launched.
            if (isEnabled) {
                //open Instagram
                openApplication(context);

            } else {
                Toast.makeText(context, "Enable Switch First", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onReceive(context, intent);
        }
        // Targets every placed instance of this widget, not only the one that was tapped.
        ComponentName thisWidget = new ComponentName(context,
                MyWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // A partial update: these views carry only the icon, so the click intents that onUpdate
        // set stay in place.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), remoteViews);
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        RemoteViews remoteViews;

        super.onUpdate(context, appWidgetManager, appWidgetIds);
        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.layout_widget);
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // Both PendingIntents use request code 0, but their actions differ, so the intents are not
        // equal and the second does not replace the first.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.icon, actionPendingIntent);

        Intent intentInstagram = new Intent(context, MyWidgetProvider.class);
        intentInstagram.setAction("ACTION_OPEN_INSTAGRAM");
        PendingIntent actionPendingIntentInstagram = PendingIntent.getBroadcast(
                context, 0, intentInstagram, 0);
        remoteViews.setOnClickPendingIntent(R.id.btnInstagram, actionPendingIntentInstagram);

        ComponentName thisWidget = new ComponentName(context,
                MyWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Sends the same views to every instance by ComponentName rather than only to the ids
        // passed in.
        manager.updateAppWidget(thisWidget, remoteViews);
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed; it initializes the preferences and sends the
        // stored flag so the icon matches it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // if widget is enabled sync UI to state
        Intent intent = new Intent("ACTION_WIDGET_UPDATE_FROM_ACTIVITY");
        intent.putExtra("isEnabled", prefs.getBoolean("isEnabled", false));
        context.sendBroadcast(intent);
        super.onEnabled(context);
    }


    public void openApplication(Context context) {
        // Null when that package is not installed or has no launcher activity.
        Intent i=context.getPackageManager().getLaunchIntentForPackage("com.dalnera.android");


        if (i != null) {
            // NEW_TASK is required because the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            try {
                // Tries the store app's market URI first; if no activity handles it, the catch
                // opens the store's web page instead.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=com.dalnera.android"));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            } catch (ActivityNotFoundException anfe) {
                Intent it = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.dalnera.android"));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        }


    }

}
