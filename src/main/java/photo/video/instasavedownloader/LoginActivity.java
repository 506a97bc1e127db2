/*
 * Runs a sign-in screen and an exit dialog that shows an ad. Tapping sign-in loads an
 * authorization page into a WebView. The code it returns is traded for an access token, the user
 * name is fetched, and a Handler message closes the screen with the user info as its result. Back
 * opens an exit dialog whose ad panel grows into view only when an ad for an app not yet installed
 * is ready. Which ad shows is picked by an index kept in default shared preferences, and statics
 * let the static expand method reach the screen and the dialog views.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dalnera.data.InstaLogin;
import com.dalnera.data.InstagramApp;
import com.dalnera.data.InstagramApp.OAuthAuthenticationListener;
import com.dalnera.data.Utils;
import com.interfaces.AdModel;
import com.interfaces.LoadAllProducts;
import com.interfaces.onListLoaded;

import java.util.ArrayList;

public class LoginActivity extends AppCompatActivity implements OnClickListener,
		onListLoaded {
	WebView wvInstagramView;
	private AdView mAdView;
	TextView tvLoginText;
	InstagramApp mApp;
	boolean fromLogout;
	/**
	 * Static so the static expand method can show the banner once its panel has grown.
	 */
	static ImageView ivAdBanner;
	static View llAd;
	static Dialog dialog;
	int screenHeight;
	ImageView ivAdIcon;
	static int screenWidth;
	TextView tvAppName, tvDesc;
	String imgUrl, appUrl;
	/**
	 * Set in onCreate and read by expand for resources; onDestroy clears the statics only while
	 * this is still the current instance.
	 */
	public static LoginActivity act;
	SharedPreferences.Editor editor;
	/**
	 * Position of the current ad in apList, stored under "adCount" so each launch moves on to the
	 * next ad.
	 */
	int adCount;
	/**
	 * True only when the current ad's app isn't installed and its images were requested; back
	 * press expands the ad panel only when it is set.
	 */
	static boolean isLoaded;
	ArrayList<AdModel> apList;

	InstaLogin.OAuthDialogListener mLoginListener = new InstaLogin.OAuthDialogListener() {

		public void onError(String error) {
			Toast.makeText(getApplicationContext(), "Login error: " + error,
					Toast.LENGTH_LONG).show();
			findViewById(R.id.btnSignIn).setVisibility(View.VISIBLE);
			tvLoginText.setVisibility(View.VISIBLE);
			wvInstagramView.setVisibility(View.GONE);
		}

		// Swaps in the token listener before trading the code, so the token result reaches
		// mTokenListener.
		public void onComplete(String code) {
			mApp.setListener(mTokenListener);
			mApp.getAccessToken(code);
		}
	};
	OAuthAuthenticationListener mTokenListener = new OAuthAuthenticationListener() {

		public void onSuccess() {
			// The handler gets the outcome of this fetch as a WHAT_FINALIZE or WHAT_ERROR message.
			mApp.fetchUserName(handler);
		}

		public void onFail(String error) {

			Log.d("main", "fail");
			// Shows the error and gives the sign-in button back, as a sign-in page error does.
			mLoginListener.onError(error);
		}
	};

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mAdView != null) {
			mAdView.resume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		// Undoes the keep-screen-on flag that onCreate set.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Closes the exit dialog and lets go of the statics that hold this screen, the dialog and
		// their views.
		if (act == this) {
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			act = null;
			dialog = null;
			llAd = null;
			ivAdBanner = null;
		}
		super.onDestroy();
	}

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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_login);
		act = this;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read before gotList adds one, so a stored 1 shows the ad at index 2 next, or wraps to 0
		// if the list is shorter.
		adCount = prefs.getInt("adCount", 0);
		editor = prefs.edit();
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The banner container stays hidden until an ad has actually loaded.
				findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		wvInstagramView = (WebView) findViewById(R.id.webViewInstagramLogin);
		mApp = new InstagramApp(this, "", "", "");
		// The authorization URL from mApp is loaded only when the sign-in button calls
		// setUpWebView.
		final InstaLogin login = new InstaLogin(wvInstagramView, this,
				mApp.getAuthUrl(), mLoginListener);
		tvLoginText = (TextView) findViewById(R.id.textView2);
		findViewById(R.id.btnSignIn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						v.setVisibility(View.GONE);
						tvLoginText.setVisibility(View.GONE);
						wvInstagramView.setVisibility(View.VISIBLE);
						login.setUpWebView();
					}

				});
		// The exit dialog is built once and reused by every back press.
		View v = getLayoutInflater().inflate(R.layout.exit_dialog, null);
		dialog = new Dialog(LoginActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(v);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Collapses the ad panel on dismiss, so the next show starts from closed.
				llAd.getLayoutParams().height = 0;
			}
		});
		llAd = v.findViewById(R.id.llAd);
		llAd.setOnClickListener(this);

		ivAdBanner = (ImageView) v.findViewById(R.id.ivAd);
		ivAdIcon = (ImageView) v.findViewById(R.id.ivAdIcon);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Static because expand uses it to work out the panel's full height.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		tvAppName = (TextView) v.findViewById(R.id.tvAppName);
		tvDesc = (TextView) v.findViewById(R.id.tvDesc);

		v.findViewById(R.id.btnDone).setOnClickListener(this);
		v.findViewById(R.id.btnInstall).setOnClickListener(this);

		tvAppName.setTypeface(Utils.tf);
		tvDesc.setTypeface(Utils.tf);
		((Button) v.findViewById(R.id.btnDone)).setTypeface(Utils.tf);
		((Button) v.findViewById(R.id.btnInstall)).setTypeface(Utils.tf);
		TextView tv1 = (TextView) v.findViewById(R.id.textView1);
		tv1.setText("Before exit, you may try the above app for your "
				+ Build.MANUFACTURER.toUpperCase() + " phone.");
		// Starts loading the ad list. The result comes back through gotList or loadFailed.
		new LoadAllProducts(this).setLoadListener(this);
	}

	@Override
	public void onBackPressed() {
		// Super isn't called, so back never leaves directly. The dialog opens with the panel 1px
		// high, and after 500 ms it grows if an ad is ready.
		llAd.getLayoutParams().height = 1;
		dialog.show();
		if (isLoaded) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					expand(llAd);
				}
			}, 500);
		}
	}

	/**
	 * Grows the view from 1px to screenWidth minus dialog_height_margin over 100 ms. With a width
	 * of 1080 and a margin of 120, it is 480px high halfway through.
	 */
	public static void expand(final View view) {
		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				view.getLayoutParams().height = (int) ((screenWidth - act
						.getResources().getDimension(R.dimen.dialog_height_margin)) * interpolatedTime);

				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(100);
		view.startAnimation(a);
		// Set just after startAnimation, so the panel starts collapsed before the first frame
		// grows it.
		view.getLayoutParams().height = 1;
		view.setVisibility(View.VISIBLE);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				view.setBackgroundResource(R.drawable.ad_dialog_bg);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The banner is revealed only once the panel has reached full height.
				ivAdBanner.setVisibility(View.VISIBLE);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.insta_login, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_help) {
			// The event is still passed to super after the notice opens.
			showNotice();

		}
		return super.onOptionsItemSelected(item);
	}

	private void showNotice() {
		// A new notice dialog is built on each request, and its OK area dismisses it.
		final Dialog noticeDialog = new Dialog(LoginActivity.this,
				R.style.customDialogAnim);
		View v = getLayoutInflater().inflate(R.layout.notice_dialog, null);
		v.findViewById(R.id.flOk).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				noticeDialog.dismiss();
			}
		});
		noticeDialog.setContentView(v);
		noticeDialog.show();
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// On success, passes the user info back under "userInfo" with RESULT_OK. If
			// MainActivity's static instance exists but is destroyed, a new MainActivity is
			// started after finishing.
			if (msg.what == InstagramApp.WHAT_FINALIZE) {
				setResult(RESULT_OK, new Intent().putExtra("userInfo",
						mApp.getUserInfo()));
				finish();
				if (MainActivity.act != null && MainActivity.act.isDestroyed()) {
					startActivity(new Intent(getApplicationContext(),
							MainActivity.class));
				}
			} else if (msg.what == InstagramApp.WHAT_ERROR) {
				Toast.makeText(LoginActivity.this, "Check your network.",
						Toast.LENGTH_SHORT).show();
			}

			// Returns false so the Handler's own handleMessage also runs.
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the panel or Install hides the ad, opens its link, and then moves on so the next
		// exit shows another ad.
		case R.id.llAd:
		case R.id.btnInstall:
			dialog.dismiss();
			llAd.setVisibility(View.GONE);
			// appUrl is only set once an ad has loaded, so nothing opens before gotList has run.
			if (appUrl != null)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
			getNextAd();
			break;
		// Done ends the screen with RESULT_CANCELED.
		case R.id.btnDone:
			dialog.dismiss();
			llAd.setVisibility(View.GONE);
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:

			break;
		}
	}

	/**
	 * Advances to the next ad in the same way gotList picks the first one; does nothing when no
	 * list has arrived or it is empty.
	 */
	private void getNextAd() {
		if (apList != null && apList.size() > 0) {
			imgUrl = "";
			tvAppName.setText("");
			tvDesc.setText("");
			++adCount;
			// Wraps the index and stores it. With 3 ads and a stored 2, it becomes 3 and resets
			// to 0, and 0 is stored.
			if (adCount >= apList.size()) {
				adCount = 0;

			}
			editor.putInt("adCount", adCount);
			editor.commit();

			AdModel model = apList.get(adCount);
			imgUrl = model.imageUrl;
			appUrl = model.link;
			tvAppName.setText(model.name);
			tvDesc.setText(model.description);
			// The package name is taken from the link's "id" query parameter. If it is already
			// installed, the text still changes but isLoaded turns false and the panel won't
			// expand.
			String packName = DialogUtils.getQueryMap(appUrl).get("id");
			if (!DialogUtils.isPackageInstalled(packName, getPackageManager())) {

				// The icon URL is made by swapping "images" for "icons" in the banner URL, for
				// example .../images/a.png to .../icons/a.png.
				Glide.with(getApplicationContext())
						.load(imgUrl.replace("images", "icons")).dontAnimate()
						.into(ivAdIcon);
				Glide.with(getApplicationContext()).load(imgUrl).dontAnimate()
						.into(ivAdBanner);
				isLoaded = true;
			} else {
				isLoaded = false;
			}
		}
	}

	@Override
	public void gotList(ArrayList<AdModel> apList) {
		// Keeps the list for getNextAd. A null or empty list leaves the index, the views and
		// isLoaded as they were.
		this.apList = apList;
		if (apList != null && apList.size() > 0) {
			++adCount;
			if (adCount >= apList.size()) {
				adCount = 0;
			}
			editor.putInt("adCount", adCount);
			editor.commit();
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
			} else {
				isLoaded = false;
			}
		}
	}

	@Override
	public void loadFailed() {
		// Without a list the dialog still opens on back, but its ad panel stays collapsed.
		isLoaded = false;
	}

}
