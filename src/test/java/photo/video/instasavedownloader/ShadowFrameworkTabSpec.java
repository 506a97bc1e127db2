package photo.video.instasavedownloader;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Gives the framework's TabHost.TabSpec code back (see ShadowFrameworkTabHost). */
@Implements(TabHost.TabSpec.class)
public class ShadowFrameworkTabSpec {
}
