/*
 * Shows a user's media feed in a grid and pages more in as the user scrolls. The user comes from
 * the userInfo argument. fetchFeeds creates one FetchDataAsync task, and its first result builds
 * the adapter over listItems and hooks up scrolling. onScroll then reuses that task for each
 * further page, guarded by flag_loading, pageFailed and isRefreshing, which the page callbacks
 * clear or set. Taps open an image or video viewer and long presses mark items. refreshGrid and
 * downloadSelected are public entry points, and the static fragHome holds the latest instance.
 */
package com.zalnevan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.Toast;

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

public class FragmentHome extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    GridView gvFiles;
    SmoothProgressBar spb;
    CircularProgressBar pwProcess;
    View v;
    private TextView tvLoading;
    /**
     * Static, so it outlives this fragment; fetchFeeds clears it, and onScroll starts no page
     * while it is set.
     */
    public static boolean hasNoMoreFeeds;
    HashMap<String, String> userInfo;
    ArrayList<ImageModel> listItems = new ArrayList<>();
    MyInstaAdapters adapter;
    /**
     * flag_loading means a page request is in flight or has failed. isRefreshing means a page
     * request is running, and refreshGrid checks it. pageFailed means the last page failed and is
     * waiting for a new touch scroll.
     */
    boolean flag_loading, isRefreshing, pageFailed;
    public static FragmentHome fragHome;
    FetchDataAsync fetchTask;
    Snackbar snackBar;
    /**
     * Set by the first failed first-page load and never cleared in this class, so the Try Again
     * offer appears once; later failures show the private-account message.
     */
    boolean isAlreadyTried;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Published in the static fragHome on creation; a newer instance replaces any earlier one.
        fragHome = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the action bar reads Feed again after returning from another
        // screen.
        MainActivity.act.setActionbarTitle("Feed");
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept in v, so a later onCreateView returns the same tree
        // without fetching again. The first fetch runs only when arguments are present, and any
        // failure while reading them is swallowed.
        if (v == null) {
            v = inflater.inflate(R.layout.frag_home, container, false);
            spb = (SmoothProgressBar) v.findViewById(R.id.google_now);
            tvLoading = (TextView) v.findViewById(R.id.tvLoading);
            tvLoading.setTypeface(Utils.tf);

            pwProcess = (CircularProgressBar) v.findViewById(R.id.pbLoading);
            gvFiles = (GridView) v.findViewById(R.id.gridView1);
            gvFiles.setOnItemLongClickListener(this);
            gvFiles.setOnItemClickListener(this);
            if (getArguments() != null) {
                try {
                    userInfo = (HashMap<String, String>) getArguments().getSerializable("userInfo");
                    fetchFeeds();
                } catch (Exception e) {
                }
            }
        }
        return v;
    }

    private void fetchFeeds() {
        // Starts a fresh first page: paging is allowed again, and a new task and callback replace
        // the old ones.
        hasNoMoreFeeds = false;
        spb.setVisibility(View.VISIBLE);
        fetchTask = new FetchDataAsync(getActivity().getApplicationContext(), userInfo, new FetchDataAsync.DataReceivedListener() {
            @Override
            public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                try {
                    // The adapter and scroll listener are set only once the first page arrives, so
                    // onScroll cannot start paging before the first page is in place.
                    listItems = listFiles;
                    tvLoading.setVisibility(View.GONE);
                    spb.setVisibility(View.GONE);
                    adapter = new MyInstaAdapters(getActivity().getApplicationContext(), listItems);
                    gvFiles.setAdapter(adapter);
                    gvFiles.setOnScrollListener(FragmentHome.this);
                    flag_loading = false;
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The usage hint shows on the first successful load only; the flag is written
                    // with commit, which saves before returning.
                    boolean isFirstTime = prefs.getBoolean("isFirstTime", true);
                    if (isFirstTime) {
                        snackBar = Snackbar.make(v, "Single Tap to Select or Long Press to View item", Snackbar.LENGTH_INDEFINITE);
                        snackBar.setAction("Dismiss", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });

                        snackBar.setActionTextColor(Color.YELLOW);
                        snackBar.show();
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("isFirstTime", false);
                        edit.commit();

                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void mediaLoadFailed(Exception reason) {
                try {
                    spb.setVisibility(View.GONE);
                    // The first failure offers Try Again, which reruns fetchFeeds; any later
                    // failure of the first page offers only a dismiss action.
                    if (!isAlreadyTried) {
                        isAlreadyTried = true;
                        snackBar = Snackbar.make(v, "Something went wrong, Please try again", Snackbar.LENGTH_INDEFINITE);
                        snackBar.setAction("Try Again", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                                fetchFeeds();
                            }
                        });
                        snackBar.setActionTextColor(Color.YELLOW);
                        snackBar.show();
                        tvLoading.setText("Media load failed");
                    } else {
                        snackBar = Snackbar.make(v, "Media Load Failed.Possible reasons: Account is Private", Snackbar.LENGTH_INDEFINITE);
                        snackBar.setAction("Dissmiss", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackBar.dismiss();
                            }
                        });
                        snackBar.setActionTextColor(Color.YELLOW);
                        snackBar.show();
                    }
                } catch (Exception e) {

                }
            }
        });
        fetchTask.fetchFeedFiles();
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
        // True when the last item is visible, e.g. first 10, 6 visible and 16 total gives 10 + 6 =
        // 16. An empty grid never triggers paging.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {
            if (!hasNoMoreFeeds) {
                // flag_loading stops repeated onScroll calls from starting overlapping requests.
                // Success clears it. A failed page leaves it set, so the layout passes that call
                // onScroll do not retry it over and over; the user's next scroll or fetchFeeds
                // does.
                if (!flag_loading) {
                    flag_loading = true;
                    pageFailed = false;
                    // Installs page-specific callbacks on the same task before asking for the next
                    // page.
                    fetchTask.setDataListener(new FetchDataAsync.DataReceivedListener() {
                        @Override
                        public void onMediaFetched(ArrayList<ImageModel> listFiles) {
                            try {
                                spb.setVisibility(View.GONE);
                                pwProcess.setVisibility(View.GONE);
                                flag_loading = false;
                                tvLoading.setVisibility(View.GONE);
                                isRefreshing = false;
                                // Only the adapter is refreshed, since it was built on listItems,
                                // the same list passed to fetchFeedFiles below.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void mediaLoadFailed(Exception reason) {
                            try {
                                spb.setVisibility(View.GONE);
                                pwProcess.setVisibility(View.GONE);
                                Toast.makeText(getActivity().getApplicationContext(), "Media Load failed", Toast.LENGTH_LONG).show();
                                tvLoading.setText("Media load failed");
                                isRefreshing = false;
                                // flag_loading stays true here, so paging waits until
                                // onScrollStateChanged sees a touch scroll.
                                pageFailed = true;
                            } catch (Exception e) {
                            }
                        }
                    });
                    // Asks for the next page with the list the grid already shows; isRefreshing
                    // then stays true until one of the callbacks above clears it.
                    fetchTask.fetchFeedFiles(listItems);
                    isRefreshing = true;
                    pwProcess.setVisibility(View.VISIBLE);
                    spb.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press first dismisses any open hint or error snackbar.
        if (snackBar != null && snackBar.isShown())
            snackBar.dismiss();
        // Marks the item checked and shows the mark. Returning true consumes the event, so no tap
        // follows.
        listItems.get(position).isChecked = true;
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = position;
        ImageModel model = listItems.get(position);
        // Type 0 opens the image viewer over images only; any other type opens the video screen
        // with that single item's path, thumbnail and bundle.
        if (model.type == 0) {
            // index among images only: skip non-image items up to the clicked position
            ArrayList<ImageModel> list = new ArrayList<>();
            for (int i = 0; i < listItems.size(); i++) {
                ImageModel model1 = listItems.get(i);
                if (model1.type == 0)
                    list.add(model1);
                else if (i <= position)
                    index--;
            }
            // Example: for types 0,1,0,0 and a tap at position 2, the type 1 item at i = 1 drops
            // index to 1, list holds three images, and list.get(1) is the tapped one.
            Intent it = new Intent(getActivity(), ImageViewerActivity.class);
            it.putExtra("index", index);
            it.putExtra("bundle", list.get(index).toBundle());
            startActivity(it);
        } else {
            Intent itVideo = new Intent(getActivity(), VideoViewActivity.class);
            itVideo.putExtra("videourl", model.filePath);
            itVideo.putExtra("thumbPath", model.thumbPath);
            itVideo.putExtra("bundle", model.toBundle());

            startActivity(itVideo);
        }

    }

    public void refreshGrid() {
        // A running page load blocks the refresh. Otherwise the grid fades out, the shared list is
        // emptied and redrawn at once, and fetchFeeds builds a new adapter when the first page
        // returns.
        if (isRefreshing)
            Toast.makeText(getActivity(), "Feed is loading below.. try again after finish", Toast.LENGTH_LONG).show();
        else {
            gvFiles.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            listItems.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            tvLoading.setVisibility(View.VISIBLE);
            fetchFeeds();
        }
    }

    public void downloadSelected() {
        // adapter is null until the first page has loaded, so before then only a hint is shown;
        // afterwards the selection is handed to MainActivity and then cleared.
        if (adapter != null) {
            MainActivity.downloadSelected(adapter.getSelected());
            adapter.setAllDeselect();
        } else {
            Snackbar.make(gvFiles, "Select some items first", Snackbar.LENGTH_SHORT).show();
        }
    }
}
