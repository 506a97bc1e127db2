/*
 * Checks the search history that DatabaseHandler keeps, on a Robolectric application. users() and
 * tags() flatten each stored row into one "a|b|c" string, so a whole table can be compared with a
 * single assertEquals.
 */
package photo.video.instasavedownloader;

import static org.junit.Assert.assertEquals;

import com.dalnera.data.DatabaseHandler;
import com.meldeto.HashTagModel;
import com.meldeto.UserModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    private final DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());

    private List<String> users() {
        return db.getAllUserModels().stream()
                .map(u -> u.userName + "|" + u.fullName + "|" + u.userId + "|" + u.thumbPath)
                .collect(Collectors.toList());
    }

    private List<String> tags() {
        return db.getAllHashModels().stream().map(t -> t.tagName + "|" + t.imgCount).collect(Collectors.toList());
    }

    /** Search history rules: repeats add no row, users and tags stay apart, each deleteAll clears its own kind. */
    @Test
    public void historyKeepsUsersAndTagsApartWithoutRepeats() {
        UserModel ana = new UserModel("ana.lens", "/media/u3.jpg", "Ana Lensky", "3");
        db.addUser(ana);
        db.addHashModel(new HashTagModel("sunset", 7));
        // The same user and tag added a second time: the repeat that must not create another row.
        db.addUser(ana);
        db.addHashModel(new HashTagModel("sunset", 7));
        assertEquals(List.of("ana.lens|Ana Lensky|3|/media/u3.jpg"), users());
        assertEquals(List.of("sunset|7"), tags());

        // Clearing tags must leave the one stored user in place.
        db.deleteAllHashes();
        assertEquals(1, users().size());
        assertEquals(List.of(), tags());

        // The tag is stored again so that deleteAllUsers can be seen to spare it.
        db.addHashModel(new HashTagModel("sunset", 7));
        db.deleteAllUsers();
        assertEquals(List.of(), users());
        assertEquals(List.of("sunset|7"), tags());
    }
}
