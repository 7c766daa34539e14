/*
 * Robolectric tests of the Music screen on Music's three-track library. They cover browsing the
 * artist, album and track tabs and the sort spinner, the edit mode that excludes artists, albums
 * or tracks, the badges a changed library puts on the drawer and the update row, and the empty
 * state. Every step goes through the visible lists and menus, idling after each change. Results
 * are checked through Music's helpers, AppHost.rows and AudioDevice.excludedFiles.
 */
package com.renvetro.btsport.audio.ui;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.library.RowAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Music screen: its Artist, Album and Track tabs, and their exclude mode. */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Sorts a copy in natural String order, for lists whose display order the test does not pin
     * down.
     */
    private static List<String> sorted(List<String> names) {
        List<String> out = new ArrayList<>(names);
        Collections.sort(out);
        return out;
    }

    @Test
    public void tabsListTheLibraryAnArtistOpensItsAlbumsAndTracksBackReturns() throws Exception {
        Activity main = Music.startWithLibrary(dir.getRoot());
        AppHost.drawer(main, R.id.menu_item_music);

        ListView artists = Music.list(main, 0);
        assertEquals(asList("Ann", "Bob"), Music.names(artists));
        // The artist's albums replace the Artists list inside the same tab, so list(main, 0) now
        // returns the albums.
        AppHost.tapRow(artists, "Ann");
        assertEquals("Ann", Music.title(Music.list(main, 0)));
        assertEquals(asList("One | Ann", "Two | Ann"), AppHost.rows(Music.list(main, 0)));
        AppHost.tapRow(Music.list(main, 0), "One");
        assertEquals("One", Music.title(Music.list(main, 0)));
        // One holds Beta and Gamma, but under Ann only Beta shows, because Gamma is Bob's.
        assertEquals("only Ann's track of One", asList("Beta | Ann / One | Time | 00:05 | / | BPM | 120"),
                AppHost.rows(Music.list(main, 0)));
        // Each back press goes up one level: first to Ann's albums, then to Artists.
        main.onBackPressed();
        AppHost.idle(100);
        assertEquals(asList("One", "Two"), Music.names(Music.list(main, 0)));
        main.onBackPressed();
        AppHost.idle(100);
        assertEquals("Artists", Music.title(Music.list(main, 0)));

        Music.tab(main, 1);
        assertEquals(asList("One", "Two"), Music.names(Music.list(main, 1)));
        AppHost.tapRow(Music.list(main, 1), "One");
        // Opened from the Album tab, One lists the tracks of both artists.
        assertEquals(asList("Beta", "Gamma"), sorted(Music.names(Music.list(main, 1))));

        Music.tab(main, 2);
        ListView tracks = Music.list(main, 2);
        // Titles sort without regard to case, so lower-case alpha comes first; the section index
        // holds their initials.
        assertEquals("by title, whatever the case", asList("alpha", "Beta", "Gamma"), Music.names(tracks));
        assertEquals("[A, B, G]", asList(((RowAdapter) tracks.getAdapter()).getSections()).toString());
        ((Spinner) main.findViewById(R.id.spinner_sort)).setSelection(1);
        // Spinner position 1 sorts by BPM, highest first, with the unanalysed Gamma last as "--".
        // No section index is offered in this order.
        AppHost.idle(100);
        assertEquals("by BPM, highest first", asList("alpha | Ann / Two | Time | 00:05 | / | BPM | 150",
                "Beta | Ann / One | Time | 00:05 | / | BPM | 120", "Gamma | Bob / One | Time | 00:05 | / | BPM | --"),
                AppHost.rows(tracks));
        assertNull(((RowAdapter) tracks.getAdapter()).getSections());
    }

    @Test
    public void editExcludesAnAlbumForItsArtistOrAnArtistShownInEveryTabUntilDoneBackOrTabChange() throws Exception {
        Activity main = Music.startWithLibrary(dir.getRoot());
        AppHost.drawer(main, R.id.menu_item_music);
        AppHost.tapRow(Music.list(main, 0), "Ann");
        AppHost.menu(main, R.id.menu_item_edit);
        ListView annAlbums = Music.list(main, 0);
        assertEquals("Exclude Albums", Music.title(annAlbums));
        // The list is empty, not null: the boxes are shown, but nothing is excluded yet.
        assertEquals(asList(), Music.checked(annAlbums));
        AppHost.tapRow(annAlbums, "One");
        assertEquals(asList("One"), Music.checked(annAlbums));
        // Excluding One under Ann covers only Beta.wav; Gamma, Bob's track on One, stays included.
        assertEquals("Ann's track of One only", asList("Beta.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        main.onBackPressed();
        AppHost.idle(100);
        assertEquals("back ends the mode", "Artists", Music.title(Music.list(main, 0)));
        // null here means no check box is shown any more.
        assertNull(Music.checked(Music.list(main, 0)));

        AppHost.menu(main, R.id.menu_item_edit);
        AppHost.tapRow(Music.list(main, 0), "Bob");
        assertEquals(asList("Bob"), Music.checked(Music.list(main, 0)));
        // menu_item_cancel is edit mode's Done.
        AppHost.menu(main, R.id.menu_item_cancel);
        assertEquals("Done ends the mode", "Artists", Music.title(Music.list(main, 0)));
        // With Gamma, Bob's only track, now excluded, Bob is drawn grey.
        assertEquals(asList("Bob"), Music.greyed(Music.list(main, 0)));
        assertEquals(asList("Beta.wav", "Gamma.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        Music.tab(main, 1);
        // One is grey because both its tracks are excluded; Two, holding alpha, is not.
        assertEquals(asList("One"), Music.greyed(Music.list(main, 1)));

        Music.tab(main, 2);
        AppHost.menu(main, R.id.menu_item_edit);
        ListView tracks = Music.list(main, 2);
        assertEquals("Exclude Tracks", Music.title(tracks));
        // The sort spinner is hidden while edit mode is on.
        assertEquals(View.GONE, main.findViewById(R.id.spinner_sort).getVisibility());
        // The Track tab's boxes start from the current exclusions, Beta and Gamma. Tapping Beta
        // clears it and tapping alpha sets it.
        AppHost.tapRow(tracks, "Beta");
        AppHost.tapRow(tracks, "alpha");
        assertEquals(asList("alpha", "Gamma"), Music.checked(tracks));
        Music.tab(main, 0);
        // Leaving the tab ends the mode and keeps the changes made in it.
        assertNull("a tab change ends the mode", Music.checked(Music.list(main, 0)));
        assertEquals(asList("Gamma.wav", "alpha.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        // Ann is not grey, since Beta is included again; Bob stays grey.
        assertEquals(asList("Bob"), Music.greyed(Music.list(main, 0)));
        AppHost.menu(main, R.id.menu_item_edit); // offered again
    }

    private static int navigationIcon(Activity main) {
        // The resource the toolbar's navigation icon was made from, which tells the plain
        // hamburger from the badged one.
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    private static boolean badged(ListView list, String row) {
        // Row i is matched with child i, so the row must be laid out. A missing row fails the test
        // with the rows listed.
        List<String> rows = AppHost.rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(row)) {
                return list.getChildAt(i).findViewById(R.id.imageView_badge).getVisibility() == View.VISIBLE;
            }
        }
        throw new AssertionError("no row " + row + " in " + rows);
    }

    @Test
    public void aLibraryChangeBadgesTheMenuAndTheUpdateRowUntilTheLibraryIsUpdated() throws Exception {
        Activity main = Music.startWithLibrary(dir.getRoot());
        ListView drawer = main.findViewById(R.id.listView_navigation);
        assertEquals(R.drawable.button_hamburger, navigationIcon(main));
        assertFalse(badged(drawer, "Settings"));

        // A file by a new artist is added after the first update, so the device library now
        // differs from the app's.
        AudioDevice.addTrack(dir.getRoot(), "Delta", "Cid", "Three", 100, 5);
        assertTrue(AppHost.waitFor(() -> navigationIcon(main) == R.drawable.button_hamburger_batch, 10000));
        AppHost.idle(100);
        assertTrue(badged(drawer, "Settings"));
        AppHost.drawer(main, R.id.menu_item_settings);
        ListView settings = main.findViewById(R.id.settingsListView);
        AppHost.idle(100);
        assertTrue(badged(settings, "Update Music Library"));

        // Updating the library clears both badges and brings the new artist Cid into the Artists
        // tab.
        AppHost.tapRow(settings, "Update Music Library");
        assertTrue(AppHost.waitFor(() -> navigationIcon(main) == R.drawable.button_hamburger, 10000));
        AppHost.idle(100);
        assertFalse(badged(drawer, "Settings"));
        assertFalse(badged(settings, "Update Music Library"));
        AppHost.drawer(main, R.id.menu_item_music);
        assertEquals(asList("Ann", "Bob", "Cid"), Music.names(Music.list(main, 0)));
    }

    @Test
    public void anEmptyLibraryShowsNoDataOnEachTab() {
        // No tracks are added, so the first update ends with an empty library.
        Music.device();
        Activity main = Music.start();
        AppHost.drawer(main, R.id.menu_item_music);
        for (int tab = 0; tab < 3; tab++) {
            Music.tab(main, tab);
            // The page that holds the list also holds the no-data text.
            View page = (View) Music.list(main, tab).getParent();
            assertEquals(View.VISIBLE, page.findViewById(R.id.text_no_date).getVisibility());
            assertEquals(0, Music.list(main, tab).getCount());
        }
    }
}
