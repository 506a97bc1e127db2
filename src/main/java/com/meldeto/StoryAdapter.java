/*
 * Feeds a RecyclerView with a row of stories that mixes local story images and ad entries. Each
 * StoryModel's isAd flag picks the view type, onCreateViewHolder inflates the matching card, and
 * onBindViewHolder fills it. Story cards load the file at path as a fixed-size circle, and ad
 * cards show the AdModel's image and name. A tap on a story goes to InstasaveActivity.act with the
 * adapter position, a long press goes to the listener given through setOnItemLongClickListener,
 * and a tap on an ad opens its link. setUpdatedList swaps the whole list and redraws it.
 */
package com.meldeto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dalnera.data.Utils;
import com.interfaces.AdModel;
import com.video2ddl.video.download.R;

import java.io.File;
import java.util.ArrayList;

import photo.video.instasavedownloader.InstasaveActivity;

public class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<StoryModel> listStories;
    Context context;
    /**
     * Pixel size of the 60dp square that story images are resized to in onBindViewHolder; ad icons
     * get no such resize.
     */
    int width;

    /**
     * Receives long presses on story images; it stays null until setOnItemLongClickListener is
     * called.
     */
    MySavedImagesAdapter.onItemLongClickListener mLongClickListener;
    private static final int TYPE_ITEM = 0;
    static final int TYPE_AD = 1;


    public StoryAdapter(Context c,ArrayList<StoryModel> stories) {
        this.listStories = stories;
        this.context = c;
        width = (int) Utils.convertDpToPixel(60f, context);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        // The view type comes from getItemViewType, so an ad position gets the ad card layout and
        // every other position gets the story card.
        if (viewType == TYPE_AD) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_item_card_ad, viewGroup, false);
            holder=new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.story_item_card, viewGroup, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Dispatches on the holder class created for this position's view type; the ad branch
        // reads getAdModel, so ad entries need setAdModel called before they are bound.
        if(viewHolder instanceof ViewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            Glide.with(context).load(new File(listStories.get(position).path)).override(width, width).transform(new CircleTransform(context)).into(holder.ivStory);
        }else if(viewHolder instanceof AdViewHolder)
        {
            AdViewHolder adHolder=(AdViewHolder)viewHolder;
            AdModel model=listStories.get(position).getAdModel();
            Glide.with(context).load(model.imageUrl).transform(new CircleTransform(context)).into(adHolder.ivIcon);
            // Concatenating with an empty string turns a null name into the text null rather than
            // failing.
            adHolder.tvAppName.setText(""+model.name);
        }
    }

    @Override
    public int getItemCount() {
        return listStories.size();
    }

    public void setUpdatedList(ArrayList<StoryModel> listStories) {
        this.listStories = listStories;
        notifyDataSetChanged();
    }
    @Override
    public int getItemViewType(int position) {
        return isPositionAD(position) ? TYPE_AD : TYPE_ITEM;
    }


    private StoryModel getItem(int pos) {
        return listStories.get(pos);
    }


    /**
     * A position counts as an ad exactly when its StoryModel has isAd set.
     */
    private boolean isPositionAD(int position) {
        StoryModel model=getItem(position);
        return model.isAd;
    }

    public void setOnItemLongClickListener(MySavedImagesAdapter.onItemLongClickListener mListener) {
        this.mLongClickListener = mListener;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivStory;

        public ViewHolder(View view) {
            super(view);
            ivStory = (ImageView) view.findViewById(R.id.ivStoryImage);
            ivStory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time, so the position passed on reflects
                    // the list as it is now, not when the holder was bound.
                    InstasaveActivity.act.startStoryActivity(getAdapterPosition());
                }
            });
            ivStory.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mLongClickListener.onItemLongClick(getAdapterPosition());
                    return true;
                }
            });

        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivIcon;
        private TextView tvAppName;

        public AdViewHolder(View view) {
            super(view);
            tvAppName=(TextView) view.findViewById(R.id.tvAppName);
            ivIcon=(ImageView) view.findViewById(R.id.ivStoryImage);
            ivIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdModel model=listStories.get(getAdapterPosition()).getAdModel();
                    Intent it=new Intent(Intent.ACTION_VIEW, Uri.parse(model.link));
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the adapter's stored
                    // context even when that context is not an Activity.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The analytics event sits in its own try block, so a tracking failure does
                    // not stop the link from opening; the event carries the app name, with the
                    // position as its value.
                    try {
                        EasyTracker easyTracker = EasyTracker.getInstance(context);
                        easyTracker.send(MapBuilder
                                .createEvent("story_ad","ad_click","app name "+model.name,
                                        (long) getAdapterPosition())
                                .build());
                    }catch (Exception e){}
                    context.startActivity(it);
                }
            });

        }
    }
}
