/*
 * Shows a paged grid of a user's liked media, taken from the "userInfo" map in the fragment
 * arguments, and opens a tapped item in an image or video viewer. onCreateView builds the view
 * once and starts the first-page fetch. That fetch's success installs the adapter and only then
 * the scroll listener, so paging cannot start before a first page exists. Each later page reuses
 * the same FetchDataAsync with a swapped listener, guarded by flag_loading, pageFailed and
 * isRefreshing. refreshGrid clears the grid and runs the first-page fetch again, and
 * downloadSelected hands the marked items to MainActivity.
 */
package com.zalnevan;

import android.content.Intent;
import android.graphics.Color;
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
import android.widget.TextView;

import com.meldeto.ImageModel;
import com.meldeto.MyInstaAdapters;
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

public class FragmentLiked extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    GridView gvFiles;
    /**
     * Backs the grid. The first page replaces it with the fetched list. Later pages pass it to
     * fetchLikedFiles and the grid is then redrawn from it, and refreshGrid empties it in place.
     */
    ArrayList<ImageModel> listItems = new ArrayList<>();
    /**
     * Circular indicator shown only while a later page is loading; spb is shown for every fetch.
     */
    CircularProgressBar pwProcess;
    View rootView;
    /**
     * Read from the "userInfo" argument and passed to each new FetchDataAsync.
     */
    HashMap<String, String> userInfo;
    /**
     * flag_loading is set while a page request is out and blocks another one. pageFailed records
     * that the last page failed, so the next touch scroll can clear flag_loading.
     */
    boolean flag_loading, pageFailed;
    MyInstaAdapters adapter;
    /**
     * Set in onCreate to the most recently created instance.
     */
    public static FragmentLiked fragLike;
    /**
     * Cleared by each first-page fetch. While it is true, reaching the end of the grid starts no
     * further fetch.
     */
    public static boolean hasNoMoreLikes;
    SmoothProgressBar spb;
    private TextView tvLoading;
    /**
     * Created anew by each first-page fetch and reused for later pages, which replace its listener
     * before each request.
     */
    FetchDataAsync fetchTask;
    /**
     * True from a page request until its success or failure handler runs, and refreshGrid will not
     * reset the grid while it is true. The first-page fetch does not set it.
     */
    boolean isRefreshing;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        fragLike = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Set on every resume, so coming back from another screen restores the title.
        MainActivity.act.setActionbarTitle("Liked");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and the first fetch started only once. When the fragment's view is
        // created again, the same view with its loaded grid is returned and nothing is refetched.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_liked, container, false);
            spb = (SmoothProgressBar) rootView.findViewById(R.id.google_now);
            pwProcess = (CircularProgressBar) rootView.findViewById(R.id.pbLoading);
            gvFiles = (GridView) rootView.findViewById(R.id.gridView1);
            gvFiles.setOnItemLongClickListener(this);
            gvFiles.setOnItemClickListener(this);
            tvLoading = (TextView) rootView.findViewById(R.id.tvLoading);
            tvLoading.setTypeface(Utils.tf);

            // Without arguments no fetch starts and the loading text stays on screen. Any
            // exception while reading the map or starting the fetch is swallowed and leaves the
            // same state.
            if (getArguments() != null)
                try {
                    userInfo = (HashMap<String, String>) getArguments().getSerializable("userInfo");
                    fetchLiked();
                } catch (Exception ex) {
                }
        }
        return rootView;
    }

    /**
     * Loads the first page: it clears hasNoMoreLikes, shows the bar, builds a new FetchDataAsync
     * whose listener installs the grid, and calls fetchLikedFiles with no list. It is called from
     * onCreateView, refreshGrid and the failure snackbar's retry.
     */
    private void fetchLiked() {
        hasNoMoreLikes = false;
        spb.setVisibility(View.VISIBLE);
        this.fetchTask = new FetchDataAsync(getActivity().getApplicationContext(), userInfo, new FetchDataAsync.DataReceivedListener() {
            private Snackbar snackBar;

            @Override
            public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                try {
                    spb.setVisibility(View.GONE);
                    // The fetched list becomes the backing list, so later page requests and clicks
                    // use the same items the new adapter is built from.
                    listItems = listFiles;
                    tvLoading.setVisibility(View.GONE);
                    adapter = new MyInstaAdapters(getActivity().getApplicationContext(), listItems);
                    gvFiles.setAdapter(adapter);
                    // Registered only here, once adapter and fetchTask exist, because onScroll
                    // uses both.
                    gvFiles.setOnScrollListener(FragmentLiked.this);
                    // Clears any lock left by an earlier failed page request, so paging works
                    // again after a refresh.
                    flag_loading = false;
                } catch (Exception ex) {
                }
            }

            @Override
            public void mediaLoadFailed(Exception reason) {

                try {
                    spb.setVisibility(View.GONE);
                    // Indefinite, so it stays until acted on. Its retry runs the whole first-page
                    // fetch again with a new task.
                    snackBar = Snackbar.make(rootView, "Something went wrong, Please try again", Snackbar
                            .LENGTH_INDEFINITE);
                    snackBar.setAction("Try Again", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            snackBar.dismiss();
                            fetchLiked();
                        }
                    });
                    snackBar.setActionTextColor(Color.YELLOW);
                    snackBar.show();
                    tvLoading.setText("request failed");
                } catch (Exception ex) {
                }
            }
        });
        fetchTask.fetchLikedFiles();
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
        // True when the last item is on screen; for example, items 12 to 17 visible out of 18
        // gives 12 + 6 == 18. totalItemCount != 0 keeps an empty grid from asking for a page.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            // onScroll fires many times per scroll, so flag_loading allows one page request at a
            // time. Success resets it. A failure leaves it set, so the layout passes that call
            // onScroll do not retry over and over; the snackbar action or the user's next scroll
            // retries.
            if (!hasNoMoreLikes && !flag_loading) {
                flag_loading = true;
                pageFailed = false;
                // Replaces the listener on the task from the first fetch, so this page's results
                // come here instead of rebuilding the adapter.
                fetchTask.setDataListener(new FetchDataAsync.DataReceivedListener() {
                    private Snackbar snackBar;

                    @Override
                    public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                        try {
                            spb.setVisibility(View.GONE);
                            pwProcess.setVisibility(View.GONE);
                            flag_loading = false;
                            tvLoading.setVisibility(View.GONE);
                            isRefreshing = false;
                            // No new list is taken here; the grid is redrawn from listItems, the
                            // list that was passed to fetchLikedFiles.
                            adapter.notifyDataSetChanged();
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void mediaLoadFailed(Exception reason) {
                        try {
                            spb.setVisibility(View.GONE);
                            pwProcess.setVisibility(View.GONE);
                            isRefreshing = false;
                            // Leaves flag_loading set; onScrollStateChanged clears both flags on
                            // the next touch scroll.
                            pageFailed = true;
                            snackBar = Snackbar.make(rootView, "Something went wrong, Please try again", Snackbar
                                    .LENGTH_LONG);
                            snackBar.setAction("Try Again", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    snackBar.dismiss();
                                    // Retries with the same list directly. flag_loading is still
                                    // set from the failed request, so onScroll cannot start a
                                    // second request meanwhile.
                                    fetchTask.fetchLikedFiles(listItems);
                                    pageFailed = false;
                                    isRefreshing = true;
                                    pwProcess.setVisibility(View.VISIBLE);
                                    spb.setVisibility(View.VISIBLE);
                                }
                            });
                            snackBar.setActionTextColor(Color.RED);
                            snackBar.show();
                            tvLoading.setText("request failed");
                        } catch (Exception ex) {
                        }
                    }
                });
                // Passes the current list, which the success handler above then redraws from.
                fetchTask.fetchLikedFiles(listItems);
                isRefreshing = true;
                pwProcess.setVisibility(View.VISIBLE);
                spb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the model rather than the cell, so the mark survives grid view recycling, and shows
        // it. Returning true consumes the event, so no tap follows.
        listItems.get(position).isChecked = true;
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageModel model = listItems.get(position);
        // Type 0 opens the image viewer; any other type is treated as a video.
        if (model.type == 0) {
            // position among image items only, skipping videos before it
            int index = position;
            // Collects the images in grid order while index drops by one for each video at or
            // before position. For example, with types [0,1,0,1,0] and a tap at 4, the videos at 1
            // and 3 give index 2. array then holds items 0, 2 and 4, so array.get(2) is the tapped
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
            // The viewer gets the position counted among images only, plus the tapped image's
            // bundle.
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

    /**
     * Resets the grid and refetches the first page. If a page load is in progress, it only shows a
     * snackbar.
     */
    public void refreshGrid() {
        if (isRefreshing) {
            Snackbar snackBar = Snackbar.make(gvFiles, "Items are loading below.. try again after finish",
                    Snackbar.LENGTH_SHORT);
            snackBar.show();
        } else {
            gvFiles.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            // Empties the backing list in place before the redraw below.
            listItems.clear();
            // There is no adapter before a first page has succeeded, so in that case only the
            // fetch below runs.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                tvLoading.setVisibility(View.VISIBLE);
                spb.setVisibility(View.VISIBLE);
            }
            fetchLiked();
        }
    }

    /**
     * Hands the adapter's selected items to MainActivity and then deselects them all. With no
     * adapter yet, it asks the user to select items first.
     */
    public void downloadSelected() {
        if (adapter != null) {
            MainActivity.downloadSelected(adapter.getSelected());
            adapter.setAllDeselect();
        } else {
            Snackbar.make(gvFiles, "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }
}
