/*
 * Presents a two-tab pager titled PICTURES and VIDEOS, with rating and ad prompts around it.
 * onCreate builds the toolbar, the pager and its sliding tabs, and uses two preference flags to
 * show a usage hint on the first two visits. Each onResume loads a fresh interstitial ad, which a
 * back press shows once rateCount is above 2. From the second resume on, onResume also offers the
 * rate dialog until the user has rated. rateCount is only read here; MainActivity increments it
 * when this screen returns.
 */
package photo.video.instasavedownloader;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalnera.data.Utils;
import com.meldeto.ViewPagerAdapter;
import com.sliding.SlidingTabLayout;

public class MyDownloadsActivity extends AppCompatActivity {
    /**
     * Static reference to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static MyDownloadsActivity act;
    /**
     * Tab titles, passed to ViewPagerAdapter together with their count.
     */
    CharSequence Titles[] = { "PICTURES", "VIDEOS"};
    ViewPager pager;
    ViewPagerAdapter adapter;
    SlidingTabLayout tabs;
    Toolbar toolbar;
    private InterstitialAd interstitial;
    /**
     * Read once in onCreate from the rateCount preference; decides whether leaving shows the
     * interstitial.
     */
    int rateCount;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    /**
     * Becomes true at the first onPause, so onResume offers the rate dialog only on coming back,
     * not on first display.
     */
    boolean isCreated;

    @Override
    protected void onStart() {
        EasyTracker.getInstance(MyDownloadsActivity.this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(MyDownloadsActivity.this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_my_downloads);
        act = this;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is stored in Utils' static fields.
        Utils.w = dm.widthPixels;
        Utils.h = dm.heightPixels;
        // Creating The Toolbar and setting it as the Toolbar for the activity

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pager = (ViewPager) findViewById(R.id.pager);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        rateCount = prefs.getInt("rateCount", 0);
        edit = prefs.edit();
        // First visit: isFirstTime2 is false, so this is skipped, while isFirstTime1 defaults to
        // true and shows the hint, then flips both flags. Second visit: isFirstTime2 is true and
        // shows the hint once more before being cleared. Later visits show nothing.
        if (prefs.getBoolean("isFirstTime2", false)) {
            Snackbar.make(pager,
                    "click on saved items to view or long click to get more options",
                    Snackbar.LENGTH_LONG).show();
            edit.putBoolean("isFirstTime2", false);
            edit.commit();
        }
        if (prefs.getBoolean("isFirstTime1", true)) {
            Snackbar.make(pager,
                    "click on saved items to view or long click to get more options",
                    Snackbar.LENGTH_LONG).show();
            edit.putBoolean("isFirstTime1", false);
            edit.putBoolean("isFirstTime2", true);
            edit.commit();

        }

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), Titles, Titles.length);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) findViewById(R.id.tabLayout);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {
                // Every tab's indicator uses the same white colour, whatever its position.
                return getResources().getColor(R.color.white);
            }

        });
        tabs.setViewPager(pager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it can show the interstitial too.
            onBackPressed();
        } else
            returnVal = super.onOptionsItemSelected(item);

        return returnVal;
    }

    @Override
    public void onBackPressed() {
        // Once rateCount is 3 or more, leaving shows the interstitial if it has finished loading.
        if (rateCount > 2)
            showAd();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // A new ad is created and requested on every resume; showAd shows it only after loading
        // has finished.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.adId));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
        if (isCreated)
            showRateDialog();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        act = null;
        super.onDestroy();
    }

    public void showAd() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        isCreated = true;
        super.onPause();
    }

    private void showRateDialog() {
        if (edit != null) {
            // The dialog is offered on each resume until isRated is set.
            if (!prefs.getBoolean("isRated", false)) {
                final Dialog d = new Dialog(this, R.style.CustomDialogTheme);
                LayoutInflater inflater = this.getLayoutInflater();
                View v = inflater.inflate(R.layout.rate_dialog, null);
                d.setContentView(v);
                v.findViewById(R.id.rlRate).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    MyDownloadsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MyDownloadsActivity.this.getPackageName())));

                                } catch (ActivityNotFoundException e) {
                                    MyDownloadsActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MyDownloadsActivity.this.getPackageName())));
                                }
                                // isRated is set after either store route is tried, so the dialog
                                // never returns; cancel only closes it until the next resume.
                                edit.putBoolean("isRated", true);
                                edit.commit();
                                d.dismiss();
                            }
                        });
                v.findViewById(R.id.rlCancel).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                            }
                        });
                d.show();
            }
        }
    }

}
