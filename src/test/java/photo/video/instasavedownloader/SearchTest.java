/*
 * Drives the search tab of MainActivity under Robolectric: typing a query, running a user or
 * hashtag search, tapping a result, and the history that those taps store and that Clear history
 * empties. openSearchTab must run first, since it fills main and search, which the tests and
 * helpers read. rows and tapRow go through each list's adapter rather than laid-out children, so
 * results are read even before the list is measured.
 */
package photo.video.instasavedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnera.data.DatabaseHandler;
import com.video2ddl.video.download.R;
import com.zalnevan.FragmentSearch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Both fields are set by openSearchTab and shared by the assertions that follow.
     */
    private MainActivity main;
    private View search;

    private void openSearchTab() throws Exception {
        main = Host.launchSignedIn("mira.sol");
        // The tab at index 1 is the search tab.
        MainActivity.mTabHost.getTabWidget().getChildAt(1).performClick();
        // fragSearch is static, so it may still hold a fragment from an earlier activity; the wait
        // therefore also checks that it belongs to this test's activity and has a view.
        Host.waitFor("the search tab", () -> FragmentSearch.fragSearch != null
                && FragmentSearch.fragSearch.getActivity() == main
                && FragmentSearch.fragSearch.getView() != null);
        search = FragmentSearch.fragSearch.getView();
    }

    /**
     * Flattens the texts of every adapter row into one list, for example two users give four
     * strings, each username then full name. A hidden list gives an empty list, so callers waiting
     * for a non-empty result also wait for the list to be shown.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        if (list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                texts.addAll(Host.textsOf(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    private static void tapRow(ListView list, int position) {
        // Builds a fresh row view for the click and passes the position as the id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Typing, the "search for user" row, the results, a tap into history and the user's screen. */
    @Test
    public void searchUsersStoresTheTappedUserAndOpensItsScreen() throws Exception {
        openSearchTab();
        ((EditText) search.findViewById(R.id.etSearch)).setText("an");
        // The hint row echoes the query with the user prefix.
        assertEquals("search for user an", ((TextView) search.findViewById(R.id.tvUserName)).getText().toString());

        // Tapping the hint row runs the user search.
        search.findViewById(R.id.flUserName).performClick();
        ListView users = (ListView) search.findViewById(R.id.lvListUser);
        Host.waitFor("the users", () -> !rows(users).isEmpty());
        assertEquals(List.of("ana.lens", "Ana Lensky", "urban.frames", "Urban Frames"), rows(users));

        // Position 1 is the second user; the started screen receives that user's id, "4", as a
        // string extra.
        tapRow(users, 1);
        Intent it = Host.nextStarted(main);
        assertEquals(DetailedInformationAcitivity.class.getName(), it.getComponent().getClassName());
        assertEquals("4", it.getStringExtra("userId"));

        // Deleting the query keeps the Users list; a tab switch then shows history, not a search.
        ((EditText) search.findViewById(R.id.etSearch)).setText("");
        // Clearing the query leaves the users list showing and the tag list gone.
        assertEquals(View.VISIBLE, users.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.lvHashTag).getVisibility());
        // Switching to hashtags and back reloads the users list from history, which now holds only
        // the tapped user.
        search.findViewById(R.id.btnHashTags).performClick();
        search.findViewById(R.id.btnUsers).performClick();
        Host.waitFor("the history", () -> rows(users).equals(List.of("urban.frames", "Urban Frames")));

        search.findViewById(R.id.btnClose).performClick();
        Host.waitFor("the history", () -> !rows(users).isEmpty());
        assertEquals(List.of("urban.frames", "Urban Frames"), rows(users));
    }

    /** Tag search by the keyboard's search key, a tap into history, and Clear history. */
    @Test
    public void searchHashtagsStoresTheTappedTagAndClearHistoryEmptiesIt() throws Exception {
        openSearchTab();
        search.findViewById(R.id.btnHashTags).performClick();
        EditText etSearch = (EditText) search.findViewById(R.id.etSearch);
        etSearch.setText("s");
        // In hashtag mode the hint shows the query with a leading #.
        assertEquals("search for #s", ((TextView) search.findViewById(R.id.tvUserName)).getText().toString());

        // The keyboard's search action runs the search without tapping the hint row.
        etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView tags = (ListView) search.findViewById(R.id.lvHashTag);
        Host.waitFor("the tags", () -> !rows(tags).isEmpty());
        // Rows alternate tag and count; tapRow at position 3 below picks the fourth tag, #sunset.
        assertEquals(List.of("#sea", "1 photos", "#street", "3 photos", "#sunrise", "1 photos", "#sunset", "7 photos"),
                rows(tags));

        tapRow(tags, 3);
        Intent it = Host.nextStarted(main);
        assertEquals(HashTagImagesAvtivity.class.getName(), it.getComponent().getClassName());
        // The tag name is passed without its leading #.
        assertEquals("sunset", it.getStringExtra("tagName"));

        search.findViewById(R.id.btnClose).performClick();
        Host.waitFor("the history", () -> !rows(tags).isEmpty());
        assertEquals(List.of("#sunset", "7 photos"), rows(tags));

        // The confirmation dialog's positive button clears history, and the check reads a fresh
        // DatabaseHandler, so it sees what is stored, not only what the list shows.
        assertTrue(main.menu.findItem(R.id.action_clear_history).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_clear_history);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor("the cleared history", () -> rows(tags).isEmpty());
        assertEquals(0, new DatabaseHandler(RuntimeEnvironment.getApplication()).getAllHashModels().size());
    }
}
