package photo.video.instasavedownloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.video2ddl.video.download.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (mvn -B test -Dtest=Start): the app started as its user starts it,
 * under Robolectric, against the photo service's stand-in. It signs in, prints what the main screen
 * shows and saves a screenshot to target/start.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Photo service stand-in: " + Host.BASE_URL);
        MainActivity main = Host.launchAndSignIn("mira.sol");
        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        System.out.println("Tabs: " + MainActivity.mTabHost.getTabWidget().getTabCount()
                + ", current: " + MainActivity.mTabHost.getCurrentTabTag());
        android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getCount(); i++) {
            com.meldeto.ImageModel m = (com.meldeto.ImageModel) grid.getItemAtPosition(i);
            System.out.println("Feed item " + (i + 1) + ": @" + m.userName + " " + (m.type == 0 ? "picture" : "video")
                    + " " + m.date + ", " + m.likesCount + " likes: " + m.caption);
        }
        Host.waitFor("the thumbnails", () -> {
            for (int i = 0; i < grid.getChildCount(); i++)
                if (((android.widget.ImageView) grid.getChildAt(i).findViewById(R.id.ivImage)).getDrawable() == null)
                    return false;
            return true;
        });
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
