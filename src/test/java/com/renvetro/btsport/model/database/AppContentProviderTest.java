/*
 * Tests the app's content provider through the application's ContentResolver and the
 * AudioDataManager helpers built on it. The first two tests cover insert, query, update and delete
 * on every table, id URIs, an unknown URI, and all-or-nothing bulkInsert and applyBatch. The
 * others save and reload plans with their runs, curve points, favourites and playlist entries, and
 * check how a session writes its total. The last test checks that checkpoints are stored in
 * kilometres but read in the unit set in AppSettings. Counts such as "2 after two inserts" rely on
 * each test starting with empty tables.
 */
package com.renvetro.btsport.model.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.model.AppSettings;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.library.HistoryRow;
import com.renvetro.btsport.model.library.RunHistoryRow;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {
    private final ContentResolver resolver = AppHost.app().getContentResolver();

    /**
     * Takes alternating column names and values; every value is stored as its String.valueOf text,
     * so 5.0 becomes "5.0". An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    private int count(Uri uri, String where, String... args) {
        // No arguments means null selection args rather than an empty array.
        Cursor c = resolver.query(uri, null, where, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Returns the column of the first row only, and fails with the URI as message if there is no
     * row.
     */
    private String read(Uri uri, String column) {
        Cursor c = resolver.query(uri, new String[] { column }, null, null, null);
        assertTrue(uri.toString(), c.moveToFirst());
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesRowsOfEachTable() {
        // Each entry holds the table, a column to update and check, and a row with the columns the
        // table needs.
        Object[][] tables = {
                { AppContract.Playlist.CONTENT_URI, "bpm_base", values("last_use_time", 1, "total", 5.0, "bpm_base", 150, "pitch_control", 1.0) },
                { AppContract.MusicPlaylist.CONTENT_URI, "music_index", values("playlist_id", 1, "track_id", "/a.mp3", "music_index", 0, "value_start", 0, "value_end", 1) },
                { AppContract.MusicBpm.CONTENT_URI, "bpm", values("track_id", "/a.mp3", "artist_id", 1, "album_id", 2, "bpm", 120) },
                { AppContract.RunHistory.CONTENT_URI, "total_time", values("playlist_id", 1, "save_time", 1, "total_distance", 5.0, "total_time", 1800000, "pace", 6.0, "pitch_control", 1.0) },
                { AppContract.RaceNotice.CONTENT_URI, "notice_time", values("checkpoint_distance", 1.0, "checkpoint_time", 300000, "notice_time", 60000) },
                { AppContract.BpmGraphPoint.CONTENT_URI, "bpm", values("playlist_id", 1, "bpm", 150, "value", 0, "track_id", "") },
        };
        for (Object[] t : tables) {
            Uri table = (Uri) t[0];
            String column = (String) t[1];
            ContentValues row = (ContentValues) t[2];
            Uri first = resolver.insert(table, row);
            if (table.equals(AppContract.MusicBpm.CONTENT_URI)) {
                // Changes the shared ContentValues before the second insert; the checked column
                // "bpm" keeps its value.
                row.put("track_id", "/b.mp3"); // unique per row in music_bpm
            }
            Uri second = resolver.insert(table, row);
            // Ids are consecutive: the second insert's id is the first's plus one.
            assertEquals(table.toString(), ContentUris.parseId(first) + 1, ContentUris.parseId(second));
            assertEquals(2, count(table, null));
            // An id URI selects only that row.
            assertEquals(1, count(second, null));

            // by id, with the caller's own condition joined to it
            assertEquals(0, resolver.update(second, values(column, 7), "_id < ?", new String[] { "0" }));
            // "OR 1 = 1" alone matches every row, yet only one row changes. The id condition must
            // still bind around the caller's whole clause; if they were joined without grouping,
            // both rows would be updated.
            assertEquals(1, resolver.update(second, values(column, 7), column + " = ? OR 1 = 1", new String[] { "0" }));
            assertEquals("7", read(second, column));
            // The first row keeps the value it was inserted with.
            assertEquals(row.getAsString(column), read(first, column));
            assertEquals(1, count(table, column + " = ?", "7"));

            assertEquals(1, resolver.delete(table, column + " = ?", new String[] { "7" }));
            // Deletes the first row through its id URI with no where; the table is then empty.
            assertEquals(1, resolver.delete(first, null, null));
            assertEquals(0, count(table, null));
        }
        try {
            // A path segment that is not a numeric id must be rejected with
            // IllegalArgumentException.
            resolver.query(Uri.parse("content://com.renvetro.audio.jram.AppContentProvider/playlist/x"), null, null, null, null);
            fail("unknown uri");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void batchesAreAllOrNothing() throws Exception {
        ContentValues a = values("track_id", "/a.mp3", "artist_id", 1, "album_id", 2);
        // a and b differ only in track_id, which must be unique in music_bpm.
        ContentValues b = values("track_id", "/b.mp3", "artist_id", 1, "album_id", 2);
        try {
            // The third row repeats a's track; the whole call must throw.
            resolver.bulkInsert(AppContract.MusicBpm.CONTENT_URI, new ContentValues[] { a, b, a });
            fail("the same track twice");
        } catch (RuntimeException expected) {
        }
        // Nothing is kept, not even the two rows before the duplicate.
        assertEquals(0, count(AppContract.MusicBpm.CONTENT_URI, null));
        // The same rows without the duplicate insert and return their count.
        assertEquals(2, resolver.bulkInsert(AppContract.MusicBpm.CONTENT_URI, new ContentValues[] { a, b }));

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A delete of all music_bpm rows, then an insert of a race notice that has only
        // notice_time.
        ops.add(ContentProviderOperation.newDelete(AppContract.MusicBpm.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(AppContract.RaceNotice.CONTENT_URI).withValues(values("notice_time", 1)).build());
        try {
            resolver.applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
            fail("a row without its required columns");
        } catch (OperationApplicationException expected) {
        }
        // The failed insert undoes the delete that ran before it in the same batch.
        assertEquals("the delete is rolled back", 2, count(AppContract.MusicBpm.CONTENT_URI, null));
    }

    private static TrackRow track(String path) {
        TrackRow t = new TrackRow();
        t.filePath = path;
        // Gives every track an automatic BPM of 160, which the favourite later reads back.
        t.setBpmAuto(160);
        return t;
    }

    private static RangeEntry entry(float start, float end, TrackRow track, boolean favorite) {
        // The constructor's fields are set again explicitly below.
        RangeEntry e = new RangeEntry(start, 150);
        e.valueStart = start;
        e.valueEnd = end;
        e.track = track;
        e.favorite = favorite;
        return e;
    }

    /** A finished run of a plan with two curve points, a favourite and two played tracks. */
    private static PlaybackSession distanceRun() {
        ExerciseSession plan = new ExerciseSession();
        plan.setDistance(5.0);
        plan.bpmBase = 150;
        // setDistance with a double makes a distance plan; its curve runs from 150 at 0 km to 170
        // at 5 km.
        plan.setBpmPoints(Arrays.asList(new GraphPoint(0, 150), new GraphPoint(5, 170)));
        // The favourite is made with bpm 0; after the reload it carries its track's 160.
        GraphPoint favorite = new GraphPoint(2.5f, 0);
        favorite.favorite = true;
        favorite.track = track("/music/fav.mp3");
        plan.setFavoritePoints(Collections.singletonList(favorite));
        plan.setPlaylistPoints(Arrays.asList(entry(0, 2.5f, track("/music/a.mp3"), false),
                entry(2.5f, 5, favorite.track, true)));
        DistanceUnit ran = new DistanceUnit();
        ran.setKilometers(5.02);
        return new PlaybackSession(plan, 1800000, ran, 1.0);
    }

    /** A finished run of a one-hour plan with one played track. */
    private static PlaybackSession timeRun() {
        ExerciseSession plan = new ExerciseSession();
        // setDistance with a long makes a time plan of 3600000 ms.
        plan.setDistance(3600000L);
        plan.bpmBase = 140;
        plan.setBpmPoints(Arrays.asList(new GraphPoint(0, 140), new GraphPoint(3600000, 140)));
        plan.setPlaylistPoints(Collections.singletonList(entry(0, 3600000, track("/music/b.mp3"), false)));
        DistanceUnit ran = new DistanceUnit();
        ran.setKilometers(9.5);
        return new PlaybackSession(plan, 3600000, ran, 1.1);
    }

    @Test
    public void aSavedRunIsFoundAgainUnderItsOwnPlaylist() {
        // Lets startup work finish before the service's manager is used.
        AppHost.idle(0);
        AudioDataManager data = AppApplication.getService().getMediaManager();
        assertTrue(AudioDataManager.insertPlaylist(AppHost.app(), distanceRun()));
        assertTrue(AudioDataManager.insertPlaylist(AppHost.app(), timeRun()));

        List<HistoryRow> saved = AudioDataManager.getPlaylists(AppHost.app());
        assertEquals(2, saved.size());
        ExerciseSession byDistance = null;
        ExerciseSession byTime = null;
        // getPlaylists promises no order, so the two plans are told apart by isRunDistance after
        // loading their details.
        for (HistoryRow row : saved) {
            ExerciseSession s = data.loadPlaylistDetails(AppHost.app(), row.getSession());
            if (s.isRunDistance()) {
                byDistance = s;
            } else {
                byTime = s;
            }
        }
        assertNotNull(byDistance);
        assertNotNull(byTime);
        assertEquals(5.0, byDistance.getDistance().getDecimal(), 1e-6);
        assertEquals(2, byDistance.getPlaylistPoints().size());
        // The reloaded entry's trackId is its track's file path.
        assertEquals("/music/fav.mp3", byDistance.getPlaylistPoints().get(1).trackId);
        assertTrue(byDistance.getPlaylistPoints().get(1).favorite);
        assertEquals(2.5f, byDistance.getPlaylistPoints().get(1).valueStart, 1e-6);
        assertEquals(2, byDistance.getBpmPoints().size());
        assertEquals(1, byDistance.getFavoritePoints().size());
        assertEquals("the favourite keeps its track's bpm", 160, byDistance.getFavoritePoints().get(0).bpm);
        // A time plan's total reads back as an integer number of ms.
        assertEquals(3600000L, byTime.getDistance().getInteger());
        assertEquals(1, byTime.getPlaylistPoints().size());
        assertEquals(0, byTime.getFavoritePoints().size());

        // Runs are looked up by the playlist id the reload filled in.
        List<RunHistoryRow> runs = AudioDataManager.getPlaylistTracks(AppHost.app(), byDistance.sessionId);
        assertEquals(1, runs.size());
        assertEquals(byDistance.sessionId, runs.get(0).playlistId);
        assertEquals(5.02, runs.get(0).distance.getKilometers(), 1e-9);
        assertEquals(1800000, runs.get(0).totalTime);
        assertEquals(9.5, AudioDataManager.getPlaylistTracks(AppHost.app(), byTime.sessionId).get(0).distance.getKilometers(), 1e-9);

        // a replay adds a run to the same playlist; deleting the playlist takes all its rows
        DistanceUnit again = new DistanceUnit();
        again.setKilometers(5.1);
        // Saving the reloaded plan again adds a second run row to the same playlist.
        assertTrue(AudioDataManager.updatePlaylist(AppHost.app(), new PlaybackSession(byDistance, 1700000, again, 1.2)));
        assertEquals(2, AudioDataManager.getPlaylistTracks(AppHost.app(), byDistance.sessionId).size());
        // Deleting the playlist removes its rows in the three child tables as well, checked by
        // playlist_id below.
        assertTrue(AudioDataManager.deletePlaylists(AppHost.app(), Collections.singletonList(new HistoryRow(byDistance))));
        String[] id = { Long.toString(byDistance.sessionId) };
        assertEquals(1, AudioDataManager.getPlaylists(AppHost.app()).size());
        assertEquals(0, count(AppContract.MusicPlaylist.CONTENT_URI, "playlist_id = ?", id));
        assertEquals(0, count(AppContract.RunHistory.CONTENT_URI, "playlist_id = ?", id));
        assertEquals(0, count(AppContract.BpmGraphPoint.CONTENT_URI, "playlist_id = ?", id));
        // Removes the other plan's run rows; after that no run row is left at all.
        assertTrue(AudioDataManager.deletePlaylistTracks(AppHost.app(), AudioDataManager.getPlaylistTracks(AppHost.app(), byTime.sessionId)));
        assertEquals(0, count(AppContract.RunHistory.CONTENT_URI, null));
    }

    @Test
    public void aSessionKeepsItsOwnTotalThroughReadsClonesAndSaves() {
        // A fresh session writes a total of 0.
        assertEquals("a new session saves a total of 0", 0L, (long) new ExerciseSession().toContentValues().getAsLong("total"));

        ExerciseSession plan = new ExerciseSession();
        plan.setDistance(3600000L);
        assertEquals("a time has no distance", 0, plan.getDistance().getDecimal(), 0);
        ContentValues saved = plan.toContentValues();
        assertFalse("and stays a time", saved.getAsBoolean("is_run_distance"));
        assertEquals(3600000L, (long) saved.getAsLong("total"));

        ((ExerciseSession) plan.clone()).setDistance(5.0);
        assertFalse("a clone's distance is its own", plan.isRunDistance());
        assertEquals(3600000L, plan.getDistance().getInteger());
    }

    @Test
    public void checkpointsAreStoredInKilometersAndReadInTheUnitSet() {
        // The expectations below treat unit 1 as miles.
        AppSettings.setDistanceUnit(1, AppHost.app());
        List<CheckpointNotice> made = new ArrayList<>();
        // Inserted out of order so that the read order is tested.
        for (double miles : new double[] { 3, 1, 2 }) {
            CheckpointNotice n = new CheckpointNotice();
            n.getCheckpoint().setDistance(miles);
            // 480000 ms per mile, so the 3-mile checkpoint is at 1440000 ms.
            n.setCheckpointTime((long) (miles * 480000));
            n.setNoticeTime(60000);
            // insertCheckpoint returns the notice with its new rowId, used below to match the read
            // order.
            made.add(AudioDataManager.insertCheckpoint(AppHost.app(), n));
        }
        // Raw rows sorted by stored distance; the smallest is the one-mile checkpoint.
        Cursor km = resolver.query(AppContract.RaceNotice.CONTENT_URI, new String[] { "checkpoint_distance" },
                null, null, "checkpoint_distance");
        km.moveToFirst();
        assertEquals("one mile, in km", 1.609344, km.getDouble(0), 1e-9);
        km.close();
        List<CheckpointNotice> read = AudioDataManager.getCheckpoints(AppHost.app());
        assertEquals(3, read.size());
        // Read back in miles again, nearest first.
        assertEquals("nearest first", 1, read.get(0).getCheckpoint().getDistance(), 1e-9);
        assertEquals(3, read.get(2).getCheckpoint().getDistance(), 1e-9);
        // The first read notice is the one made for 1 mile, second in made.
        assertEquals(made.get(1).rowId, read.get(0).rowId);

        read.get(0).setNoticeTime(120000);
        // The update and delete change the stored rows, checked by reading them back.
        assertTrue(AudioDataManager.updateCheckpoint(AppHost.app(), read.get(0)));
        assertTrue(AudioDataManager.deleteCheckpoints(AppHost.app(), read.subList(1, 3)));
        read = AudioDataManager.getCheckpoints(AppHost.app());
        assertEquals(1, read.size());
        assertEquals(120000, read.get(0).getNoticeTime());
        assertFalse(read.get(0).isNoticeDue());
    }
}
