/*
 * Shows a list of image file paths as square, centre-cropped thumbnails in an adapter view. The
 * constructor fixes one thumbnail size from the screen width in Utils, and getView loads each
 * path's file into a recycled ImageView through Glide at that size. The list passed in is kept by
 * reference, not copied.
 */
package com.meldeto;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnera.data.Utils;
import com.video2ddl.video.download.R;

import java.io.File;
import java.util.List;

public class ImagesAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context c;
    FrameLayout.LayoutParams params;
    int w = Utils.w;
    int h = Utils.h;
    List<String> items;
    int totalItemsCount;

    public ImagesAdapter(Context context, List<String> items) {

        c = context;
        this.items = items;
        this.totalItemsCount = this.items.size();
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A width below 1 means Utils.w was never set, so 720 is used instead.
        w = w < 1 ? 720 : w;
        h = h < 1 ? 1280 : h;
        // Three tiles per row with a 5 px margin each, e.g. a width of 1080 gives 1080 / 3 - 5 =
        // 355 px squares.
        params = new FrameLayout.LayoutParams(w / 3 - 5, w / 3 - 5);
        params.gravity = Gravity.CENTER;

    }

    @Override
    public int getCount() {
        // The count is re-read on each call, so items added to or removed from the shared list
        // show after a refresh.
        totalItemsCount = items.size();
        return totalItemsCount;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Only a fresh view is inflated and sized; a recycled view already has its holder in the
        // tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.raw_item_images, null);

            holder.imageView = (ImageView) convertView.findViewById(R.id.ivAlbumThumb);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.imageView.setLayoutParams(params);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String model = (String) getItem(position);

        // Decodes the file at the tile size rather than full resolution, and shows the error
        // drawable when the file cannot be loaded.
        Glide.with(c)
                .load(new File(model))
                .override(params.width, params.width)
                .dontAnimate()
                .error(R.drawable.error_image)
                .into(holder.imageView);

        return convertView;
    }

    private class ViewHolder {
        ImageView imageView;
    }

}
