/*
 * Shows media items in a three-column grid of square thumbnails, each with a checkbox and, for
 * videos, a video icon. A tap on the checkbox flips that item's isChecked flag in the shared list,
 * and getSelected and setAllDeselect read and clear those flags. A long press opens a full viewer
 * activity, choosing the image or video screen by the item's type and passing its details in a
 * Bundle. Each listener is created once per inflated view and finds its item through the position
 * stored in the checkbox tag at every bind. The list passed in is kept by reference, so changes
 * made here are seen by its owner.
 */
package com.meldeto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.video2ddl.video.download.R;

import java.util.ArrayList;

import photo.video.instasavedownloader.ImageViewerActivity;
import photo.video.instasavedownloader.VideoViewActivity;

public class MyInstaAdapters extends BaseAdapter {

    Context mContext;
    LayoutInflater inflator;
    ArrayList<ImageModel> listImages;
    LinearLayout.LayoutParams params;

    public MyInstaAdapters(Context c, ArrayList<ImageModel> listFiles) {
        mContext = c;
        listImages = listFiles;
        inflator = LayoutInflater.from(mContext);
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        // For example, a 1080 px wide screen gives 1080 / 3 - 5 = 355 px square cells.
        w = w / 3 - 5;
        params = new LinearLayout.LayoutParams(w, w);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public int getCount() {
        return listImages.size();
    }

    @Override
    public Object getItem(int position) {
        return listImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflator.inflate(R.layout.raw_item_media, null);

            FrameLayout flParent = (FrameLayout) convertView.findViewById(R.id.flParent);
            flParent.setLayoutParams(params);

            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.ivVideoIcon = (ImageView) convertView.findViewById(R.id.iconVideo);
            holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
            // The click handler reads the position from the tag rather than capturing it, so a
            // recycled view always acts on the item it currently shows.
            holder.cb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    // Only the model flag changes here; the CheckBox has already flipped its own
                    // checked state on the click.
                    listImages.get(pos).isChecked = !listImages.get(pos).isChecked;

                }
            });
            // A long press on the checkbox opens the item in a full viewer instead of selecting
            // it.
            holder.cb.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    int index = (Integer) v.getTag();

                    ImageModel model1 = (ImageModel) getItem(index);
                    // Type 0 opens the image viewer; every other type goes to the video player.
                    if (model1.type == 0) {
                        ArrayList<ImageModel> list = new ArrayList<ImageModel>();
                        ImageModel model;
                        for (int i = 0; i < getCount(); i++) {
                            model = (ImageModel) getItem(i);
                            if (model.type == 0) {
                                list.add(model);
                            } else {
                                if (i <= index) {
                                    index--;
                                }
                            }
                        }

                        Intent it = new Intent(mContext, ImageViewerActivity.class);
                        // The flag lets startActivity work even when mContext is not an Activity.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();

                        // The image screen gets the path as "filePath", while the video screen
                        // below gets it as "videourl" plus the thumbnail path and size.
                        b.putString("filePath", model1.filePath);
                        b.putString("commentsCount", model1.commentsCount);
                        b.putString("likesCount", model1.likesCount);
                        b.putString("userName", model1.userName);
                        b.putString("userId", model1.userId);
                        b.putString("date", model1.date);
                        b.putString("caption", model1.caption);
                        b.putString("imgId", model1.imgId);

                        // Both screens read their values from one Bundle stored under the "bundle"
                        // key.
                        it.putExtra("bundle", b);
                        mContext.startActivity(it);
                    } else {

                        Intent itVideo = new Intent(mContext, VideoViewActivity.class);
                        itVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle b = new Bundle();
                        b.putString("videourl", model1.filePath);
                        b.putString("thumbPath", model1.thumbPath);
                        b.putString("commentsCount", model1.commentsCount);
                        b.putString("likesCount", model1.likesCount);
                        b.putString("userName", model1.userName);
                        b.putString("userId", model1.userId);
                        b.putString("date", model1.date);
                        b.putString("caption", model1.caption);
                        b.putString("imgId", model1.imgId);
                        b.putInt("width", model1.width);
                        b.putInt("height", model1.height);
                        itVideo.putExtra("bundle", b);
                        mContext.startActivity(itVideo);

                    }
                    // Consumed, so the press does not also tick the item.
                    return true;
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageModel model = listImages.get(position);

        // Only type 1 shows the video icon; GONE is set in the other case so a recycled view does
        // not keep an icon from a video item.
        if (model.type == 1) {
            holder.ivVideoIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivVideoIcon.setVisibility(View.GONE);
        }

        // The grid always loads thumbPath, even for images.
        Glide.with(mContext).load(model.thumbPath).into(holder.ivImage);

        // The tag must be refreshed on every bind so the listeners see this row's current
        // position.
        holder.cb.setTag(position);
        // setChecked does not call the click listener, so restoring the state from the model does
        // not toggle isChecked again.
        holder.cb.setChecked(model.isChecked);

        return convertView;
    }

    /**
     * Returns the checked items in list order, or an empty list when none are checked.
     */
    public ArrayList<ImageModel> getSelected() {

        ArrayList<ImageModel> list = new ArrayList<>();
        for (ImageModel model : listImages) {
            if (model.isChecked) {
                list.add(model);
            }
        }

        return list;
    }

    public void setAllDeselect() {
        for (ImageModel model : listImages) {
            model.isChecked = false;
        }
        // Redraws the visible rows so their checkboxes drop the old state.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView ivImage, ivVideoIcon;
        CheckBox cb;

    }
}
