/*
 * Shows a user's profile: the post, follows and followers counts and a round profile picture from
 * the "userInfo" argument map, above a paged grid of that user's media. onCreateView builds the
 * view once and starts fetchData. A successful fetch installs the adapter and the scroll listener,
 * and a failed one is reported as a private profile. Later pages reuse the same FetchDataAsync
 * with a swapped listener and call fetchListFiles, guarded by flag_loading and pageFailed. Taps
 * open the image or video viewer, long presses mark items for downloadSelected, and refreshGrid
 * reloads from the first page.
 */
package com.zalnevan;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.CircleTransform;
import com.meldeto.ImageModel;
import com.meldeto.MyInstaAdapters;
import com.bumptech.glide.Glide;
import com.dalnera.data.FetchDataAsync;
import com.dalnera.data.Utils;
import com.video2ddl.video.download.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

import photo.video.instasavedownloader.ImageViewerActivity;
import photo.video.instasavedownloader.MainActivity;
import photo.video.instasavedownloader.VideoViewActivity;

public class FragmentProfile extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    View rootView;
    GridView gvFiles;
    /**
     * Null unless the arguments held a "userInfo" map; in that case onResume titles the screen "My
     * Profile".
     */
    HashMap<String, String> userInfo;
    MyInstaAdapters adapter;
    CircularProgressBar pwProcess;
    /**
     * flag_loading blocks a second page request while one is out. pageFailed lets the next touch
     * scroll clear that lock after a failed page.
     */
    boolean flag_loading, pageFailed;
    /**
     * Set in onCreate to the most recently created instance.
     */
    public static FragmentProfile fragProf;
    /**
     * Cleared by each first-page fetch. While it is true, reaching the end of the grid asks for no
     * more pages.
     */
    public static boolean hasNoMoreItems;
    /**
     * Backs the grid, and is replaced by the list returned from the first page and from each later
     * page.
     */
    ArrayList<ImageModel> listItems = new ArrayList<>();
    FetchDataAsync fetchTask;
    /**
     * True only while a first-page fetch runs; page requests leave it alone. refreshGrid will not
     * reset the grid while it is true.
     */
    boolean isRefreshing;
    SmoothProgressBar spb;
    TextView tvLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        fragProf = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Without userInfo the screen is titled as the user's own profile.
        if (userInfo != null)
            MainActivity.act.setActionbarTitle("@" + userInfo.get("username"));
        else
            MainActivity.act.setActionbarTitle("My Profile");
        super.onResume();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built and fetched only once; a later onCreateView returns the same view with its loaded
        // grid and counts.
        if (rootView == null) {
            // Inflated with no parent, so no container supplies layout parameters for the layout's
            // root.
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_profile, null, false);
            spb = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            pwProcess = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            tvLoading = (TextView) rootView.findViewById(R.id.tvLoading);
            tvLoading.setTypeface(Utils.tf);

            TextView tvPostCount = (TextView) rootView.findViewById(R.id.tvPostCount);
            TextView tvFollows = (TextView) rootView.findViewById(R.id.tvFollowsCount);
            TextView tvFollowers = (TextView) rootView.findViewById(R.id.tvFollowersCount);
            ImageView ivProfile = (ImageView) rootView.findViewById(R.id.ivProfile);

            tvPostCount.setTypeface(Utils.tf);
            tvFollows.setTypeface(Utils.tf);
            tvFollowers.setTypeface(Utils.tf);

            gvFiles = (GridView) rootView.findViewById(R.id.gridView1);
            gvFiles.setOnItemLongClickListener(this);
            gvFiles.setOnItemClickListener(this);
            // Without arguments the counts, picture and fetch are all skipped. An exception along
            // the way is printed and skips the rest of this block, including the fetch.
            if (getArguments() != null)
                try {
                    userInfo = (HashMap<String, String>) getArguments().getSerializable("userInfo");
                    MainActivity.act.setActionbarTitle("@" + userInfo.get("username"));
                    // The "" + prefix turns each value into text, so a missing key shows as "null"
                    // instead of failing.
                    tvPostCount.setText("" + userInfo.get("media"));
                    tvFollows.setText("" + userInfo.get("follows"));
                    tvFollowers.setText("" + userInfo.get("followed_by"));
                    // Loads the picture cropped to a circle, showing the blank user image until it
                    // arrives.
                    Glide.with(getActivity().getApplicationContext())
                            .load(userInfo.get("profile_picture"))
                            .transform(new CircleTransform(getActivity()
                                    .getApplicationContext()))
                            .placeholder(R.drawable.user_blank)
                            .into(ivProfile);
                    fetchData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return rootView;
    }


    /**
     * Loads the first page through fetchMyUploadedData(true) on a new FetchDataAsync. It sets
     * isRefreshing and shows both indicators until one of the handlers runs.
     */
    private void fetchData() {
        hasNoMoreItems = false;
        spb.setVisibility(View.VISIBLE);
        fetchTask = new FetchDataAsync(getActivity().getApplicationContext(), userInfo, new FetchDataAsync.DataReceivedListener() {
            @Override
            public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                try {

                    // The fetched list becomes the backing list used by clicks and by the next
                    // page request.
                    listItems = listFiles;
                    tvLoading.setVisibility(View.GONE);
                    adapter = new MyInstaAdapters(getActivity().getApplicationContext(), listFiles);
                    isRefreshing = false;
                    pwProcess.setVisibility(View.GONE);
                    gvFiles.setAdapter(adapter);
                    // Paging is enabled only once a first page exists, since onScroll needs
                    // adapter and fetchTask.
                    gvFiles.setOnScrollListener(FragmentProfile.this);
                    flag_loading = false;
                    spb.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }

            @Override
            public void mediaLoadFailed(Exception reason) {

                try {
                    // Any failure of the first page is reported as a private profile, and the
                    // loading text is changed to match.
                    Snackbar.make(gvFiles, "This profile is private. Can not access data.", Snackbar
                            .LENGTH_SHORT).show();
                    tvLoading.setText("Private Profile");
                    pwProcess.setVisibility(View.GONE);
                    isRefreshing = false;
                    spb.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        });

        fetchTask.fetchMyUploadedData(true);
        isRefreshing = true;
        pwProcess.setVisibility(View.VISIBLE);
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Last item on screen and grid not empty; for example, 12 + 6 == 18 with 18 items.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (!hasNoMoreItems && !flag_loading) {
                // Success resets this flag. A failed page leaves it set, so the layout passes that
                // call onScroll do not retry over and over; the user's next scroll does.
                flag_loading = true;
                pageFailed = false;

                // Replaces the listener on the first fetch's task, so page results come here
                // instead of rebuilding the adapter.
                fetchTask.setDataListener(new FetchDataAsync.DataReceivedListener() {
                    @Override
                    public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                        try {
                            spb.setVisibility(View.GONE);
                            pwProcess.setVisibility(View.GONE);
                            flag_loading = false;
                            tvLoading.setVisibility(View.GONE);
                            // Takes the returned list as the backing list for clicks and the next
                            // request; the adapter itself is only told to redraw.
                            listItems = listFiles;
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void mediaLoadFailed(Exception reason) {
                        try {
                            spb.setVisibility(View.GONE);
                            pwProcess.setVisibility(View.GONE);
                            // No message is shown. flag_loading stays set until the next touch
                            // scroll clears it in onScrollStateChanged.
                            pageFailed = true;
                        } catch (Exception ex) {
                        }
                    }
                });
                // Pages through fetchListFiles with the current list, while the first page used
                // fetchMyUploadedData.
                fetchTask.fetchListFiles(listItems);
                pwProcess.setVisibility(View.VISIBLE);
                spb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageModel model = listItems.get(position);
        // Type 0 opens the image viewer; any other type is treated as a video.
        if (model.type == 0) {
            // position among image items only, skipping videos before it
            int index = position;
            // Collects the images in grid order while index drops by one for each video at or
            // before position. For example, with types [1,0,0,1,0] and a tap at 2, the video at 1
            // gives index 1. array then holds items 1, 2 and 4, so array.get(1) is the tapped
            // item.
            ArrayList<ImageModel> array = new ArrayList<ImageModel>();
            for (int i = 0; i < listItems.size(); i++) {
                if (listItems.get(i).type == 0)
                    array.add(listItems.get(i));
                else {
                    if (i <= position)
                        index -= 1;
                }
            }
            Intent it = new Intent(getActivity(), ImageViewerActivity.class);
            it.putExtra("index", index);
            it.putExtra("bundle", array.get(index).toBundle());
            startActivity(it);
        } else {
            Intent itVideo = new Intent(getActivity(), VideoViewActivity.class);
            // The video viewer gets the file and thumbnail paths as well as the whole model
            // bundle.
            itVideo.putExtra("videourl", model.filePath);
            itVideo.putExtra("thumbPath", model.thumbPath);
            itVideo.putExtra("bundle", model.toBundle());
            startActivity(itVideo);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The mark is kept on the model, so it survives grid view recycling, and shown. Returning
        // true consumes the event, so no tap follows.
        listItems.get(position).isChecked = true;
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Unless a first-page fetch is running, fades the grid out, empties it and fetches the first
     * page again. While one is running, it only shows a toast.
     */
    public void refreshGrid() {
        if (isRefreshing) {
            Toast.makeText(getActivity(), "More items are loading below.. try again after finish", Toast
                    .LENGTH_LONG).show();
        } else {
            gvFiles.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            listItems.clear();
            // There is no adapter before a first page has succeeded, so there is nothing to
            // redraw.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            // The loading text is shown even when no adapter exists yet.
            tvLoading.setVisibility(View.VISIBLE);
            fetchData();
        }
    }

    /**
     * Downloads the marked items and deselects them. An empty selection gets a snackbar, and with
     * no adapter nothing happens.
     */
    public void downloadSelected() {
        if (adapter != null) {
            ArrayList<ImageModel> models = adapter.getSelected();
            if (models.size() > 0) {
                MainActivity.downloadSelected(models);
                adapter.setAllDeselect();
            } else {
                Snackbar.make(gvFiles, "Select some items first.", Snackbar.LENGTH_SHORT).show();
            }
        }
    }
}
