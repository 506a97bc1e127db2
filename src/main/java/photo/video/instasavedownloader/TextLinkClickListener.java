/*
 * Callback for a click on a link inside text, given the view and the clicked string.
 */
package photo.video.instasavedownloader;

import android.view.View;

public interface TextLinkClickListener {
    public void onTextLinkClick(View textView,String clickedString);
}
