/*
 * Shows one account's profile header and a grid of its media, lets the user open or select items,
 * downloads the selected ones, and then offers a promotion in a completion dialog. onCreate looks
 * up the profile by id or by username, depending on which intent extra is present. Only when that
 * lookup succeeds does fetchData load the first page, install the adapter and register this
 * activity as scroll listener; after that, onScroll asks the same FetchDataAsync for more pages.
 * The download button hands the adapter's selected items to DownloadFile, and its completion shows
 * dialog d, expanding the ad panel if a promotion's images were requested. gotList and getNextAd
 * both advance a counter stored in shared preferences, so successive dialogs and later launches
 * rotate through the promotion list.
 */
package photo.video.instasavedownloader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.CircleTransform;
import com.meldeto.ImageModel;
import com.meldeto.MyInstaAdapters;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalnera.data.DownloadFile;
import com.dalnera.data.DownloadFile.FileDownloadListener;
import com.dalnera.data.FetchDataAsync;
import com.dalnera.data.FetchDataAsync.DataReceivedListener;
import com.dalnera.data.FetchDataAsync.UserInfoReceiver;
import com.dalnera.data.Utils;
import com.interfaces.AdModel;
import com.interfaces.LoadAllProducts;
import com.interfaces.onListLoaded;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailedInformationAcitivity extends AppCompatActivity implements OnScrollListener, OnItemClickListener, OnItemLongClickListener, OnClickListener, onListLoaded {


    /**
     * Media shown in the grid, replaced by each fetch result. The click handlers index it by grid
     * position, so it has to match the adapter's data item for item.
     */
    ArrayList<ImageModel> listItems = new ArrayList<>();
    MyInstaAdapters adapter;
    GridView gvFiles;
    FetchDataAsync fetchTask;
    /**
     * hasId says whether userId holds an id or a username. flag_loading blocks a second page
     * request while one is pending. pageFailed marks a failed page so the next touch scroll can
     * re-arm paging.
     */
    boolean isRefreshing, flag_loading, hasId, pageFailed;
    /**
     * Holds an id or a username. fetchUserInfoById receives it together with hasId, which tells
     * which one it is.
     */
    String userId;
    HashMap<String, String> userInfo = new HashMap<>();
    TextView tvLoading;
    CircularProgressBar pwProcess;
    SmoothProgressBar spb;
    /**
     * Points at the live instance from onCreate until onDestroy clears it.
     */
    public static DetailedInformationAcitivity act;
    /**
     * True only when the current promotion's images were requested, because its app is not
     * installed. A finished download expands the ad panel only then.
     */
    static boolean isLoaded;
    static View llAd;
    /**
     * Screen width in pixels. It is static because the static expand sizes the panel from it.
     */
    static int w;
    int h;

    /**
     * Completion dialog, built in onCreate and shown after each finished download.
     */
    static Dialog d;
    static ImageView ivAdBanner;

    SharedPreferences.Editor edit;
    /**
     * Index of the promotion last shown, loaded from and written back to the "adCount" preference.
     */
    int adCount;
    TextView tvAppName, tvDesc;
    String imgUrl, appUrl;
    /**
     * Reset to false in onCreate. While it is true, onScroll requests no further pages.
     */
    public static boolean hasNoMoreItems;
    ImageView ivAdIcon;
    /**
     * Promotion list delivered to gotList. While it is null, getNextAd does nothing.
     */
    ArrayList<AdModel> apList;

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate and drops the static reference to this
        // activity. Its done dialog is closed, and the statics that hold it and its views let go.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        act = null;
        // The owner check keeps this instance's teardown from closing a dialog that a newer
        // instance has already put into the static d. Dialog(Context) records the activity as
        // owner.
        if (d != null && d.getOwnerActivity() == this) {
            // The listener is removed before dismissing so it does not run here and touch llAd,
            // which is cleared just after.
            d.setOnDismissListener(null);
            d.dismiss();
            d = null;
            llAd = null;
            ivAdBanner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Reports this screen's start and stop to Google Analytics through EasyTracker, paired
        // with onStop.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_detailed_information_acitivity);
        act = this;
        // The flag is static and outlives instances. Resetting it keeps an earlier profile's
        // end-of-list state from blocking paging for this one.
        hasNoMoreItems = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the stored promotion index so the rotation carries on from the last launch.
        adCount = prefs.getInt("adCount", 0);
        edit = prefs.edit();

        // One dialog is built per creation and reused after every finished download. It is held
        // statically for expand, until onDestroy.
        View v = getLayoutInflater().inflate(R.layout.done_dialog, null);
        d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.setContentView(v);
        d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Every dismissal collapses the panel to height 0, so the next showing starts closed and
        // only expand opens it.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                llAd.getLayoutParams().height = 0;
            }
        });
        llAd = v.findViewById(R.id.llAd);
        llAd.setOnClickListener(this);
        ivAdBanner = (ImageView) v.findViewById(R.id.ivAd);
        ivAdIcon = (ImageView) v.findViewById(R.id.ivAdIcon);
        // Screen size is read once here; w later sizes the expanded ad panel.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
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

        // Starts loading the promotion list. The results come back to this activity through
        // gotList, or through loadFailed.
        new LoadAllProducts(this).setLoadListener(this);

        spb = (SmoothProgressBar) findViewById(R.id.google_now);
        // With a "userId" extra the lookup is by id. Otherwise the "username" extra is used, and
        // the title shows it at once, before the profile info arrives.
        if (getIntent().hasExtra("userId")) {
            hasId = true;
            userId = getIntent().getStringExtra("userId");
        } else {
            hasId = false;
            userId = getIntent().getStringExtra("username");
            getSupportActionBar().setTitle("@" + userId);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        pwProcess = (CircularProgressBar) findViewById(R.id.pbLoading);
        final TextView tvPostCount = (TextView) findViewById(R.id.tvPostCount);
        final TextView tvFollows = (TextView) findViewById(R.id.tvFollowsCount);
        final TextView tvFollowers = (TextView) findViewById(R.id.tvFollowersCount);
        final ImageView ivProfile = (ImageView) findViewById(R.id.ivProfile);
        gvFiles = (GridView) findViewById(R.id.gridView1);
        gvFiles.setOnItemLongClickListener(this);
        gvFiles.setOnItemClickListener(this);
        // One FetchDataAsync serves the profile lookup, the first page and every later page. Each
        // media request first sets its own data listener on it.
        fetchTask = new FetchDataAsync(getApplicationContext(), userInfo, null);

        // Profile info loads first, and fetchData is called only from the success callback. A
        // failed lookup therefore leaves the grid empty.
        fetchTask.fetchUserInfoById(userId, new UserInfoReceiver() {

            @Override
            public void onLoadingStarted() {
                try {
                    spb.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }

            @Override
            public void onLoadingError(Exception ex) {
                // Any error while loading profile info is shown to the user as a private profile.
                tvLoading.setText("Private Profile");
                spb.setVisibility(View.GONE);
                Snackbar.make(gvFiles, "Private Profile", Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onLoadingCompleted(HashMap<String, String> userInfo) {
                // If any step here throws, the remaining steps, fetchData included, are skipped
                // without notice.
                try {
                    spb.setVisibility(View.GONE);
                    DetailedInformationAcitivity.this.userInfo = userInfo;
                    getSupportActionBar().setTitle("@" + userInfo.get("username"));
                    // Concatenating with "" turns a missing key into the text "null" instead of
                    // throwing.
                    tvPostCount.setText("" + userInfo.get("media"));
                    tvFollows.setText("" + userInfo.get("follows"));
                    tvFollowers.setText("" + userInfo.get("followed_by"));
                    // The picture is cropped round by CircleTransform, and user_blank is shown
                    // until it loads.
                    Glide.with(getApplicationContext()).load(userInfo.get("profile_picture")).transform(new CircleTransform(getApplicationContext())).placeholder(R.drawable.user_blank).into(ivProfile);
                    fetchData();
                } catch (Exception e) {

                }
            }
        }, hasId);
        ((ImageButton) findViewById(R.id.btn_download))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // adapter stays null until the first page arrives, so an early tap gets
                        // the same hint as an empty selection.
                        if (adapter != null) {
                            ArrayList<ImageModel> listSelected = adapter
                                    .getSelected();
                            if (listSelected.size() > 0) {
                                DownloadFile df = new DownloadFile(
                                        DetailedInformationAcitivity.this,
                                        new FileDownloadListener() {

                                            @Override
                                            public void onFileDownloadComplete() {
                                                adapter.setAllDeselect();
                                                // The panel starts at 1 pixel. If no promotion's
                                                // images were requested, it stays collapsed inside
                                                // the dialog.
                                                llAd.getLayoutParams().height = 1;
                                                d.show();
                                                if (isLoaded) {
                                                    // Expansion starts 500 ms after the dialog is shown.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            expand(llAd);
                                                        }
                                                    }, 500);
                                                }
                                            }

                                            @Override
                                            public void onConnectionError() {
                                                Snackbar.make(gvFiles, "Connection Error, Try again", Snackbar.LENGTH_SHORT).show();
                                            }
                                        });
                                df.doDownloadFile(listSelected);
                            } else
                                Snackbar.make(gvFiles, "Select some items first", Snackbar.LENGTH_SHORT).show();
                        } else
                            Snackbar.make(gvFiles, "Select some items first", Snackbar.LENGTH_SHORT).show();
                    }
                });

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // After a failed page, the user's next scroll lets the end of the grid ask for it again.
        if (pageFailed && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            pageFailed = false;
            flag_loading = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {


        // True when the last item is on screen. For example, first visible 6 plus 9 visible equals
        // a total of 15. The non-zero check skips an empty grid.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (!hasNoMoreItems) {
                // flag_loading stops a second request while one is pending. A successful fetch
                // clears it. A failure leaves it set, so the layout passes that call onScroll do
                // not retry over and over; the user's next scroll does.
                if (!flag_loading) {
                    flag_loading = true;
                    pageFailed = false;
                    // Replaces the listener that fetchData set, so later pages update the existing
                    // adapter instead of building a new one.
                    fetchTask.setDataListener(new DataReceivedListener() {

                        @Override
                        public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                            try {
                                spb.setVisibility(View.GONE);
                                pwProcess.setVisibility(View.GONE);
                                flag_loading = false;
                                tvLoading.setVisibility(View.GONE);
                                listItems = listFiles;
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void mediaLoadFailed(Exception reason) {
                            try {
                                spb.setVisibility(View.GONE);
                                pwProcess.setVisibility(View.GONE);
                                pageFailed = true;
                            } catch (Exception e) {

                            }
                        }
                    });
                    fetchTask.fetchListFiles(listItems);
                    isRefreshing = true;
                    pwProcess.setVisibility(View.VISIBLE);
                    spb.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Loads the first page of media. On success it shows the download button, builds a new adapter
     * over the result, and only then registers this activity as scroll listener, so paging cannot
     * start before the grid has data. On failure the profile is reported as private and the grid
     * stays empty.
     */
    private void fetchData() {
        fetchTask.setDataListener(new DataReceivedListener() {

            @Override
            public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                findViewById(R.id.btn_download).setVisibility(View.VISIBLE);
                tvLoading.setVisibility(View.GONE);
                listItems = listFiles;
                adapter = new MyInstaAdapters(getApplicationContext(), listFiles);
                isRefreshing = false;
                spb.setVisibility(View.GONE);
                gvFiles.setAdapter(adapter);
                gvFiles.setOnScrollListener(DetailedInformationAcitivity.this);
            }

            @Override
            public void mediaLoadFailed(Exception reason) {
                Snackbar.make(gvFiles, "Access Denied. Private Profile", Snackbar.LENGTH_LONG).show();
                tvLoading.setText("Private Profile");
                spb.setVisibility(View.GONE);
                isRefreshing = false;
            }
        });
        fetchTask.fetchMyUploadedData(false);
        isRefreshing = true;
        spb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position among image items only, skipping videos before it
        int index = position;
        // Tapping an image opens the viewer positioned within the image-only list. Tapping a video
        // opens the player for that one item.
        ImageModel model = listItems.get(position);
        if (model.type == 0) {
            ArrayList<ImageModel> list = new ArrayList<>();
            // For example, with items [image, video, image, video, image] and a tap at position 4,
            // the two videos before it bring index to 2. That is where position 4 sits in the
            // image-only list.
            for (int i = 0; i < listItems.size(); i++) {
                ImageModel m = listItems.get(i);
                if (m.type == 0) {
                    list.add(m);
                } else {
                    if (i <= position)
                        index -= 1;
                }
            }
            Intent it = new Intent(getApplicationContext(),ImageViewerActivity.class);
            it.putExtra("index",index);
            // Only the tapped image goes along as a bundle, with its index in the image-only list.
            it.putExtra("bundle",list.get(index).toBundle());
            startActivity(it);
        } else {

            // The video URL, the thumbnail path and the item's bundle are passed separately.
            Intent itVideo = new Intent(getApplicationContext(),VideoViewActivity.class);
            itVideo.putExtra("videourl",model.filePath);
            itVideo.putExtra("thumbPath",model.thumbPath);
            itVideo.putExtra("bundle",model.toBundle());


            startActivity(itVideo);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        ImageModel item = listItems.get(position);
        // Marks the item checked, shows the mark and returns true, so no tap follows.
        item.isChecked = true;
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The panel and the install button both close the dialog and open the promotion's link,
        // while done only closes it. In each case the panel is hidden and the next promotion is
        // prepared for the following dialog.
        switch (v.getId()) {
            case R.id.llAd:
            case R.id.btnInstall:
                d.dismiss();
                llAd.setVisibility(View.GONE);
                // appUrl is set only once a promotion has loaded.
                if (appUrl != null)
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                getNextAd();
                break;
            case R.id.btnDone:
                d.dismiss();
                llAd.setVisibility(View.GONE);
                getNextAd();
                break;
        }
    }

    /**
     * Advances to the next promotion and fills the dialog's texts and images ready for the next
     * showing. Its selection steps are the same as in gotList.
     */
    private void getNextAd() {
        if (apList != null) {
            if (apList.size() > 0) {
                imgUrl = "";
                tvAppName.setText("");
                tvDesc.setText("");
                adCount += 1;
                // Cycles through the ad list and saves the index shown. For example, with 3 ads and
                // a stored count of 1, this shows index 2 and saves 2. The next call shows index 0
                // and saves 0, so a restart goes on with index 1.
                if (adCount >= apList.size()) {
                    adCount = 0;
                }
                edit.putInt("adCount", adCount);
                edit.commit();
                AdModel model = apList.get(adCount);
                imgUrl = model.imageUrl;
                appUrl = model.link;
                tvAppName.setText(model.name);
                tvDesc.setText(model.description);


                // The promoted app's package name is taken from the "id" query parameter of its
                // link.
                String packName = DialogUtils.getQueryMap(appUrl).get("id");
                // Icon and banner are requested only when that package is not installed. Otherwise
                // isLoaded turns false and the panel is not expanded after the next download.
                if (!DialogUtils.isPackageInstalled(packName, getPackageManager())) {
                    // The icon URL is the banner URL with "images" replaced by "icons".
                    Glide.with(getApplicationContext()).load(imgUrl.replace("images", "icons")).dontAnimate().into(ivAdIcon);
                    Glide.with(getApplicationContext()).load(imgUrl).dontAnimate().into(ivAdBanner);
                    isLoaded = true;
                } else
                    isLoaded = false;

            }
        }
    }

    @Override
    public void gotList(ArrayList<AdModel> apList) {
        this.apList = apList;
        if (apList != null) {
            if (apList.size() > 0) {
                adCount += 1;
                if (adCount >= apList.size()) {
                    adCount = 0;
                }
                edit.putInt("adCount", adCount);
                edit.commit();
                AdModel model = apList.get(adCount);
                imgUrl = model.imageUrl;
                appUrl = model.link;
                tvAppName.setText(model.name);
                tvDesc.setText(model.description);
                String packName = DialogUtils.getQueryMap(appUrl).get("id");
                if (!DialogUtils.isPackageInstalled(packName, getPackageManager())) {
                    Glide.with(getApplicationContext()).load(imgUrl.replace("images", "icons")).dontAnimate().into(ivAdIcon);
                    Glide.with(getApplicationContext()).load(imgUrl).dontAnimate().into(ivAdBanner);
                    isLoaded = true;
                } else
                    isLoaded = false;

            }
        }
    }

    @Override
    public void loadFailed() {
        isLoaded = false;
    }

    /**
     * Grows the view over 100 ms from 1 pixel to the screen width minus dialog_height_margin,
     * which is read through MainActivity's resources. For example, w of 1080 and a margin of 80 px
     * give 500 px halfway through the interpolation and 1000 px at the end.
     */
    public static void expand(final View view) {
        Animation anim = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation t) {
                view.getLayoutParams().height = (int) ((w - MainActivity.act
                        .getResources().getDimension(
                                R.dimen.dialog_height_margin))
                        * interpolatedTime);
                // Requesting layout on each frame makes the parent resize along with the changing
                // height.
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        anim.setDuration(100);
        view.startAnimation(anim);
        // The height is set to 1 and the view is made visible right after starting the animation,
        // so growth begins from a nearly closed panel.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        anim.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The dialog background is applied only once growth begins.
                view.setBackgroundResource(R.drawable.ad_dialog_bg);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The banner is shown only after the panel has reached full height.
                ivAdBanner.setVisibility(View.VISIBLE);
            }
        });
    }


}
