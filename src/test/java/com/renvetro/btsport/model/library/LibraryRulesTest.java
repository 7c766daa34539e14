/*
 * Checks the library's rules: sorting rows by title with a primary-strength collator and by BPM,
 * RowAdapter's letter sections over the title order, and excluding an album for one artist or for
 * all of them. It also checks that streams opened to read album art are closed. The exclusion test
 * needs a bound service and a finished library scan before it looks up albums and artists. The
 * other two tests work on bare rows or on the shadow content resolver.
 */
package com.renvetro.btsport.model.library;

import android.content.Context;

import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.model.manager.AudioDataManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's rules: the Track tab's orders and sections, and exclusion by artist and album. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    /**
     * Gives each test a fresh directory for its fake audio files, which is removed once the test
     * ends.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Builds a bare row holding only a title and BPMs. A user BPM of 0 or less is never set, so
     * such a row keeps only its automatic value.
     */
    private static TrackRow track(String title, int bpmAuto, int bpmUser) {
        TrackRow track = new TrackRow();
        track.title = title;
        track.setBpmAuto(bpmAuto);
        if (bpmUser > 0) {
            track.setBpmUser(bpmUser);
        }
        return track;
    }

    /**
     * Lists the titles in order, so a whole sort order can be checked with one assertEquals.
     */
    private static List<String> titles(List<TrackRow> tracks) {
        List<String> out = new ArrayList<>();
        for (TrackRow track : tracks) {
            out.add(track.title);
        }
        return out;
    }

    @Test
    public void titlesSortByThePrimaryCollatorUnknownFirstWithLetterSectionsAndBpmSortsHighestFirst() {
        Collator collator = Collator.getInstance(Locale.ENGLISH);
        // Primary strength ignores case and accents, so "Ábaco" compares as "abaco" and comes
        // before "alpha", and "beta" comes before "Bravo" on its letters alone.
        collator.setStrength(Collator.PRIMARY);
        List<TrackRow> byTitle = TrackRow.sortByTitle(new TrackRow[] { track("beta", 0, 0), track("<unknown>", 0, 0),
                track("Ábaco", 0, 0), track("alpha", 0, 0), track("Bravo", 0, 0), track("Zed", 0, 0) }, collator);
        // The expected order puts "<unknown>" ahead of every title that starts with a letter.
        assertEquals(asList("<unknown>", "Ábaco", "alpha", "beta", "Bravo", "Zed"), titles(byTitle));
        RowAdapter adapter = new RowAdapter(byTitle);
        adapter.buildSections();
        // There is one section per primary-distinct first letter: "Ábaco" and "alpha" share "Á",
        // and "beta" and "Bravo" share "B".
        assertEquals("[<, Á, B, Z]", asList(adapter.getSections()).toString());
        // Section 2 ("B") starts at position 3, which is "beta".
        assertEquals(3, adapter.getPositionForSection(2));
        assertEquals("alpha joins Á", 1, adapter.getSectionForPosition(2));
        // Position 5 is "Zed", the only row in the last section.
        assertEquals(3, adapter.getSectionForPosition(5));

        // The user value 150 outranks the automatic 100, so that row sorts first, and the row with
        // no BPM sorts last.
        List<TrackRow> byBpm = TrackRow.sortByBpm(new TrackRow[] { track("auto 120", 120, 0), track("none", 0, 0),
                track("user 150 over auto 100", 100, 150), track("auto 130", 130, 0) });
        assertEquals(asList("user 150 over auto 100", "auto 130", "auto 120", "none"), titles(byBpm));
    }


    @Test
    public void anAlbumExcludedForOneArtistKeepsTheOtherArtistsTracksAndArtistsFollowTheirAlbums() throws Exception {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        // Album One has tracks by two artists (Ann and Bob), and Ann also has album Two, so an
        // exclusion can be scoped to one artist.
        AudioDevice.addTrack(dir.getRoot(), "Beta", "Ann", "One", 0, 1);
        AudioDevice.addTrack(dir.getRoot(), "alpha", "Ann", "Two", 0, 1);
        AudioDevice.addTrack(dir.getRoot(), "Gamma", "Bob", "One", 0, 1);
        assertTrue(AppHost.waitFor(() -> AppApplication.getService() != null, 5000));
        AudioDataManager library = AppApplication.getService().getMediaManager();
        // Asks for a rescan. The wait then holds until the manager's updating flag is set and its
        // state is back to STATE_NORMAL, because lookups made before that could find nothing.
        AppHost.app().sendBroadcast(AudioDataManager.createUpdateAudioDataIntent(true));
        assertTrue(AppHost.waitFor(() -> library.updating && library.getState() == AudioDataManager.STATE_NORMAL, 20000));
        Context context = AppHost.app();
        Album one = library.getAlbum("One");
        Artist ann = library.getArtist("Ann");
        Artist bob = library.getArtist("Bob");

        // Only Ann's track on One ("Beta.wav") is excluded, so exactly that one file appears in
        // the excluded list.
        one.setIncludedForArtist(context, ann, false); // false: excluded
        assertEquals(asList("Beta.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        assertFalse(one.isIncludedFor(ann));
        // The album counts as included while any of its artists still has it included.
        assertTrue("Bob's track of One stays", one.isIncludedFor(bob) && one.isIncluded());
        assertTrue("Ann still has Two", ann.isIncluded());

        library.getAlbum("Two").setIncludedForArtist(context, ann, false);
        // An artist counts as included only while at least one of its tracks is included.
        assertFalse("Ann has no track left", ann.isIncluded());
        assertTrue(bob.isIncluded());

        one.setIncludedForArtist(context, null, false); // the Album tab: every artist
        // Excluding for every artist adds Bob's "Gamma.wav", while Ann's exclusions stay in place.
        assertEquals(asList("Beta.wav", "Gamma.wav", "alpha.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        assertFalse(bob.isIncluded());

        // Including Bob everywhere brings back only "Gamma.wav"; Ann's exclusions on One and Two
        // stay.
        bob.setIncludedForAll(context, true);
        assertEquals(asList("Beta.wav", "alpha.wav"), new ArrayList<>(AudioDevice.excludedFiles()));
        assertTrue(one.isIncludedFor(bob) && !one.isIncludedFor(ann));
    }

    @Test
    public void anAlbumsArtIsReadThroughStreamsThatAreClosedAfterwards() {
        // One-element arrays let the lambda change the counters: opened counts the streams
        // supplied, and open counts those not yet closed.
        int[] opened = {0};
        int[] open = {0};
        // Every open of album 7's art URI gets a fresh, empty stream whose close() lowers the open
        // count.
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(AudioDataManager.albumArtUri(7L), () -> {
            opened[0]++;
            open[0]++;
            return new ByteArrayInputStream(new byte[0]) {
                @Override
                public void close() {
                    open[0]--;
                }
            };
        });
        AudioDataManager.loadAlbumArt(AppHost.app(), 7L);
        assertTrue(opened[0] > 0);
        // A count of zero means every stream the load opened was closed, whatever the load
        // returned.
        assertEquals("left open", 0, open[0]);
    }
}
