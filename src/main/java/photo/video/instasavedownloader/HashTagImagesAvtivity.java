/*
 * Shows a grid of images for the hashtag named in the launching intent, loads further pages as the
 * user scrolls to the end of the grid, and downloads the items the user has selected. After each
 * finished download it shows a done dialog with a rotating app promotion. fetchImages starts the
 * first load and wires the download button. After the first page succeeds, onScroll swaps the
 * shared fetch task's listener for page callbacks, and flag_loading and pageFailed keep scrolling
 * to at most one page request at a time. The ad list arrives through gotList, and adCount, kept in
 * default shared preferences, picks the ad to show. The static fields d, llAd, ivAdBanner, w and
 * isLoaded tie the instance to the static expand animation.
 */
package photo.video.instasavedownloader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldeto.ImageModel;
import com.meldeto.MyInstaAdapters;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalnera.data.DownloadFile;
import com.dalnera.data.DownloadFile.FileDownloadListener;
import com.dalnera.data.FetchDataAsync;
import com.dalnera.data.FetchDataAsync.DataReceivedListener;
import com.dalnera.data.Utils;
import com.interfaces.AdModel;
import com.interfaces.LoadAllProducts;
import com.interfaces.onListLoaded;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

public class HashTagImagesAvtivity extends AppCompatActivity implements
		OnScrollListener, OnClickListener, onListLoaded {
	MyInstaAdapters adapter;
	/**
	 * One task serves the first load and every later page; onScroll replaces its listener, so
	 * results go to whichever listener was set last.
	 */
	FetchDataAsync fetchTask;
	GridView gvFiles;
	/**
	 * flag_loading is true while a page request started from onScroll is outstanding, and
	 * pageFailed marks that the last such request failed.
	 */
	boolean isRefreshing, flag_loading, pageFailed;
	/**
	 * Replaced by the first fetched list; later page requests pass this same list to
	 * fetchHashTagFiles and then only notify the adapter that wraps it.
	 */
	ArrayList<ImageModel> listItems = new ArrayList<ImageModel>();
	CircularProgressBar cpb;
	private TextView tvLoading;
	/**
	 * Screen width in pixels, static so that the static expand method can size the ad panel from
	 * it.
	 */
	static int w;
	int h;
	/**
	 * Static so that the static expand method and the download callback can reach it; each
	 * onCreate overwrites it with the latest instance's dialog, and its own onDestroy lets it go.
	 */
	static Dialog d;
	ArrayList<AdModel> apList;
	/**
	 * Index into apList of the ad now shown, saved under the key adCount so the rotation carries
	 * on across screens.
	 */
	int adCount;
	SharedPreferences.Editor edit;
	ImageView ivAdIcon;
	static ImageView ivAdBanner;
	TextView tvAppName, tvDesc;
	String appUrl, imgUrl;
	/**
	 * True only when the current ad's images were requested because its app is not installed; only
	 * then does a finished download expand the ad panel.
	 */
	static boolean isLoaded;

	/**
	 * Static; onCreate clears it for each new screen. While true, scrolling to the end starts no
	 * new page load.
	 */
	public static boolean hasNoMoreImages = false;

	@Override
	protected void onStart() {
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	static View llAd;
	SmoothProgressBar spb;

	@Override
	protected void onDestroy() {
		// Closes this screen's done dialog and lets go of the statics that hold it and its views.
		if (d != null && d.getOwnerActivity() == this) {
			// The listener is removed first so that this dismiss does not run onDismiss against
			// llAd.
			d.setOnDismissListener(null);
			d.dismiss();
			d = null;
			llAd = null;
			ivAdBanner = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hash_tag_images_avtivity);
		hasNoMoreImages = false;
		cpb = (CircularProgressBar) findViewById(R.id.pbLoading);
		spb = (SmoothProgressBar) findViewById(R.id.spb);
		tvLoading = (TextView) findViewById(R.id.tvLoading);
		final String tagName = getIntent().getStringExtra("tagName");
		getSupportActionBar().setTitle("#" + tagName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		gvFiles = (GridView) findViewById(R.id.gridView1);
		fetchImages(tagName);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Starts from the saved index; gotList advances it before showing anything, so each new
		// screen shows the ad after the last one saved.
		adCount = prefs.getInt("adCount", 0);
		edit = prefs.edit();
		View v = getLayoutInflater().inflate(R.layout.done_dialog, null);
		d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(v);
		d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		d.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Collapses the ad panel so the next download can show the dialog with the panel
				// small and grow it again.
				llAd.getLayoutParams().height = 0;
			}
		});

		llAd = v.findViewById(R.id.llAd);
		llAd.setOnClickListener(this);
		ivAdBanner = (ImageView) v.findViewById(R.id.ivAd);
		ivAdIcon = (ImageView) v.findViewById(R.id.ivAdIcon);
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
		// The ad list comes back through gotList, or loadFailed if it can't be loaded.
		new LoadAllProducts(this).setLoadListener(this);
	}

	/**
	 * Success on the first load installs a new adapter over the returned list and registers this
	 * activity as the scroll listener, so paging is only possible after a first page has arrived.
	 * Failure offers Try Again, which repeats the tag fetch on the same task and listener.
	 */
	private void fetchImages(final String tagName) {
		fetchTask = new FetchDataAsync(this, null,
				new DataReceivedListener() {
					@Override
					public void onMediaFetched(ArrayList<ImageModel> listFiles) {
						try {
							findViewById(R.id.btn_download).setVisibility(
									View.VISIBLE);
							spb.setVisibility(View.GONE);
							listItems = listFiles;
							tvLoading.setVisibility(View.GONE);
							adapter = new MyInstaAdapters(
									getApplicationContext(), listItems);
							gvFiles.setAdapter(adapter);
							gvFiles.setOnScrollListener(HashTagImagesAvtivity.this);
							flag_loading = false;
						} catch (Exception e) {
						}
					}

					@Override
					public void mediaLoadFailed(Exception reason) {
						spb.setVisibility(View.GONE);
						try {
							final Snackbar snackBar = Snackbar
									.make(gvFiles,
											"Something went wrong, Please try again",
											Snackbar.LENGTH_LONG);
							snackBar.setAction("Try Again",
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											snackBar.dismiss();
											fetchTask.fetchHashTagFiles(tagName);
											spb.setVisibility(View.VISIBLE);
										}
									});
							snackBar.setActionTextColor(Color.RED);
							snackBar.show();
							tvLoading.setText("No Data Received");
						} catch (Exception e) {
						}
					}
				});
		fetchTask.fetchHashTagFiles(tagName);
		spb.setVisibility(View.VISIBLE);		
		ImageButton btnDownload = (ImageButton) findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// adapter is null until the first page has loaded, so until then the button only
				// asks for a selection.
				if (adapter != null) {
					ArrayList<ImageModel> listSelected = adapter.getSelected();
					if (listSelected.size() > 0) {
						DownloadFile df = new DownloadFile(
								HashTagImagesAvtivity.this,
								new FileDownloadListener() {
									@Override
									public void onFileDownloadComplete() {
										// Clears the selection, shows the done dialog with the ad
										// panel at height 1 and, only when an ad's images were
										// loaded, grows the panel after half a second.
										adapter.setAllDeselect();
										llAd.getLayoutParams().height = 1;
										d.show();
										if (isLoaded)
											new Handler()
													.postDelayed(
															new Runnable() {
																@Override
																public void run() {
																	expand(llAd);
																}
															}, 500);
									}

									@Override
									public void onConnectionError() {
										Snackbar.make(
												gvFiles,
												"Connection Error, Try again",
												Snackbar.LENGTH_SHORT).show();
									}
								});
						df.doDownloadFile(listSelected);
					} else
						Snackbar.make(gvFiles, "Select some items first",
								Snackbar.LENGTH_SHORT).show();
				} else
					Snackbar.make(gvFiles, "Select some items first",
							Snackbar.LENGTH_SHORT).show();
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
		// Runs on every scroll and layout pass. Example: 30 items, first visible 18 and 12 visible
		// gives 18 + 12 = 30, so the last item is on screen and a page is requested unless no more
		// images remain or a request is already outstanding.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount != 0) {
			if (!hasNoMoreImages) {
				if (!flag_loading) {
					flag_loading = true;
					pageFailed = false;
					// Replaces the first-page listener, so this and any later result on the shared
					// task arrive in these page callbacks.
					fetchTask.setDataListener(new DataReceivedListener() {
						@Override
						public void onMediaFetched(ArrayList<ImageModel> listFiles) {
							try {
								spb.setVisibility(View.GONE);
								cpb.setVisibility(View.GONE);
								flag_loading = false;
								tvLoading.setVisibility(View.GONE);
								isRefreshing = false;
								// Only notifies; the adapter still wraps listItems, the same list
								// handed to the page request.
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}

						@Override
						public void mediaLoadFailed(Exception reason) {
							// flag_loading stays true on failure, so the layout passes that call
							// onScroll start no new page; Try Again or the user's next scroll does.
							pageFailed = true;
							try {
								spb.setVisibility(View.GONE);
								cpb.setVisibility(View.GONE);
								final Snackbar snackBar = Snackbar
										.make(gvFiles,
												"Something went wrong, Please try again",
												Snackbar.LENGTH_LONG);
								snackBar.setAction("Try Again",
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												snackBar.dismiss();
												fetchTask
														.fetchHashTagFiles(listItems);
												// Clearing pageFailed keeps a touch scroll during
												// this retry from resetting flag_loading and
												// starting a second request.
												pageFailed = false;
												spb.setVisibility(View.VISIBLE);
												isRefreshing = true;
												cpb.setVisibility(View.VISIBLE);
											}
										});
								snackBar.setActionTextColor(Color.RED);
								snackBar.show();
								tvLoading.setText("Media load failed");
								isRefreshing = false;
							} catch (Exception e) {
							}
						}
					});
					fetchTask.fetchHashTagFiles(listItems);
					spb.setVisibility(View.VISIBLE);
					isRefreshing = true;
					cpb.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			onBackPressed();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Grows the view's height from 0 to the screen width less the dialog_height_margin dimension
	 * over 100 ms, then shows the banner. Example: width 1080 and a margin of 80 pixels gives 500
	 * at interpolatedTime 0.5 and 1000 at the end. Resources are read through MainActivity.act, so
	 * that field must be set.
	 */
	public static void expand(final View view) {
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				view.getLayoutParams().height = (int) ((w - MainActivity.act
						.getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		anim.setDuration(100);
		view.startAnimation(anim);
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		// The listener is attached after startAnimation, which only schedules the animation, so
		// onAnimationStart still reaches it.
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setBackgroundResource(R.drawable.ad_dialog_bg);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ivAdBanner.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A tap on the ad panel and Install both open the ad link when there is one; Done skips
		// the link. Every path closes the dialog, hides the panel and advances to the next ad, and
		// expand makes the panel visible again later.
		switch (v.getId()) {
		case R.id.llAd:
		case R.id.btnInstall:
			d.dismiss();
			llAd.setVisibility(View.GONE);
			// appUrl is set only once an ad has loaded.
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
	 * Advances to the next ad in the list, wrapping around, and saves it. With 3 ads, index 1
	 * becomes 2, and 2 becomes 0.
	 */
	private void getNextAd() {
		if (apList != null && apList.size() > 0) {
			imgUrl = "";
			tvAppName.setText("");
			tvDesc.setText("");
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
			// The link's id query parameter names the app package; the icon and banner load only
			// when that app is not installed, and isLoaded records which case applied.
			String packName = DialogUtils.getQueryMap(appUrl).get("id");
			if (!DialogUtils.isPackageInstalled(packName, getPackageManager())) {
				// The icon URL is the banner URL with images replaced by icons.
				Glide.with(getApplicationContext())
						.load(imgUrl.replace("images", "icons")).dontAnimate()
						.into(ivAdIcon);
				Glide.with(getApplicationContext()).load(imgUrl).dontAnimate()
						.into(ivAdBanner);
				isLoaded = true;
			} else
				isLoaded = false;
		}
	}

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
			if (!DialogUtils.isPackageInstalled(packName, getPackageManager())) {
				Glide.with(getApplicationContext())
						.load(imgUrl.replace("images", "icons")).dontAnimate()
						.into(ivAdIcon);
				Glide.with(getApplicationContext()).load(imgUrl).dontAnimate()
						.into(ivAdBanner);
				isLoaded = true;
			} else
				isLoaded = false;
		}
	}

	@Override
	public void loadFailed() {
		// With no ad loaded, later downloads still show the dialog but never expand the ad panel.
		isLoaded = false;
	}
}
