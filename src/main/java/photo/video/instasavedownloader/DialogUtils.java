/*
 * Stateless static helpers used around the promotion and rating flows: parsing a link's query,
 * checking whether a package is installed, and showing the rate prompt, whose answer is kept in
 * the caller's preferences.
 */
package photo.video.instasavedownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the promotion links and the rate prompt.
 */
public class DialogUtils {

    /**
     * The query parameters of a link, so "market://details?id=com.example.app" gives
     * {id=com.example.app}. A link without a query gives an empty map.
     */
    public static Map<String, String> getQueryMap(String url) {
        Map<String, String> map = new HashMap<String, String>();
        int start = url.indexOf('?');
        if (start != -1) {
            // Pairs without '=' are skipped, a repeated key keeps its last value, and only values
            // are decoded: "a=1&b&a=%20x" gives {a= x}.
            for (String param : url.substring(start + 1).split("&")) {
                int eq = param.indexOf('=');
                if (eq != -1)
                    map.put(param.substring(0, eq), Uri.decode(param.substring(eq + 1)));
            }
        }
        return map;
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // Only whether the lookup succeeds matters; flag 0 asks for no extra details.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the user to rate the app. Rate Now opens the store page (the web page when no store
     * app is there); Rate Now and Never set "neverRate", so MainActivity stops asking.
     */
    public static void showRatingDialog(final Activity activity, final SharedPreferences prefs) {
        // Later has no listener, so the dialog just closes and neverRate stays unset, which lets
        // the prompt come again.
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before leaving for the store, so it holds even if the
                        // user never comes back.
                        prefs.edit().putBoolean("neverRate", true).commit();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flag as Rate Now, with no store visit.
                        prefs.edit().putBoolean("neverRate", true).commit();
                    }
                })
                .show();
    }
}
