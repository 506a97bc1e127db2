/*
 * List adapter for user search results: each row shows a UserModel's user name, full name and
 * round picture. Rows are recycled through a ViewHolder kept in the view's tag, and pictures load
 * through Glide with CircleTransform.
 */
package com.meldeto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnera.data.Utils;
import com.video2ddl.video.download.R;

import java.util.ArrayList;

public class MyUserSearchAdapter extends BaseAdapter {

    /**
     * The caller's list itself is kept, so changes to it show after notifyDataSetChanged.
     */
    ArrayList<UserModel> listUsers;
    Context c;

    public MyUserSearchAdapter(Context c, ArrayList<UserModel> listUsers) {
        this.c = c;
        this.listUsers = listUsers;
    }

    @Override
    public int getCount() {
        return listUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return listUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // The typeface is set only when a row is inflated, since recycled rows keep it.
        if (view == null) {
            holder = new ViewHolder();
            // With a null parent, the layout's root size attributes are dropped and the list
            // applies its own.
            view = LayoutInflater.from(c).inflate(R.layout.raw_search_users, null);

            holder.ivUserDp = (ImageView) view.findViewById(R.id.ivUserDp);
            holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            holder.tvFullName = (TextView) view.findViewById(R.id.tvFullName);

            holder.tvUserName.setTypeface(Utils.tf);
            holder.tvFullName.setTypeface(Utils.tf);

            view.setTag(holder);

        } else {
            // A recycled row already holds its views, so the lookups are not repeated.
            holder = (ViewHolder) view.getTag();
        }

        UserModel model = (UserModel) getItem(i);
        holder.tvUserName.setText(model.userName);
        holder.tvFullName.setText(model.fullName);
        // The placeholder shows until the picture arrives, and stays when there is none.
        Glide.with(c).load(model.thumbPath).transform(new CircleTransform(c))
                .placeholder(R.drawable.user_blank).into(holder.ivUserDp);

        return view;
    }

    private class ViewHolder {
        ImageView ivUserDp;
        TextView tvUserName;
        TextView tvFullName;
    }
}
