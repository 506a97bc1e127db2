package photo.video.instasavedownloader;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow leaves FragmentTabHost's TabWidget empty; this one gives the
 * framework's TabHost code back, so the main screen's tabs exist as on a device.
 */
@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {
}
