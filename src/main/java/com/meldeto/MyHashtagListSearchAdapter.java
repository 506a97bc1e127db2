/*
 * Shows hashtag search results as rows of the tag name and its photo count, with alternating grey
 * backgrounds. Each row's view is inflated once and then reused through a ViewHolder kept in its
 * tag, and the shared typeface from Utils is applied only at inflation.
 */
package com.meldeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnera.data.Utils;
import com.video2ddl.video.download.R;

import java.util.ArrayList;

public class MyHashtagListSearchAdapter extends BaseAdapter {

    ArrayList<HashTagModel> listHashTags;
    Context c;

    public MyHashtagListSearchAdapter(Context c, ArrayList<HashTagModel> listHashTags) {
        this.c = c;
        this.listHashTags = listHashTags;
    }

    @Override
    public int getCount() {
        return listHashTags.size();
    }

    @Override
    public Object getItem(int position) {
        return listHashTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(c).inflate(R.layout.raw_search_hashtags, null);

            holder.tvHashName = (TextView) view.findViewById(R.id.tvHashName);
            holder.tvImgCount = (TextView) view.findViewById(R.id.tvImgCount);

            // Set only on new views, since a recycled view keeps the typeface it was given.
            holder.tvImgCount.setTypeface(Utils.tf);
            holder.tvHashName.setTypeface(Utils.tf);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Set on every bind because a recycled row keeps the colour of its previous position; even
        // rows get the darker shade.
        view.setBackgroundColor(i % 2 == 0 ? 0xffebebeb : 0xfff0f0f0);

        HashTagModel model = (HashTagModel) getItem(i);
        // For example, tag "sunset" with count 42 shows "#sunset" and "42 photos".
        holder.tvHashName.setText("#" + model.tagName);
        holder.tvImgCount.setText(model.imgCount + " photos");

        return view;
    }

    private class ViewHolder {
        TextView tvHashName;
        TextView tvImgCount;
    }
}
