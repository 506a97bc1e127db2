/*
 * Namespace for the long-press callback, which passes the pressed item's position.
 */
package com.meldeto;

/**
 * Holds the long-press callback that StoryAdapter reports to.
 */
public class MySavedImagesAdapter {

    public interface onItemLongClickListener {
        void onItemLongClick(int position);
    }
}
