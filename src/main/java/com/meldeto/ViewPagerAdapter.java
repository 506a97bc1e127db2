/*
 * Supplies the tabs of a ViewPager: position 0 builds a new TabMyImages fragment and position 1 a
 * new TabMyVideos fragment each time getItem is called. The titles and the tab count both come
 * from the constructor, so the caller keeps the count and the titles array in step.
 */
package com.meldeto;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalnevan.TabMyImages;
import com.zalnevan.TabMyVideos;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int NumbOfTabs;


    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = mNumbOfTabs;

    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment=null;
        if (position == 0) {
            fragment = new TabMyImages();
        } else if (position == 1) {
            fragment = new TabMyVideos();
        }
        return fragment;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }


    @Override
    public int getCount() {
        return NumbOfTabs;
    }
}
