/*
 * Hosts the main four-tab screen of a media downloader that signs in through InstagramApp, plus
 * the dialog shown after each download, which can also carry an in-app promotion. onCreate sends
 * the user to LoginActivity when no access token is stored, and builds the screen in setView only
 * once a token exists or the login returns RESULT_OK. The static act, d, llAd, ivAdBanner and
 * mTabHost let the static downloadSelected and expand run without an instance. The download and
 * refresh actions call into the visible tab through that fragment's static instance. Promotions
 * arrive through the onListLoaded callbacks, and the current one is picked by an index kept in
 * shared preferences.
 */
package photo.video.instasavedownloader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.ImageModel;
import com.bumptech.glide.Glide;
import com.zalnevan.FragmentHome;
import com.zalnevan.FragmentLiked;
import com.zalnevan.FragmentProfile;
import com.zalnevan.FragmentSearch;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalnera.data.DownloadFile;
import com.dalnera.data.InstagramApp;
import com.dalnera.data.Utils;
import com.interfaces.AdModel;
import com.interfaces.LoadAllProducts;
import com.interfaces.onListLoaded;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, onListLoaded {
    /**
     * Request code for the login screen; onActivityResult matches it to decide whether to build
     * the screen or finish.
     */
    private final int REQ_LOGIN = 147;
    /**
     * Set in setView and cleared in onDestroy. The static downloadSelected and expand helpers
     * reach the activity through it, so they must not run before setView.
     */
    public static MainActivity act;
    ImageView ivAdIcon;
    /**
     * imgUrl and appUrl hold the banner image and target link of the current promotion; appUrl
     * stays null until gotList or getNextAd fills it.
     */
    String imgUrl, appUrl;
    TextView tvAppName, tvDesc;
    /**
     * Static so the static downloadSelected and expand helpers can resize and reveal the promotion
     * area of the done dialog.
     */
    static View llAd;
    static ImageView ivAdBanner;
    SharedPreferences prefs;

    SharedPreferences.Editor edit;
    /**
     * The dialog shown after a download completes; built once in setView and released in
     * onDestroy.
     */
    static Dialog d;
    /**
     * Screen width in pixels, set in setView; expand derives the full promotion height from it.
     */
    static int w;
    /**
     * adCount is the index of the current promotion, restored from and saved to the adCount
     * preference.
     */
    int h, adCount;
    TextView tvLoaded;

    public ImageButton btnDownload;
    public Menu menu;
    SmoothProgressBar pb1;
    static FragmentTabHost mTabHost;

    /**
     * Set true in onCreate when a stored access token lets the screen build without a login.
     */
    public static boolean isFinished;

    private InstagramApp mApp;
    /**
     * User details passed to every tab under the userInfo key; filled from InstagramApp or from
     * the login result.
     */
    private HashMap<String, String> userInfoHashmap = new HashMap<String, String>();

    /**
     * Request code for MyDownloadsActivity; its result drives the rating-prompt counter.
     */
    static final private int REQ_DOWNLOADS = 999;

    /**
     * Handles InstagramApp's replies to fetchUserName: a finalize message reloads the user
     * details, and an error message shows a network toast.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == InstagramApp.WHAT_FINALIZE) {
                userInfoHashmap = mApp.getUserInfo();
            } else if (msg.what == InstagramApp.WHAT_ERROR) {
                Toast.makeText(MainActivity.this, "Check your network.",
                        Toast.LENGTH_SHORT).show();
            }
            // Returning false leaves the message unconsumed, so the Handler's own handleMessage
            // runs as well.
            return false;
        }
    });




    @Override
    protected void onStart() {
        EasyTracker.getInstance(MainActivity.this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(MainActivity.this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is up; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mApp = new InstagramApp(this, "", "",
                "");

        // Without a token the screen is not built here; setView runs from onActivityResult once
        // LoginActivity returns RESULT_OK.
        if (!mApp.hasAccessToken()) {

            Intent it = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(it, REQ_LOGIN);
        } else {
            isFinished = true;
            mApp.fetchUserName(handler);
            userInfoHashmap = mApp.getUserInfo();
            setView();
            try {
                // Sets ViewConfiguration's private sHasPermanentMenuKey to false through
                // reflection, so the overflow menu shows in the action bar even on devices with a
                // menu key. If the field is absent or inaccessible, the exception is printed and
                // the menu keeps its default behaviour.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class
                        .getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * True for two seconds after the first back press; a second press within that window leaves
     * the screen.
     */
    boolean doubleBackToExitPressedOnce;

    /**
     * Builds the main screen. It sets the static act, loads the shared typeface and the saved
     * promotion index, builds the done dialog, requests the promotion list and sets up the four
     * tabs. It runs from onCreate or after a successful login.
     */
    private void setView() {

        setContentView(R.layout.activity_main);
        act = this;
        // Utils.tf is a shared static typeface from the tf.ttf asset; the dialog text below is
        // styled with it, so it must be set first.
        Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adCount = prefs.getInt("adCount", 0);
        edit = prefs.edit();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because it becomes the content of the done dialog, not of this
        // screen.
        View v = inflater.inflate(R.layout.done_dialog, null);

        d = new Dialog(MainActivity.this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setContentView(v);
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                // Collapses the promotion area on every dismissal, so the next download starts it
                // from nothing and expand can grow it again.
                llAd.getLayoutParams().height = 0;

            }
        });

        llAd = v.findViewById(R.id.llAd);
        llAd.setOnClickListener(this);
        ivAdBanner = (ImageView) v.findViewById(R.id.ivAd);
        ivAdIcon = (ImageView) v.findViewById(R.id.ivAdIcon);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Kept in the static w that expand reads; h is only stored on the instance.
        w = dm.widthPixels;
        h = dm.heightPixels;


        tvAppName = (TextView) v.findViewById(R.id.tvAppName);
        tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        v.findViewById(R.id.btnDone).setOnClickListener(this);
        v.findViewById(R.id.btnInstall).setOnClickListener(this);

        tvAppName.setTypeface(Utils.tf);
        tvDesc.setTypeface(Utils.tf);
        ((Button) v.findViewById(R.id.btnDone)).setTypeface(Utils.tf);
        ((Button) v.findViewById(R.id.btnInstall)).setTypeface(Utils.tf);

        // gotList or loadFailed is called back once the promotion list is ready or cannot be
        // fetched.
        new LoadAllProducts(this).setLoadListener(this);

        pb1 = (SmoothProgressBar) findViewById(R.id.google_now);


        btnDownload = (ImageButton) findViewById(R.id.btn_download);
        btnDownload.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {

                                               // Walks the attached fragments from last to first
                                               // and hands the download to the first visible one
                                               // through its static instance. The return stops the
                                               // walk there, so a visible FragmentSearch ends it
                                               // with no download.
                                               FragmentManager fm = getSupportFragmentManager();
                                               if (fm != null) {
                                                   List<Fragment> fragments = fm.getFragments();
                                                   for (int i = fragments.size() - 1; i >= 0; i--) {
                                                       Fragment fragment = fragments.get(i);
                                                       if (fragment != null && fragment.isVisible()) {
                                                           if (fragment instanceof FragmentHome)
                                                               FragmentHome.fragHome.downloadSelected();
                                                           else if (fragment instanceof FragmentLiked)
                                                               FragmentLiked.fragLike.downloadSelected();
                                                           else if (fragment instanceof FragmentProfile)
                                                               FragmentProfile.fragProf.downloadSelected();
                                                           return;
                                                       }

                                                   }
                                               }
                                           }

                                       }
        );

        // FragmentTabHost needs the android.R.id.tabhost id and a content container, here
        // realtabcontent, given to setup before any tab is added.
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // Each tab gets its own Bundle carrying the same user-details map under userInfo.
        Bundle b = new Bundle();
        b.putSerializable("userInfo", userInfoHashmap);
        mTabHost.addTab(mTabHost.newTabSpec("home")
                        .setIndicator("", null),
                FragmentHome.class, b);


        Bundle b1 = new Bundle();
        b1.putSerializable("userInfo", userInfoHashmap);
        mTabHost.addTab(mTabHost.newTabSpec("search").setIndicator("", null),
                FragmentSearch.class, b1);

        Bundle b2 = new Bundle();
        b2.putSerializable("userInfo", userInfoHashmap);
        mTabHost.addTab(mTabHost.newTabSpec("liked").setIndicator("", null),
                FragmentLiked.class, b2);

        Bundle b3 = new Bundle();
        b3.putSerializable("userInfo", userInfoHashmap);
        mTabHost.addTab(mTabHost.newTabSpec("profile").setIndicator("", null),
                FragmentProfile.class, b3);
        mTabHost.getTabWidget().setStripEnabled(false);

        // Child indexes follow the order the tabs were added: home, search, liked, profile. Since
        // the indicators have neither text nor icon, each tab's look comes only from its selector
        // drawable.
        mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.home_tab_selector);
        mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.search_tab_selector);
        mTabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.liked_tab_selector);
        mTabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.profile_tab_selector);

    }

    @Override
    protected void onActivityResult(final int reqCode, final int resCode, Intent it) {
        if (reqCode == REQ_DOWNLOADS) {
            // rateCount counts returns from the downloads screen. The rating dialog appears when
            // the count is 2 or 6 before the increment, that is on the third and seventh return,
            // unless neverRate is set. The count keeps rising after that.
            int rateCount = prefs.getInt("rateCount", 0);
            boolean neverRate = prefs.getBoolean("neverRate", false);
            if ((rateCount == 2 || rateCount == 6) && !neverRate)
                DialogUtils.showRatingDialog(act, prefs);
            edit.putInt("rateCount", rateCount + 1);
            edit.commit();
        }
        // A successful login hands back the user details and builds the screen now; a cancelled
        // login closes this activity.
        if (reqCode == REQ_LOGIN && resCode == Activity.RESULT_OK) {
            userInfoHashmap = (HashMap<String, String>) it.getSerializableExtra("userInfo");
            setView();
        } else if (reqCode == REQ_LOGIN && resCode == Activity.RESULT_CANCELED) {
            finish();
        }
        super.onActivityResult(reqCode, resCode, it);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Closes the done dialog and lets go of the statics that hold this screen, the dialog and
        // their views.
        if (act == this) {
            // Only the instance that last ran setView owns these statics, so one that never built
            // its view leaves them alone. The listener is removed first because the dismiss
            // callback is delivered through a posted message and would otherwise reach llAd after
            // it is cleared below.
            d.setOnDismissListener(null);
            d.dismiss();
            act = null;
            d = null;
            llAd = null;
            ivAdBanner = null;
            mTabHost = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "back again to exit", Toast.LENGTH_SHORT).show();

            // The flag resets after 2000 ms, so presses further apart than two seconds each show
            // the toast again.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept in the public menu field so the inflated items can be reached later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent it = new Intent(getApplicationContext(), SettingActivity.class);
                startActivity(it);
                break;

            case R.id.action_downloads:
                Intent itD = new Intent(getApplicationContext(), MyDownloadsActivity.class);

                startActivityForResult(itD, REQ_DOWNLOADS);

                break;

            case R.id.action_clear_history:
                // Goes through FragmentSearch's static instance, so that fragment must already
                // have been created.
                FragmentSearch.fragSearch.clearHistory();
                break;
            case R.id.action_refresh:
                // Same walk as the download button: the first visible fragment counting from the
                // end is refreshed, and the break ends the walk.
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null) {
                    List<Fragment> fragments = fm.getFragments();
                    for (int i = fragments.size() - 1; i >= 0; i--) {
                        Fragment fragment = fragments.get(i);
                        if (fragment != null && fragment.isVisible()) {
                            if (fragment instanceof FragmentHome)
                                FragmentHome.fragHome.refreshGrid();
                            else if (fragment instanceof FragmentLiked)
                                FragmentLiked.fragLike.refreshGrid();
                            else if (fragment instanceof FragmentProfile)
                                FragmentProfile.fragProf.refreshGrid();
                            break;
                        }
                    }
                }
                break;

            case R.id.action_rateapp:
                // Tries the Play Store app first, and falls back to the web page when nothing
                // handles market links.
                final Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // To count with Play market backstack, After pressing back button,
                // to taken back to our application, we need to add following flags to intent.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (final ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
                }
                break;

            default:
                returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    /**
     * Starts a download of the selected items with act as its context; an empty list only shows a
     * snackbar. On completion it shows the done dialog with the promotion area at 1 pixel. When a
     * promotion is loaded, it grows the area 500 ms later.
     */
    public static void downloadSelected(ArrayList<ImageModel> listSelected) {
        if (listSelected.size() > 0) {
            DownloadFile df = new DownloadFile(act, new DownloadFile.FileDownloadListener() {

                @Override
                public void onFileDownloadComplete() {

                    llAd.getLayoutParams().height = 1;
                    d.show();
                    if (isLoaded)
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                expand(llAd);
                            }
                        }, 500);

                }

                @Override
                public void onConnectionError() {
                    // Every connection error is reported with the private-profile message.
                    Snackbar.make(mTabHost, "This profile is private. Can not access data.", Snackbar.LENGTH_SHORT).show();

                }

            });
            df.doDownloadFile(listSelected);
        } else
            Snackbar.make(mTabHost, "Select some items first to Download", Snackbar.LENGTH_SHORT).show();

    }

    /**
     * Grows the view's height from 0 to the screen width minus the dialog_height_margin dimension
     * over 100 ms. With w at 1080 and a margin of 80 pixels, the height is 500 halfway and 1000 at
     * the end. The listener gives the area its background at the start and shows the banner at the
     * end.
     */
    public static void expand(final View view) {

        Animation a = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = (int) ((w - act.getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(100);
        view.startAnimation(a);
        // Holds at 1 pixel until the first animation frame sets the real height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);


        // Attached after startAnimation; this still catches the start because the animation begins
        // on the next drawn frame.
        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
                view.setBackgroundResource(R.drawable.ad_dialog_bg);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                ivAdBanner.setVisibility(View.VISIBLE);

            }
        });

    }

    public void setActionbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void setDownloadBtnVisibility(int visibility) {
        btnDownload.setVisibility(visibility);
    }

    /**
     * Clears the stored token and closes this screen, so the next launch finds no token and goes
     * through login.
     */
    public void resetAccessToken() {
        mApp.resetAccessToken();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the promotion area falls through to the install case and behaves the same
            // way.
            case R.id.llAd:

            case R.id.btnInstall:
                d.dismiss();
                llAd.setVisibility(View.GONE);
                // appUrl is set only once a promotion has loaded.
                if (appUrl != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                // Prepares the next promotion for the next time the dialog opens.
                getNextAd();
                break;
            case R.id.btnDone:
                d.dismiss();
                llAd.setVisibility(View.GONE);
                getNextAd();
                break;

            default:
                break;
        }

    }

    /**
     * Moves to the next promotion in apList, saves the new index and loads its texts and images;
     * does nothing while no list has arrived.
     */
    private void getNextAd() {
        if (apList != null && apList.size() > 0) {
            // Clears the previous promotion's text so it is not left showing when the next one is
            // for an installed app.
            imgUrl = "";
            tvAppName.setText("");
            tvDesc.setText("");
            adCount++;
            // With 3 promotions and adCount 1, index 2 is shown and 2 is stored. The next call
            // wraps to 0 and stores 0, so the next launch goes on with 1.
            if (adCount >= apList.size())
                adCount = 0;
            edit.putInt("adCount", adCount);
            edit.commit();
            AdModel model = apList.get(adCount);

            imgUrl = model.imageUrl;
            appUrl = model.link;
            tvAppName.setText(model.name);
            tvDesc.setText(model.description);
            // The promotion's package name is the id query parameter of its link. Images are
            // loaded and isLoaded set only when that package is not installed, so a promotion for
            // an installed app leaves the area collapsed.
            String packName = DialogUtils.getQueryMap(appUrl).get("id");
            if (!DialogUtils.isPackageInstalled(packName, this.getPackageManager())) {
                // The icon URL is the banner URL with every occurrence of images replaced by
                // icons, so .../images/a.png loads .../icons/a.png.
                Glide.with(getApplicationContext()).load(imgUrl.replace("images", "icons")).dontAnimate().into(ivAdIcon);

                Glide.with(getApplicationContext()).load(imgUrl).dontAnimate().into(ivAdBanner);
                isLoaded = true;

            } else
                isLoaded = false;
        }

    }

    /**
     * Promotions from LoadAllProducts; null until gotList delivers a list.
     */
    ArrayList<AdModel> apList;

    /**
     * Static so downloadSelected can tell whether to expand the promotion; true only after the
     * current promotion's images were requested.
     */
    static boolean isLoaded;

    @Override
    public void gotList(ArrayList<AdModel> apList) {
        this.apList = apList;
        if (apList != null && apList.size() > 0) {
            adCount++;
            if (adCount >= apList.size())
                adCount = 0;
            edit.putInt("adCount", adCount);
            edit.commit();
            AdModel model = apList.get(adCount);

            imgUrl = model.imageUrl;
            appUrl = model.link;
            tvAppName.setText(model.name);
            tvDesc.setText(model.description);
            String packName = DialogUtils.getQueryMap(appUrl).get("id");
            if (!DialogUtils.isPackageInstalled(packName, this.getPackageManager())) {
                Glide.with(getApplicationContext()).load(imgUrl.replace("images", "icons")).dontAnimate().into(ivAdIcon);

                Glide.with(getApplicationContext()).load(imgUrl).dontAnimate().into(ivAdBanner);
                isLoaded = true;

            } else
                isLoaded = false;
        }

    }

    @Override
    public void loadFailed() {
        isLoaded = false;
    }


}
