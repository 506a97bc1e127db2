/*
 * Shows a single video post: the thumbnail, a player, the poster's name and avatar, shortened like
 * and comment counts, and a caption whose links can be tapped. onCreate reads everything from the
 * launching intent's "bundle" extra, sizes the player to the screen, and wires the player
 * callbacks. The flags isPrepared, isFirstPlay, isVideoLoaded and isPlay are shared between those
 * callbacks and the tap handler onClickPlayVideo. Together they decide whether a tap starts or
 * pauses the video and which of the thumbnail, play button and spinner are shown. Taps on the name
 * or on caption links open other screens, and the download button saves the video file.
 */
package photo.video.instasavedownloader;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldeto.CircleTransform;
import com.meldeto.ImageModel;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.dalnera.data.DownloadFile;
import com.dalnera.data.FetchDataAsync;
import com.zoom.imageview.CircularImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class VideoViewActivity extends AppCompatActivity implements
        TextLinkClickListener {

    TextView tvUserName, tvLikesCount, tvCommentsCount;
    String thumbPath;
    public String videoPath;
    public String userId, caption, date;
    public String likesCount, commentsCount;
    public String userName;
    /**
     * Toggled on every accepted tap; false means the next tap starts playback, true means it
     * pauses.
     */
    boolean isPlay = false;
    int pos = 0;
    ImageView ivImage;
    CircularImageView ivDp;
    File fileOut;
    ImageButton btnPlayVideo;
    int duration = 0;
    Handler handler = new Handler();
    /**
     * Starts true, so taps are accepted before preparation finishes; only the error listener sets
     * it to false.
     */
    boolean isPrepared = true;
    boolean isFirstPlay = true;
    CircularProgressBar pbLoading;
    LinkEnabledTextView mTextView;
    public String imgId;
    /**
     * Set once the player reports it is prepared; while false, a tap shows the loading spinner.
     */
    boolean isVideoLoaded;
    ImageView ivScreen;
    VideoView videoview;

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
        // Keeps the display awake while this screen is open; the flag is cleared again in
        // onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must carry a "bundle" extra; the count strings must parse as
        // numbers and width must be non-zero for the sizing below.
        Bundle b = getIntent().getBundleExtra("bundle");
        videoPath = b.getString("videourl");
        thumbPath = b.getString("thumbPath");
        userId = b.getString("userId");
        caption = b.getString("caption");
        date = b.getString("date");
        int height = b.getInt("height");
        int width = b.getInt("width");
        // Counts are shortened for display, for example "1234" becomes "1.2k".
        likesCount = coolFormat(
                Double.parseDouble(b.getString("likesCount")), 0);
        commentsCount = coolFormat(
                Double.parseDouble(b.getString("commentsCount")), 0);
        userName = b.getString("userName");
        imgId = b.getString("imgId");
        setContentView(R.layout.lay_video_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvLikesCount = (TextView) findViewById(R.id.tvLikes);
        tvCommentsCount = (TextView) findViewById(R.id.tvComments);
        ivImage = (ImageView) findViewById(R.id.ivImage);
        ivDp = (CircularImageView) findViewById(R.id.ivDp);
        tvUserName.setText(userName);
        tvUserName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent it = new Intent(getApplicationContext(),
                        DetailedInformationAcitivity.class);
                it.putExtra("username", userName);
                startActivity(it);

            }
        });
        tvLikesCount.setText(likesCount + " likes");
        tvCommentsCount.setText(commentsCount + " comments");
        videoview = (VideoView) findViewById(R.id.vvScreen);
        pbLoading = (CircularProgressBar) findViewById(R.id.pbLoading);
        ivScreen = (ImageView) findViewById(R.id.ivScreen);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay()
                .getMetrics(outMetrics);
        // The frame fills the screen width less 12 px and keeps the video's aspect ratio using
        // integer arithmetic. For example, a 1080 px screen and a 640x360 video give 1068 wide and
        // 1068*360/640 = 600 high.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                outMetrics.widthPixels - 12, (outMetrics.widthPixels - 12)
                * height / width);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = 10;
        findViewById(R.id.flVideView).setLayoutParams(params);
        videoview.setVideoPath(videoPath);
        // Returning true marks the error as handled; it also blocks later taps through isPrepared
        // and hides the spinner.
        videoview.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isPrepared = false;
                Snackbar.make(ivImage, "Video Not Supported to player",
                        Snackbar.LENGTH_SHORT).show();
                pbLoading.setVisibility(View.GONE);
                return true;
            }
        });
        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                // The duration is stored, and the spinner that a tap may have shown is hidden once
                // the player is ready.
                duration = mp.getDuration();
                pbLoading.setVisibility(View.GONE);
                isVideoLoaded = true;
            }
        });
        // When playback ends, the thumbnail and play button come back and the player rewinds.
        // isPlay is reset so that the next tap starts playback again.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoview.setVisibility(View.GONE);
                ivScreen.setVisibility(View.VISIBLE);
                btnPlayVideo.setVisibility(View.VISIBLE);
                videoview.seekTo(0);
                isPlay = false;
                isVideoLoaded = false;
            }
        });
        Glide.with(this).load(thumbPath).into(ivScreen);
        // Looked up after the completion listener is registered; this works because that listener
        // only runs during playback.
        btnPlayVideo = (ImageButton) findViewById(R.id.btnPlayVideo);
        // The whole video frame acts as the play/pause target, not only the button.
        findViewById(R.id.flVideView).setOnClickListener(onClickPlayVideo);
        findViewById(R.id.btn_download).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Downloads a one-item list whose file name is the last path segment of
                        // the video URL.
                        ArrayList<ImageModel> list = new ArrayList<ImageModel>();
                        list.add(new ImageModel(videoPath, "", new File(
                                videoPath).getName(), 1));
                        DownloadFile df = new DownloadFile(
                                VideoViewActivity.this,
                                new DownloadFile.FileDownloadListener() {

                                    @Override
                                    public void onFileDownloadComplete() {
                                        Snackbar
                                                .make(videoview,
                                                        "Video is saved at InstaSave Folder inside Movies Folder in memory",
                                                        Snackbar.LENGTH_LONG)
                                                .show();
                                    }

                                    @Override
                                    public void onConnectionError() {
                                        Snackbar.make(videoview,
                                                "Connection Error",
                                                Snackbar.LENGTH_SHORT).show();
                                    }
                                });
                        df.doDownloadFile(list);

                    }
                });
        HashMap<String, String> userInfo = new HashMap<String, String>();
        FetchDataAsync data = new FetchDataAsync(getApplicationContext(),
                userInfo, null);
        // The avatar is filled in only on success; on start or error nothing changes, so the
        // circle stays empty.
        data.fetchUserInfoById(userId, new FetchDataAsync.UserInfoReceiver() {

            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingError(Exception ex) {
            }

            @Override
            public void onLoadingCompleted(HashMap<String, String> userInfo) {

                Glide.with(getApplicationContext())
                        .load(userInfo.get("profile_picture"))
                        .transform(new CircleTransform(getApplicationContext()))
                        .into(ivDp);
            }
        }, true);
        // The caption view is built in code and added to the scroll layout. Its links are gathered
        // from the caption, and this activity receives the clicks.
        mTextView = new LinkEnabledTextView(this, null);
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.gatherLinksForText(caption);
        mTextView.setTextColor(getResources()
                .getColor(R.color.text_black));
        mTextView.setLinkTextColor(getResources().getColor(R.color.linkColor));
        LinearLayout llScroll = (LinearLayout) findViewById(R.id.llScroll);
        llScroll.addView(mTextView);
        mTextView.setOnTextLinkClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Pauses playback before the normal back handling finishes the screen.
        if (videoview != null && videoview.isPlaying()) {
            videoview.pause();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Undoes the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Handles taps on the video frame. The first accepted tap swaps the thumbnail for the player.
     * Later taps alternate between starting (hiding the thumbnail and play button) and pausing
     * (showing them again).
     */
    View.OnClickListener onClickPlayVideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set only after a player error; the tap is refused and no state changes.
            if (!isPrepared) {
                Snackbar.make(ivImage, "Video not prepared",
                        Snackbar.LENGTH_SHORT).show();
                return;
            }
            if (isFirstPlay) {
                ivScreen.setVisibility(View.GONE);
                videoview.setVisibility(View.VISIBLE);
                isFirstPlay = false;
            }
            // If the player has not reported ready yet, the spinner is shown until onPrepared
            // hides it.
            if (!isVideoLoaded) {
                pbLoading.setVisibility(View.VISIBLE);
            } else {
                pbLoading.setVisibility(View.GONE);
            }
            if (!isPlay) {
                videoview.start();
                videoview.setVisibility(View.VISIBLE);
                ivScreen.setVisibility(View.GONE);
                btnPlayVideo.setVisibility(View.GONE);

            } else {
                videoview.pause();
                ivScreen.setVisibility(View.VISIBLE);
                btnPlayVideo.setVisibility(View.VISIBLE);

            }
            isPlay = !isPlay;
        }
    };

    // Shortens a count to a form like "1.2k" or "15m"
    private String coolFormat(double n, int iteration) {
        // Values under 1000 are printed as whole numbers. Larger values drop to one decimal place
        // in thousands, and if the result is still 1000 or more the method recurses with the next
        // suffix. For example, 1234 gives 1.2, which is not round and not above 9.99, so the
        // result is "1.2k". For 15,000,000, the first pass gives 15000.0, which recurses; the next
        // pass gives 15.0, which is round, so the result is "15m".
        String s;
        if (n < 1000) {
            s = "" + (int) n;
        } else {
            char c[] = { 'k', 'm', 'b', 't' };
            // Truncates to one decimal: 15678 becomes 156 hundreds, then 15.6.
            double d = ((long) n / 100) / 10.0;
            boolean isRound = (d * 10) % 10 == 0;
            // Values above 9.99, and values with a zero decimal, are shown as integers; for
            // example, 15.6k is shown as "15k".
            s = (d < 1000 ? ("" + ((d > 99.9 || isRound || (!isRound && d > 9.99)) ? (int) d * 10 / 10
                    : d + "")
                    + c[iteration]) : coolFormat(d, iteration + 1));
        }
        return s;
    }

    @Override
    public void onTextLinkClick(View textView, String clickedString) {
        Intent it = null;
        // "#" is checked first, so a string holding both symbols opens the hashtag screen. Every
        // occurrence of the symbol is removed before the value is passed on.
        if (clickedString.contains("#")) {
            it = new Intent(getApplicationContext(), HashTagImagesAvtivity.class);
            it.putExtra("tagName", clickedString.replace("#", ""));
            startActivity(it);
        } else if (clickedString.contains("@")) {
            it = new Intent(getApplicationContext(),
                    DetailedInformationAcitivity.class);
            it.putExtra("username", clickedString.replace("@", ""));
            startActivity(it);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, which also pauses the video; the item is still passed to
        // the superclass afterwards.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
