/*
 * Shows one post at full width with its poster's name, shortened like and comment counts, profile
 * picture and caption, all read from a bundle in the launching intent. coolFormat shortens the
 * counts, a user-info fetch by id supplies the profile picture, and the download button hands this
 * single picture to DownloadFile. Caption links reach onTextLinkClick, which opens
 * HashTagImagesAvtivity for hashtags and DetailedInformationAcitivity for mentions. Tapping the
 * user name also opens DetailedInformationAcitivity.
 */
package photo.video.instasavedownloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.meldeto.ImageModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalnera.data.DownloadFile;
import com.dalnera.data.DownloadFile.FileDownloadListener;
import com.dalnera.data.FetchDataAsync;
import com.dalnera.data.FetchDataAsync.UserInfoReceiver;
import com.zoom.imageview.CircularImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageViewerActivity extends AppCompatActivity implements TextLinkClickListener{
	TextView tvUserName , tvLikesCount , tvCommentsCount;
	FrameLayout flImage;
	ImageView ivImage ;
	CircularImageView  ivDp;
	public  String caption, likesCount, commentsCount,filePath,userName,userId,imgId;
	int width ;
	File fileOut ;
	boolean doRepost ;
	LinkEnabledTextView mTextView;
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
		Bundle b = getIntent().getBundleExtra("bundle");
		filePath = b.getString("filePath");
		userId = b.getString("userId");
		caption = b.getString("caption");
		// The bundle must carry likesCount and commentsCount as numeric strings, since parseDouble
		// throws on null or non-numeric text.
		likesCount = coolFormat(Double.parseDouble(b.getString("likesCount")),0);
		commentsCount = coolFormat(Double.parseDouble(b.getString("commentsCount")),0);
		userName  = b.getString("userName");
		imgId = b.getString("imgId");
		setContentView(R.layout.activity_image_viewer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DisplayMetrics outMetrics = new DisplayMetrics ();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		width = outMetrics.widthPixels ;
		tvUserName = (TextView)findViewById(R.id.tvUserName);		
		tvLikesCount = (TextView)findViewById(R.id.tvLikes);
		tvCommentsCount = (TextView)findViewById(R.id.tvComments);
		ivImage = (ImageView)findViewById(R.id.ivImage);
		ivDp = (CircularImageView)findViewById(R.id.ivDp);		
		flImage = (FrameLayout)findViewById(R.id.flImage);
		tvUserName.setText(userName);
		tvUserName.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(),DetailedInformationAcitivity.class);
				it.putExtra("username", userName);
				startActivity(it);
			}
		});
		tvLikesCount.setText(likesCount+" Likes");
		tvCommentsCount.setText(commentsCount+" Comments");

		// Makes the image frame a square one screen width across less 10 pixels; the cast requires
		// flImage's parent to be a LinearLayout.
		LayoutParams params = (LayoutParams) flImage.getLayoutParams(); 
		params.width =width -10 ;
		params.height = width-10;
		flImage.setLayoutParams(params);
		final CircularProgressBar pb = (CircularProgressBar )findViewById(R.id.progressWheel1);
		pb.setVisibility(View.VISIBLE);
		// The spinner shows until the picture has loaded or failed to.
		Glide.with(this).load(filePath).listener(new RequestListener<String, GlideDrawable>() {
			@Override
			public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
				pb.setVisibility(View.GONE);
				return false;
			}
			@Override
			public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
				pb.setVisibility(View.GONE);
				return false;
			}
		}).into(ivImage);
		HashMap<String, String> userInfo = new HashMap<String, String>();
		// The fetch fills the user-info map; only profile_picture is read, and loading errors are
		// ignored.
		FetchDataAsync data = new FetchDataAsync(getApplicationContext(), userInfo,null);
		data.fetchUserInfoById(userId,new UserInfoReceiver() {			
			@Override
			public void onLoadingStarted() {				
			}			
			@Override
			public void onLoadingError(Exception ex) {	
			}			
			@Override
			public void onLoadingCompleted(HashMap<String, String> userInfo) {
				Glide.with(getApplicationContext()).
				load(userInfo.get("profile_picture")).into(ivDp);
				
			}
		}, true);	
		
		findViewById(R.id.btn_download).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ArrayList<ImageModel> list = new ArrayList<ImageModel>();
				// Wraps the one picture as an ImageModel named after the last path segment of
				// filePath, so the shared downloader can take it as a list.
				list.add(new ImageModel(filePath,"",new File(filePath).getName(),0));
				DownloadFile df = new DownloadFile(ImageViewerActivity.this, new FileDownloadListener() {
					@Override
					public void onFileDownloadComplete() {						
						Snackbar.make(ivImage,"Image is saved at InstaSave Folder inside Pictures Folder in memory",Snackbar.LENGTH_LONG).show();
					}					
					@Override
					public void onConnectionError() {						
						Snackbar.make(ivImage,"Request Failed. Check Connection",Snackbar.LENGTH_SHORT).show();
					}
				});
				df.doDownloadFile(list);
			
			}
		});
		// gatherLinksForText scans the caption for links, and clicks on them come back to
		// onTextLinkClick through the registered listener.
		mTextView = new LinkEnabledTextView(this, null);
		mTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mTextView.gatherLinksForText(caption);
		mTextView.setTextColor(getResources().getColor(R.color.text_black));
		mTextView.setLinkTextColor(getResources().getColor(R.color.linkColor));      
		((LinearLayout)findViewById(R.id.llScroll)).addView(mTextView);
		mTextView.setOnTextLinkClickListener(this);
	}
	/**
	 * Under 1000 it prints the whole number. Otherwise it divides by 1000, keeping one truncated
	 * decimal, and recurses while the result is still 1000 or more, with iteration picking k, m, b
	 * or t. Example: 2500000 gives 2500.0, which recurses to 2.5 and prints 2.5m.
	 */
	private String coolFormat(double n, int iteration) {
        String s;
        if(n<1000){
            s=""+(int) n;
        }else{
            char[] c = {'k', 'm', 'b', 't'};
            double d = ((long) n / 100) / 10.0;
            // A decimal is printed only for values under 10 that are not whole. Example: 1234
            // gives 1.2 and prints 1.2k; 15400 gives 15.4, which is over 9.99, so it prints 15k;
            // 2000 gives 2.0, which is round, so it prints 2k.
            boolean isRound = (d * 10) % 10 == 0;
            s = (d < 1000 ? ((d > 99.9 || isRound || (!isRound && d > 9.99) ? (int) d * 10 / 10 : d + "") + "" + c[iteration]) : coolFormat(d, iteration + 1));
        }
        return s;
    } 
	
	@Override
	public void onTextLinkClick(View textView,String clickedString) {	
		// A link containing # opens the tag screen with every # removed; otherwise a link
		// containing @ opens the profile screen with @ removed, and any other link does nothing.
		if(clickedString.contains("#")){
			Intent it = new Intent(getApplicationContext(),HashTagImagesAvtivity.class);
			it.putExtra("tagName", clickedString.replace("#", ""));
			startActivity(it);
		}else if(clickedString.contains("@")){
			Intent it = new Intent(getApplicationContext(),DetailedInformationAcitivity.class);
			it.putExtra("username", clickedString.replace("@", ""));
			startActivity(it);
		}			
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home)
			onBackPressed();	
		return super.onOptionsItemSelected(item);
	}
}
