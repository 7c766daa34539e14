/*
 * Builds an in-memory library of tracks, albums and artists from the device's MediaStore music
 * rows and keeps the app's music_bpm table in step with it. It also offers static helpers that
 * read and write playlists, run history, graph points and checkpoints through the app's content
 * provider. start creates a HandlerThread with an UpdateHandler. ActionReceiver turns broadcasts
 * into messages for that handler, and the ContentObserver's onChange runs on it too, so BPM
 * searches, syncDatabase and change checks run one at a time on that thread. syncDatabase refills
 * the three maps that the getters read, and the state and needsUpdate fields plus the outgoing
 * broadcasts tell listeners when a rebuild starts, ends or is needed. stopListening undoes start.
 */
package com.renvetro.btsport.model.manager;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.CheckpointNotice;
import com.renvetro.btsport.model.PlaybackSession;
import com.renvetro.btsport.model.database.AppContract;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.library.Album;
import com.renvetro.btsport.model.library.Artist;
import com.renvetro.btsport.model.library.HistoryRow;
import com.renvetro.btsport.model.library.RunHistoryRow;
import com.renvetro.btsport.model.library.TrackRow;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Instance members keep the library cache and the update thread; static members work on the
 * provider directly and need only a Context.
 */
public class AudioDataManager extends BaseManager {

	/**
	 * 状態：アイドル
	 */
	public static final int STATE_NORMAL = 0;

	/**
	 * 状態：更新中
	 */
	public static final int STATE_UPDATE = 0x10;

	/**
	 * Base uri for album art; albumArtUri appends the album id to it, and that string also serves
	 * as the bitmap cache key.
	 */
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	/**
	 * isDsdFile compares the extension without changing its case, so only these lowercase forms
	 * match.
	 */
	private static final Set<String> DSD_EXTENSIONS = new HashSet<String>();

	/**
	 * isWavFile accepts a file when its MIME type is in this set, even if the extension is not
	 * wav.
	 */
	private static final Set<String> WAV_MIME_TYPES = new HashSet<String>();
	static {
		DSD_EXTENSIONS.add("dff");
		DSD_EXTENSIONS.add("dsf");
		WAV_MIME_TYPES.add("audio/x-wav");
		WAV_MIME_TYPES.add("audio/wav");
		WAV_MIME_TYPES.add("audio/x-pn-wav");
		WAV_MIME_TYPES.add("audio/x-pn-windows-acm");
		WAV_MIME_TYPES.add("audio/x-pn-windows-pcm");
	}

	public AudioDataManager(Context context) {
		super(context);
	}

	/**
	 * Builds one IN clause for each non-empty id list and joins them with AND, adding the ids to
	 * the argument list in the same order as the clauses. For example, two artist ids and one
	 * track id give an artist_id clause with two placeholders, then a track_id clause with one,
	 * and the arguments [artist1, artist2, track1]. When every list is null or empty, selection
	 * stays null and the update is sent with no selection.
	 */
	public static int updateTracks(Context context, ContentValues values,
			List<String> artistIds, List<String> albumIds, List<String> trackIds) {
		List<String> selectionList = new ArrayList<String>();
		String selection = null;
		if (artistIds != null && !artistIds.isEmpty()) {
			String artistSelect = "artist_id IN (";
			artistSelect += makePlaceholders(artistIds.size());
			artistSelect += ")";
			selection = TimeFormatter.joinWithSeparator(selection,
					artistSelect, " AND ");
			selectionList.addAll(artistIds);
		}
		if (albumIds != null && !albumIds.isEmpty()) {
			String albumSelect = "album_id IN (";
			albumSelect += makePlaceholders(albumIds.size());
			albumSelect += ")";
			selection = TimeFormatter.joinWithSeparator(selection,
					albumSelect, " AND ");
			selectionList.addAll(albumIds);
		}
		if (trackIds != null && !trackIds.isEmpty()) {
			String tracktSelect = "track_id IN (";
			tracktSelect += makePlaceholders(trackIds.size());
			tracktSelect += ")";
			selection = TimeFormatter.joinWithSeparator(selection,
					tracktSelect, " AND ");
			selectionList.addAll(trackIds);
		}
		return context.getContentResolver()
				.update(AppContract.MusicBpm.CONTENT_URI, values, selection,
						selectionList.toArray(new String[0]));
	}

	/**
	 * Returns 1 when the image fits in both requested sides. Otherwise it divides the shorter
	 * image side by the matching requested side and rounds. For example, 1200x800 with a 200x200
	 * request takes the landscape branch and gives round(800/200) = 4. A 500x100 image with a
	 * 400x400 request gives round(100/400) = 0, which BitmapFactory treats like 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio;
			final int widthRatio;
			if (width > height) {
				heightRatio = height;
				widthRatio = reqHeight;
			} else {
				heightRatio = width;
				widthRatio = reqWidth;
			}
			inSampleSize = Math.round((float) heightRatio / (float) widthRatio);
		}
		return inSampleSize;
	}

	/**
	 * ActionReceiver turns this broadcast into a SEARCH_TRACK message. The map holds file paths to
	 * skip and travels as a Serializable extra.
	 */
	public static Intent createSearchTrackIntent(int bpm,
			HashMap<String, String> hashMap) {
		Intent intent = new Intent("DataManager.ACTION_SEARCH_TRACK");
		intent.putExtra("DataManager.EXTRA_SEARCH_BPM", bpm);
		intent.putExtra("DataManager.EXTRA_IGNORE_FILE_MAP", hashMap);
		return intent;
	}

	/**
	 * With sync true, syncDatabase also writes music_bpm and the saved modified stamp; with false,
	 * it only rebuilds the caches and checks whether an update is needed.
	 */
	public static Intent createUpdateAudioDataIntent(boolean sync) {
		Intent intent = new Intent("DataManager.ACTION_UPDATE_AUDIO_DATA");
		intent.putExtra("DataManager.EXTRA_SYNC_DATABASE", sync);
		return intent;
	}

	/**
	 * The first stream is used up by the bounds-only pass, so a new stream is opened on the same
	 * uri for the real decode. Each stream is closed after its pass.
	 */
	private static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) throws IOException
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		InputStream inStream = resolver.openInputStream(uri);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		inStream = resolver.openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);
		inStream.close();
		return bitmap;
	}

	/**
	 * A null context returns null before the cache is touched. getCachedAlbumArt runs first and
	 * creates bitmapCache if needed, so the put below always has a cache. albumId is unboxed to
	 * long in albumArtUri, so it must not be null.
	 */
	public static Bitmap loadAlbumArt(Context context, Long albumId) {
		if (context == null) {
			return null;
		}
		Bitmap artworkBitmap = getCachedAlbumArt(albumId);
		if ( artworkBitmap != null ) {
			return artworkBitmap;
		}
		Uri albumArtUri = albumArtUri(albumId);
		try {
			// The same pixel size is used for width and height, so the art is sampled for a square
			// slot.
			int imageWidth = context.getResources()
					.getDimensionPixelSize(R.dimen.layout_height_medium_xx);
			artworkBitmap = decodeSampledBitmap(
					context.getContentResolver(), albumArtUri, imageWidth, imageWidth);
		} catch (IOException ignored) {
			artworkBitmap = null;
		}
		// When no art could be read, the placeholder icon's bitmap is cached under this album's
		// uri. Later calls then return it without opening the stream again, until the entry is
		// evicted or syncDatabase clears the cache.
		if (artworkBitmap == null) {
			BitmapDrawable artworkBitmapDrawable = (BitmapDrawable) ContextCompat
					.getDrawable(context, R.drawable.icon_noimage);
			artworkBitmap = artworkBitmapDrawable.getBitmap();
		}
		bitmapCache.put(albumArtUri.toString(), artworkBitmap);
		return artworkBitmap;
	}
	public static Uri albumArtUri(Long albumId) {
		return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
	}

	/**
	 * Static, so it is shared by every instance. getCachedAlbumArt creates it on first use, and
	 * syncDatabase empties it after each rebuild.
	 */
	private static BitmapLruCache bitmapCache;

	/**
	 * Entries are weighed in kilobytes, so maxSize is a budget in KB.
	 */
	private static class BitmapLruCache extends LruCache<String, Bitmap> {

		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}

		/**
		 * キャッシュ上のサイズ（KB）
		 */
		protected int bitmapSize(String key, Bitmap value) {
			// Integer division means a bitmap under 1024 bytes weighs 0.
			return value.getByteCount() / 1024;
		}
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return bitmapSize(key, value);
		}
	}

	/**
	 * キャッシュからAlbumArtを取得する
	 * @param albumId
	 * @return キャッシュがなければnull
	 */
	public static Bitmap getCachedAlbumArt(Long albumId) {
		Uri uri = albumArtUri(albumId);
		if ( bitmapCache == null ) {
			// maxMemory is in bytes, so this gives KB. For example, a 256 MB heap gives 262144 KB
			// and a cache of 32768 KB.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// Use 1/8th of the available memory for this memory cache.
			int cacheSize = maxMemory / 8;
			bitmapCache = new BitmapLruCache(cacheSize);
		}
		return bitmapCache.get(uri.toString());
	}

	/**
	 * Turns the three app actions into UpdateHandler messages. The intent extras are copied into
	 * the message data, so the handler reads the same keys.
	 */
	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Before start or after stopListening updateHandler is null, and the broadcast is
			// dropped.
			if (updateHandler == null) {
				return;
			}

			String action = intent.getAction();
			Message message;
			if (TextUtils.equals(action, "DataManager.ACTION_SEARCH_TRACK")) {
				message = new Message();
				message.setData(intent.getExtras());
				message.what = UpdateHandler.SEARCH_TRACK;
				updateHandler.sendMessage(message);
			} else if (TextUtils.equals(action, "DataManager.ACTION_UPDATE_AUDIO_DATA")) {
				message = new Message();
				message.setData(intent.getExtras());
				message.what = UpdateHandler.UPDATE_AUDIO_DATA;
				updateHandler.sendMessage(message);
			} else if (TextUtils.equals(action,
					"DataManager.ACTION_NEED_UPDATE_DATABASE")) {
				updateHandler
						.sendEmptyMessage(UpdateHandler.OBSERVE_CONTENT);
			}
		}
	}

	/**
	 * Joins len question marks with commas through joinWithSeparator. For len 0 it returns null,
	 * which is why updateTracks calls it only for non-empty lists.
	 */
	private static String makePlaceholders(int len) {
		String ret = null;
		for (int i = 0; i < len; i++) {
			ret = TimeFormatter.joinWithSeparator(ret, "?", ",");
		}
		return ret;
	}

	/**
	 * Wraps a single insert in a batch. When exactly one result comes back, the new row id is
	 * parsed from its uri and stored in checkpoint.rowId, and the same object is returned. Any
	 * exception, or any other result count, returns null.
	 */
	public static CheckpointNotice insertCheckpoint(Context context,
			CheckpointNotice checkpoint) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues values = checkpoint.toContentValues();
		ops.add(ContentProviderOperation
				.newInsert(AppContract.RaceNotice.CONTENT_URI)
				.withValues(values).build());
		CheckpointNotice result = null;
		try {
			ContentProviderResult[] providerResults = context
					.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			if (providerResults.length == 1) {
				checkpoint.rowId = ContentUris
						.parseId(providerResults[0].uri);
				result = checkpoint;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The playlist row is operation 0 in the batch. Every later insert takes playlist_id from its
	 * result through withValueBackReference, so it must stay first, and the back reference is set
	 * after withValues, which would otherwise replace it. The playlist and history
	 * values share one timestamp. Any exception returns false.
	 */
	public static boolean insertPlaylist(Context context,
			PlaybackSession playlist) {
		long now = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues values = playlist.toContentValuesAt(now);
		ops.add(ContentProviderOperation
				.newInsert(AppContract.Playlist.CONTENT_URI)
				.withValues(values).build());
		// Each music_playlist row takes its playlist_id from operation 0, the playlist insert.
		for (ContentValues musicPlaylistValues : playlist.getPlaylistValues()) {
			ops.add(ContentProviderOperation
					.newInsert(AppContract.MusicPlaylist.CONTENT_URI)
					.withValues(musicPlaylistValues)
					.withValueBackReference("playlist_id", 0).build());
		}
		values = playlist.toRecordValues(now);
		ops.add(ContentProviderOperation
				.newInsert(AppContract.RunHistory.CONTENT_URI)
				.withValues(values)
				.withValueBackReference("playlist_id", 0).build());
		for (ContentValues bpmGraphPointValues : playlist.getPointValues()) {
			ops.add(ContentProviderOperation
					.newInsert(AppContract.BpmGraphPoint.CONTENT_URI)
					.withValues(bpmGraphPointValues)
					.withValueBackReference("playlist_id", 0).build());
		}
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * For each row, four deletes are queued: the playlist by id path, then its music_playlist,
	 * run_history and graph point rows by playlist_id. They all go in one batch, and any exception
	 * returns false.
	 */
	public static boolean deletePlaylists(Context context, List<HistoryRow> rows) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (HistoryRow row : rows) {
			ExerciseSession playlistSession = row.getSession();
			String[] selectionArgs = new String[] { Long
					.toString(playlistSession.sessionId) };
			Uri.Builder builder = AppContract.Playlist.CONTENT_URI.buildUpon();
			builder.appendPath(Long.toString(playlistSession.sessionId));
			ops.add(ContentProviderOperation.newDelete(builder.build()).build());
			ops.add(ContentProviderOperation
					.newDelete(AppContract.MusicPlaylist.CONTENT_URI)
					.withSelection(
							"playlist_id = ?",
							selectionArgs).build());
			ops.add(ContentProviderOperation
					.newDelete(AppContract.RunHistory.CONTENT_URI)
					.withSelection(
							"playlist_id = ?",
							selectionArgs).build());
			ops.add(ContentProviderOperation
					.newDelete(AppContract.BpmGraphPoint.CONTENT_URI)
					.withSelection(
							"playlist_id = ?",
							selectionArgs).build());
		}
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The extension is lowercased, so "Song.WAV" matches. filePath must not be null, because
	 * getFileExtension calls split on it, whereas isDsdFile checks for empty input first.
	 */
	public static boolean isWavFile(String filePath, String mimeType) {
		return TextUtils.equals(getFileExtension(filePath).toLowerCase(),
				"wav") || WAV_MIME_TYPES.contains(mimeType);
	}

	/**
	 * Takes the piece after the last dot. "/music/song.flac" gives "flac". With no dot the whole
	 * path comes back, so "/music/song" gives itself, and "/a.b/song" gives "b/song". "song."
	 * gives "song" because split drops trailing empty pieces. "." splits to an empty array and
	 * gives "".
	 */
	public static String getFileExtension(String filePath) {
		String fileExtension = "";
		String filePaths[] = filePath.split("\\.");
		if (filePaths.length > 0) {
			fileExtension = filePaths[filePaths.length - 1];
		}
		return fileExtension;
	}

	/**
	 * Most recently used playlist first; a null cursor gives an empty list.
	 */
	public static List<HistoryRow> getPlaylists(Context context) {
		List<HistoryRow> resultList = new ArrayList<HistoryRow>();
		Cursor cursor = context.getContentResolver().query(
				AppContract.Playlist.CONTENT_URI, null,
				null, null, "last_use_time DESC");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ExerciseSession session = new ExerciseSession();
				session.readFromCursor(cursor);
				resultList.add(new HistoryRow(session));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return resultList;
	}

	/**
	 * Sent by updateIfNeeded and received again by ActionReceiver as OBSERVE_CONTENT.
	 */
	public static Intent createNeedUpdateIntent() {
		return new Intent("DataManager.ACTION_NEED_UPDATE_DATABASE");
	}

	/**
	 * Runs on handlerThread's looper, so its messages and the ContentObserver callbacks never
	 * overlap.
	 */
	private class UpdateHandler extends Handler {

		public static final int SEARCH_TRACK = 0x1000;

		public static final int UPDATE_AUDIO_DATA = 0x1001;

		public static final int OBSERVE_CONTENT = 0x1002;

		public UpdateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// ACTION_FIND_TRACK is broadcast every time; EXTRA_FIND_TRACK is present only when a
			// track was found.
			if (msg.what == SEARCH_TRACK) {
				Bundle extras = msg.getData();
				TrackRow searchTrack = findTrackByBpm(
								context,
								extras.getInt("DataManager.EXTRA_SEARCH_BPM", 0),
								(HashMap<String, String>) extras
										.getSerializable("DataManager.EXTRA_IGNORE_FILE_MAP"));
				Intent intent = new Intent("DataManager.ACTION_FIND_TRACK");
				if (searchTrack != null) {
					intent.putExtra("DataManager.EXTRA_FIND_TRACK", searchTrack);
				}
				sendBroadcast(intent);
			} else if (msg.what == UPDATE_AUDIO_DATA) {
				final Bundle extras = msg.getData();
				syncDatabase(
						context,
						extras.getBoolean(
								"DataManager.EXTRA_SYNC_DATABASE", false));
			} else if (msg.what == OBSERVE_CONTENT) {
				// Nothing is done while state is STATE_UPDATE. Otherwise needsUpdate is latched
				// true and ACTION_DETECT_UPDATE_DATABASE is broadcast. This completes the chain
				// updateIfNeeded, ACTION_NEED_UPDATE_DATABASE, ActionReceiver, OBSERVE_CONTENT.
				if (state == STATE_UPDATE) {
					return;
				}
				needsUpdate = true;
				sendBroadcast(
						new Intent("DataManager.ACTION_DETECT_UPDATE_DATABASE"));
			}
		}
	}

	/**
	 * Ordered by checkpoint_distance, nearest first.
	 */
	public static List<CheckpointNotice> getCheckpoints(Context context) {
		List<CheckpointNotice> resultList = new ArrayList<CheckpointNotice>();
		Cursor cursor = context.getContentResolver().query(
				AppContract.RaceNotice.CONTENT_URI, null, null, null,
				"checkpoint_distance ASC");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				CheckpointNotice checkpoint = new CheckpointNotice();
				checkpoint.readFromCursor(cursor);
				resultList.add(checkpoint);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return resultList;
	}

	/**
	 * Null or empty paths return false, so countAudioFiles and syncDatabase count rows with no
	 * DATA path as non-DSD.
	 */
	public static boolean isDsdFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return false;
		}
		return DSD_EXTENSIONS.contains(getFileExtension(filePath));
	}

	/**
	 * Applies the same filter as syncDatabase, which is music rows minus DSD files, so its count
	 * is comparable with countTracks. A null cursor gives 0.
	 */
	public static int countAudioFiles(Context context) {
		ContentResolver resolver = context.getContentResolver();

		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + " != ?",
				new String[] { "0" }, null);

		if (cursor == null) {
			return 0;
		}

		int result = 0;
		if (cursor.moveToFirst()) {
			do {
				String filePath = cursor.getString(cursor
						.getColumnIndex(MediaStore.MediaColumns.DATA));
				if (!isDsdFile(filePath)) {
					result++;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

	/**
	 * Counts every music_bpm row, excluded or not; needsDatabaseUpdate compares this with the
	 * device count.
	 */
	public static int countTracks(Context context) {
		Cursor cursor = context.getContentResolver().query(
				AppContract.MusicBpm.CONTENT_URI,
				new String[] { "track_id" }, null, null,
				null);
		if (cursor == null) {
			return 0;
		}

		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Only rows with is_exclude = 0.
	 */
	public static int countIncludedTracks(Context context) {
		Cursor cursor = context
				.getContentResolver()
				.query(AppContract.MusicBpm.CONTENT_URI,
						new String[] { "track_id" },
						"is_exclude = 0", null, null);
		if (cursor == null) {
			return 0;
		}

		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * Included rows that have a nonzero bpm_auto or are flagged is_broken_file = 1.
	 */
	public static int countAutoBpmTracks(Context context) {
		Cursor cursor = context.getContentResolver().query(
				AppContract.MusicBpm.CONTENT_URI,
				new String[] { "track_id" },
				"is_exclude = 0 AND (bpm_auto != 0 OR is_broken_file = 1)", null,
				null);
		if (cursor == null) {
			return 0;
		}

		int result = cursor.getCount();
		cursor.close();
		return result;
	}

	/**
	 * 再読込みの必要があればBrodcastを飛ばす
	 */
	private void updateIfNeeded() {
		// A needsUpdate already set to true skips the MediaStore scan. While the flag stays true,
		// each call sends the broadcast again.
		if (!needsUpdate) {
			needsUpdate = needsDatabaseUpdate(context);
		}
		if (needsUpdate) {
			sendBroadcast(createNeedUpdateIntent());
		}
	}

	/** Artist名をKeyとしたMap */
	private final Map<String, Artist> artistsByName = new HashMap<String, Artist>();
	
	/** Album名をKeyとしたMap */
	private final Map<String, Album> albumsByName = new HashMap<String, Album>();
	
	/** TrackIdをKeyとしたMap */
	private final Map<String, TrackRow> tracksById = new HashMap<String, TrackRow>();

	/**
	 * キャッシュをクリアする
	 */
	private void clearCaches() {
		// deleteObservers is called on each cached object before its map is emptied; only
		// syncDatabase fills the maps again.
		for (Artist artist : artistsByName.values()) {
			artist.deleteObservers();
		}
		artistsByName.clear();
		for (Album album : albumsByName.values()) {
			album.deleteObservers();
		}
		albumsByName.clear();
		for (TrackRow t : tracksById.values()) {
			t.deleteObservers();
		}
		tracksById.clear();
	}

	/**
	 * Exactly the three actions ActionReceiver handles.
	 */
	private IntentFilter createActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("DataManager.ACTION_SEARCH_TRACK");
		filter.addAction("DataManager.ACTION_UPDATE_AUDIO_DATA");
		filter.addAction("DataManager.ACTION_NEED_UPDATE_DATABASE");
		return filter;
	}

	/** 
	 * Audioのバージョンが変わっているか調べる
	 */
	private boolean needsDatabaseUpdate(Context context) {
		// Without storage permission an update is always reported.
		if (!PermissionHelper.getInstance().hasStoragePermissions(context)) {
			return true;
		}
		ContentResolver resolver = context.getContentResolver();

		// Newest first, so the first non-DSD row holds the latest DATE_MODIFIED.
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
				MediaStore.MediaColumns.DATE_MODIFIED + " DESC ");

		int audioCount = 0;
		long manifestLastModified = 0;

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String filePath = cursor.getString(cursor
						.getColumnIndex(MediaStore.MediaColumns.DATA));
				if (!isDsdFile(filePath)) {
					audioCount++;
					if (manifestLastModified == 0) {
						manifestLastModified = cursor.getLong(cursor
								.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
					}
				}
			} while (cursor.moveToNext());
		}

		if (cursor != null) {
			cursor.close();
		}

		// An added or removed file changes the count; a retagged or replaced file changes the
		// newest stamp, which is compared with the value syncDatabase stored on its last sync run.
		if (audioCount != countTracks(context)) {
			return true;
		}

		long lastModified = AppPreferences.getDeviceDataLastModified(context);
		return manifestLastModified != lastModified;
	}

	/**
	 * 状態
	 */
	private int state = STATE_NORMAL;
	/**
	 * 読み込み中
	 */
	public boolean updating;

	/**
	 * These four are created in start and released in stopListening.
	 */
	private ContentObserver contentObserver;
	private ActionReceiver actionReceiver;
	private HandlerThread handlerThread;
	private UpdateHandler updateHandler;

	/**
	 * DBが変更されている
	 */
	private boolean needsUpdate;

	/**
	 * Playlist rows are read in music_index order and graph points in value order, with each value
	 * converted according to isRunDistance. Track references come from tracksById, so they stay
	 * null before the first syncDatabase or for files that are no longer on the device. Graph
	 * points are split into favorite and plain BPM lists by their favorite flag.
	 */
	public ExerciseSession loadPlaylistDetails(Context context,
			ExerciseSession playlist) {
		ContentResolver resolver = context.getContentResolver();
		String[] selectionArgs = new String[] { Long
				.toString(playlist.sessionId) };
		// プレイリスト情報
		List<RangeEntry> playlistPoints = new ArrayList<RangeEntry>();
		Cursor cursor = resolver.query(AppContract.MusicPlaylist.CONTENT_URI,
				null, "playlist_id = ?", selectionArgs,
				"music_index");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				RangeEntry playlistPoint = new RangeEntry(0.0F, 0);
				playlistPoint.readFromCursorConverted(cursor,
						playlist.isRunDistance());
				if (playlistPoint.trackId != null) {
					playlistPoint.track = getTrack(playlistPoint.trackId);
				}
				playlistPoints.add(playlistPoint);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		playlist.setPlaylistPoints(playlistPoints);
		// グラフ表示用
		List<GraphPoint> bpmPoints = new ArrayList<GraphPoint>();
		List<GraphPoint> favoritePoints = new ArrayList<GraphPoint>();
		cursor = resolver.query(AppContract.BpmGraphPoint.CONTENT_URI, null,
				"playlist_id = ?", selectionArgs,
				"value");
		if (cursor != null && cursor.moveToFirst()) {
			do {
				GraphPoint graphPoint = new GraphPoint(0.0F, 0);
				graphPoint.readFromCursorConverted(cursor,
						playlist.isRunDistance());
				if (graphPoint.trackId != null) {
					graphPoint.track = getTrack(
							graphPoint.trackId);
				}
				if (graphPoint.favorite) {
					favoritePoints.add(graphPoint);
				} else {
					bpmPoints.add(graphPoint);
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		playlist.setBpmPoints(bpmPoints);
		playlist.setFavoritePoints(favoritePoints);
		return playlist;
	}

	/**
	 * Keys are MediaStore DATA paths. Returns null before the first rebuild or for unknown paths.
	 */
	public TrackRow getTrack(String fileId) {
		return this.tracksById.get(fileId);
	}

	/**
	 * hasBpmTracks is checked first, so the widening search starts only when at least one included
	 * track has a BPM. A null map is replaced with an empty one, and the first window is plus or
	 * minus 3.
	 */
	private TrackRow findTrackByBpm(Context context, int bpm,
			Map<String, String> ignoreFiles) {
		if (!hasBpmTracks(context)) {
			return null;
		}
		if (ignoreFiles == null) {
			ignoreFiles = new HashMap<String, String>();
		}
		return findTrackByBpmRange(context, bpm, 3, ignoreFiles);
	}

	/**
	 * bpm±rangeの曲をランダムに探し、見つからなければ範囲を広げて再検索する
	 */
	private TrackRow findTrackByBpmRange(Context context, int bpm, int range,
			Map<String, String> ignoreFiles) {
		// The search gives up only when the window runs past both 0 and 1000. For bpm 120 the
		// windows are 117..123, then 114..126, and so on, growing by 3 each time. Once range
		// passes 120 the lower end is clamped to 0. The method returns null at range 882, the
		// first step where 120 - 882 < 0 and 120 + 882 > 1000. Every widening is one more
		// recursive call, so that example nests 294 deep.
		int min = bpm - range;
		int max = Math.abs(bpm + range);
		if ((min < 0) && (1000 < max)) {
			return null;
		}
		min = (min < 0) ? 0 : min;
		max = (1000 < max) ? 1000 : max;
		Cursor cursor = context.getContentResolver().query(
				AppContract.MusicBpm.CONTENT_URI,
				new String[] { "track_id" },
				"is_exclude = 0 AND bpm != 0 AND bpm BETWEEN ? AND ?",
				new String[] { Integer.toString(min), Integer.toString(max) },
				"random()");
		if (cursor != null && cursor.getCount() > 0) {
			TrackRow track = null;
			cursor.moveToFirst();
			do {
				String filePath = cursor.getString(cursor
						.getColumnIndex("track_id"));
				// Paths already in ignoreFiles are skipped. Paths tried without a usable file are
				// added to ignoreFiles, which is the caller's map, so wider queries skip them as
				// well.
				if (ignoreFiles.containsKey(filePath)) {
					continue;
				}
				TrackRow candidate = getTrack(filePath);
				// A row is used only when it is in tracksById and its file exists.
				if (candidate != null && candidate.fileExists()) {
					track = candidate;
					break;
				}
				ignoreFiles.put(filePath, filePath);
			} while (cursor.moveToNext());
			cursor.close();
			if (track != null) {
				return track;
			}
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Nothing usable was found in this window: an empty cursor, a null cursor or only skipped
		// paths.
		int nextRange = range + 3;
		return findTrackByBpmRange(context, bpm, nextRange, ignoreFiles);
	}

	/**
	 * Run history rows of one playlist, newest save_time first.
	 */
	public static List<RunHistoryRow> getPlaylistTracks(Context context,
			long playlistId) {
		List<RunHistoryRow> resultList = new ArrayList<RunHistoryRow>();
		Cursor cursor;
		cursor = context.getContentResolver().query(
				AppContract.RunHistory.CONTENT_URI, null,
				"playlist_id = ?",
				new String[] { Long.toString(playlistId) },
				"save_time DESC");

		if (cursor != null && cursor.moveToFirst()) {
			do {
				RunHistoryRow history = new RunHistoryRow();
				history.readCursor(cursor);
				resultList.add(history);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return resultList;
	}

	/**
	 * The broadcast goes out only on a real change, so repeated calls with the same state stay
	 * silent.
	 */
	private void setState(int state) {
		if (this.state != state) {
			this.state = state;
			Intent intent = new Intent("DataManager.ACTION_UPDATE_STATE");
			intent.putExtra("DataManager.EXTRA_STATE", this.state);
			sendBroadcast(intent);
		}
	}

	/**
	 * Audioの一覧を読み込み、キャッシュを作り直す
	 * syncがtrueの場合はMusicBpmも更新する
	 * 
	 * 1.
	 * Deviceにあって、MusicBpmにもある：MusicBpmのデータを利用
	 * 2.
	 * Deviceにないけど、MusicBpmにある：MusicBpmから削除
	 * 3.
	 * Deviceにあって、MusicBpmにない：MusicBpmに追加
	 */
	private void syncDatabase(Context context, boolean sync) {
		// The lock is on this manager. All of the work below, including provider writes, happens
		// while it is held.
		synchronized (this) {
			updating = true;
			// A call made while state is not STATE_NORMAL returns without any broadcast.
			if (state != STATE_NORMAL) {
				return;
			}
			setState(STATE_UPDATE);

			ContentResolver resolver = context.getContentResolver();

			Cursor cursor = resolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Audio.Media.IS_MUSIC + " != ?",
					new String[] { "0" }, null);
			// No music rows, or no cursor. With sync, music_bpm is emptied only when a cursor came
			// back empty, and needsUpdate is cleared. Without sync, needsUpdate is true when
			// music_bpm still has rows. In both cases the caches are emptied and completion is
			// broadcast.
			if (cursor == null || !cursor.moveToFirst()) {
				if (sync) {
					if (cursor != null) {
						context.getContentResolver().delete(
								AppContract.MusicBpm.CONTENT_URI, null,
								null);
					}
					needsUpdate = false;
				} else {
					needsUpdate = (countTracks(context) != 0);
				}
				if (cursor != null) {
					cursor.close();
				}
				clearCaches();
				sendBroadcast(new Intent("DataManager.ACTION_UPDATE_COMPLETE"));
				setState(STATE_NORMAL);
				return;
			}

			// Rewinds to the row the check above already reached.
			cursor.moveToFirst();

			// MusicBpmに登録済みのTrack（残ったものが2.）
			Map<String, TrackRow> existingTracksMap = getTracksMap(context);
			// 3.
			// Audioにあるけど、MusicBpmにない
			List<TrackRow> trackRowList = new ArrayList<TrackRow>();

			// Dedupes rows that share a DATA path. Each path matched in existingTracksMap is
			// removed from it, so what remains at the end is case 2.
			HashMap<String, TrackRow> trackRowHashMap = new HashMap<String, TrackRow>();
			HashMap<String, Album> albumHashMap = new HashMap<String, Album>();
			HashMap<String, Artist> artistHashMap = new HashMap<String, Artist>();
			boolean existsUpdates = false;
			do {
				String fileId = cursor.getString(cursor
						.getColumnIndex(MediaStore.MediaColumns.DATA));

				// continue inside do-while still runs the moveToNext condition.
				if (isDsdFile(fileId)) {
					continue;
				}

				// メモリキャッシュ
				TrackRow trackRow = trackRowHashMap.get(fileId);
				if (trackRow == null) {
					// DBキャッシュ
					trackRow = existingTracksMap.get(fileId);
					if (trackRow == null) {
						// 3.
						if (sync) {
							trackRow = new TrackRow();
							// 後でまとめてInsert
							trackRowList.add(trackRow);
						} else {
							existsUpdates = true;
							continue;
						}
					} else {
						// 1.
						existingTracksMap.remove(fileId);
					}
					trackRowHashMap.put(fileId, trackRow);
				}
				// Both reused music_bpm rows and new rows take the current MediaStore columns
				// here; new rows get their insert values from this.
				trackRow.readMediaCursor(cursor);

				// Albums and artists are keyed by the ALBUM and ARTIST name columns, so albums
				// with the same name under different artists share one Album. setIncludedAndNotify
				// runs for every row, so the album keeps the value computed for its last row.
				String albumName = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
				Album album = albumHashMap.get(albumName);
				if (album == null) {
					// Album名に対応するAlbumが無ければ作成
					album = new Album();
					albumHashMap.put(albumName, album);
				}
				album.loadFromCursor(cursor);
				// AlbumにTrackを登録
				album.addTrack(trackRow);

				String artistName = cursor
						.getString(cursor
								.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
				Artist artist = artistHashMap.get(artistName);
				if (artist == null) {
					// Artist名に対応するArtistが無ければ作成
					artist = new Artist();
					artistHashMap.put(artistName, artist);
				}
				artist.loadFromCursor(cursor);
				// ArtistにAlbumを登録
				artist.addAlbum(album);
				// Albumを除外判定
				album.setIncludedAndNotify(album.isIncludedFor(artist));
			} while (cursor.moveToNext());

			cursor.close();

			// The old caches are replaced only after the whole scan, so the getters see the
			// previous library until now.
			clearCaches();
			artistsByName.putAll(artistHashMap);
			albumsByName.putAll(albumHashMap);
			tracksById.putAll(trackRowHashMap);
			
			// Album art is decoded again after a rebuild.
			if (bitmapCache != null) {
				bitmapCache.evictAll();
			}
			
			// addMediaSize is the size of the rebuilt track map, counting matched and new tracks;
			// delSongSize is the number of music_bpm rows left unmatched.
			int addMediaSize = trackRowHashMap.size();
			int delSongSize = existingTracksMap.size();
			
			if (sync) {
				// With no tracks left, for example when only DSD files remain, every music_bpm row
				// is deleted.
				if (addMediaSize == 0) {
					context.getContentResolver().delete(
							AppContract.MusicBpm.CONTENT_URI, null, null);
				} else {
					// 2.
					if (delSongSize > 0) {
						for (TrackRow trackRow : existingTracksMap.values()) {
							Uri.Builder builder = AppContract.MusicBpm.CONTENT_URI
									.buildUpon();
							// Each stale row is deleted by its own id path.
							Uri uri = builder.appendPath(Long
									.toString(trackRow.rowId)).build();
							context.getContentResolver().delete(uri, null,
									null);
						}
					}
					// 3.
					if (trackRowList.size() > 0) {
						List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
						for (TrackRow trackRow : trackRowList) {
							contentValuesList.add(trackRow.toContentValues());
						}
						// All new rows go in one bulkInsert.
						context.getContentResolver().bulkInsert(
								AppContract.MusicBpm.CONTENT_URI,
								contentValuesList.toArray(new ContentValues[0]));
					}
				}

				needsUpdate = false;

				// Repeats the newest non-DSD DATE_MODIFIED rule of needsDatabaseUpdate and saves
				// the result, so the next check compares against this stamp. When no such row
				// exists, 0 is saved.
				cursor = resolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
						MediaStore.Audio.Media.IS_MUSIC + " != 0",
						null,
						MediaStore.MediaColumns.DATE_MODIFIED + " DESC ");
				long modifiedDate = 0L;
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String filePath = cursor
									.getString(cursor
											.getColumnIndex(MediaStore.MediaColumns.DATA));
							if (!isDsdFile(filePath)) {
								modifiedDate = cursor
										.getLong(cursor
												.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
								break;
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
				AppPreferences.setDeviceDataLastModified(context, modifiedDate);
			} else {
				// Without sync, leftover music_bpm rows, or an empty library while music_bpm still
				// has rows, mean the table is out of step. updateIfNeeded still rescans when the
				// flag is false and broadcasts if needed.
				if (delSongSize > 0) {
					existsUpdates = true;
				}

				if (addMediaSize == 0) {
					if (countTracks(context) != 0) {
						existsUpdates = true;
					}
				}
				this.needsUpdate = existsUpdates;
				updateIfNeeded();
			}
			// Both the sync and non-sync paths end with the complete broadcast and a return to
			// STATE_NORMAL.
			sendBroadcast(new Intent("DataManager.ACTION_UPDATE_COMPLETE"));
			setState(STATE_NORMAL);
		}
	}

	/**
	 * Passes a null artist to getTracksOfAlbumByArtist.
	 */
	public List<TrackRow> getTracksOfAlbum(Album album) {
		return getTracksOfAlbumByArtist(album, null);
	}

	/**
	 * albumに属するTracksを返す
	 * 
	 * @param artist
	 *            アーティスト。nullがありえる
	 */
	public List<TrackRow> getTracksOfAlbumByArtist(Album album, Artist artist) {
		// The tracks Album.getTracksFor picks for this artist, ordered by track number.
		return TrackRow.sortByTrackNumber(album.getTracksFor(artist)
				.toArray(new TrackRow[0]));
	}

	/**
	 * When tracksById holds a track with the same path, the cached object's values are written
	 * instead of the argument's. True only when exactly one row with that track_id changed; an
	 * empty path or values without track_id return false.
	 */
	public boolean updateTrack(TrackRow track) {
		TrackRow oldTrack = this.getTrack(track.getFilePath());
		if (oldTrack != null) {
			track = oldTrack;
		}

		ContentValues values = track.toContentValues();
		if (!TextUtils.isEmpty(track.getFilePath())
				&& values.containsKey("track_id")) {
			return (context.getContentResolver().update(
					AppContract.MusicBpm.CONTENT_URI, values,
					"track_id = ?",
					new String[] { track.getFilePath() }) == 1);
		}
		return false;
	}

	/**
	 * The sorted list is stored on the artist on first use and reused after that. Collator.PRIMARY
	 * compares base letters only, so case and accent differences do not change the order. Each
	 * rebuild creates new Artist objects, so the stored list lasts until the next syncDatabase.
	 */
	public List<Album> getAlbumsOfArtist(Artist artist) {
		if (artist.albums == null) {
			Collator hiraganaSortComparator = Collator
					.getInstance(Locale.getDefault());
			hiraganaSortComparator.setStrength(Collator.PRIMARY);
			artist.albums = Album.sortAlbums(artist.getAlbumsByName().values().toArray(
					new Album[0]), hiraganaSortComparator);
		}
		return artist.albums;
	}

	/**
	 * Reads every music_bpm row, keyed by file path; if two rows share a path, the later one
	 * replaces the earlier.
	 */
	public static Map<String, TrackRow> getTracksMap(Context context) {
		Map<String, TrackRow> dbMap = new HashMap<String, TrackRow>();
		Cursor cursor = context.getContentResolver().query(
				AppContract.MusicBpm.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					TrackRow trackRow = new TrackRow();
					trackRow.readDbCursor(cursor);
					dbMap.put(trackRow.getFilePath(), trackRow);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return dbMap;
	}

	/**
	 * The included music_bpm rows (is_exclude = 0, the set countIncludedTracks counts), in no
	 * particular order.
	 */
	public static List<TrackRow> getAllTracks(Context context) {
		List<TrackRow> tracks = new ArrayList<TrackRow>();
		for (TrackRow track : getTracksMap(context).values()) {
			if (track.isAnalyzable()) {
				tracks.add(track);
			}
		}
		return tracks;
	}

	/**
	 * Updates the row addressed by checkpoint.rowId. True means no exception was thrown, not that
	 * a row changed.
	 */
	public static boolean updateCheckpoint(Context context,
			CheckpointNotice checkpoint) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues values = checkpoint.toContentValues();
		Uri.Builder builder = AppContract.RaceNotice.CONTENT_URI.buildUpon();
		Uri uri = builder.appendPath(Long.toString(checkpoint.rowId)).build();
		ops.add(ContentProviderOperation.newUpdate(uri).withValues(values)
				.build());
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Refreshes the existing playlist row and adds a new run_history row stamped with the same
	 * time. Unlike insertPlaylist, no back reference is used; the history values come entirely
	 * from toRecordValues.
	 */
	public static boolean updatePlaylist(Context context,
			PlaybackSession playlist) {
		long now = System.currentTimeMillis();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentValues values = playlist.toUpdateValues(now);
		Uri.Builder builder = AppContract.Playlist.CONTENT_URI.buildUpon();
		Uri uri = builder.appendPath(Long.toString(playlist.sessionId)).build();
		ops.add(ContentProviderOperation.newUpdate(uri).withValues(values)
				.build());
		values = playlist.toRecordValues(now);
		ops.add(ContentProviderOperation
				.newInsert(AppContract.RunHistory.CONTENT_URI).withValues(values)
				.build());
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * One delete per history row, addressed by rowId, all in a single batch.
	 */
	public static boolean deletePlaylistTracks(Context context,
			List<RunHistoryRow> deletePlaylistDetails) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (RunHistoryRow detail : deletePlaylistDetails) {
			Uri.Builder builder = AppContract.RunHistory.CONTENT_URI.buildUpon();
			Uri uri = builder.appendPath(Long.toString(detail.rowId)).build();
			ops.add(ContentProviderOperation.newDelete(uri).build());
		}
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * One delete per checkpoint, addressed by rowId, all in a single batch.
	 */
	public static boolean deleteCheckpoints(Context context,
			List<CheckpointNotice> deleteCheckpoints) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (CheckpointNotice checkpoint : deleteCheckpoints) {
			Uri.Builder builder = AppContract.RaceNotice.CONTENT_URI.buildUpon();
			Uri uri = builder.appendPath(Long.toString(checkpoint.rowId)).build();
			ops.add(ContentProviderOperation.newDelete(uri).build());
		}
		boolean result = false;
		try {
			context.getContentResolver().applyBatch("com.renvetro.audio.jram.AppContentProvider", ops);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The ContentObserver is given updateHandler, so onChange and the queued messages all run one
	 * at a time on the single HandlerThread. RECEIVER_NOT_EXPORTED exists from API 33 and stops
	 * other apps from sending to this receiver; below that, the app's signature permission does.
	 */
	@Override
	protected void start() {
		// The thread must be started before getLooper can return its looper.
		this.handlerThread = new HandlerThread("RunManager.HandlerThread");
		handlerThread.start();
		this.updateHandler = new UpdateHandler(handlerThread.getLooper());
		actionReceiver = new ActionReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(actionReceiver, createActionFilter(),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(actionReceiver, createActionFilter(),
					RECEIVER_PERMISSION, null);
		}

		contentObserver = new ContentObserver(updateHandler) {

			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				updateIfNeeded();
			}
		};
		// notifyForDescendants is true, so changes to single item uris under the audio table also
		// call onChange.
		context.getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true,
				contentObserver);
	}

	/**
	 * Builds a new title-sorted list on each call from the current cache, using a PRIMARY-strength
	 * collator for the default locale.
	 */
	public List<TrackRow> getTracks() {
		Collator hiraganaSortComparator = Collator
				.getInstance(Locale.getDefault());
		hiraganaSortComparator.setStrength(Collator.PRIMARY);
		return TrackRow.sortByTitle(this.tracksById.values().toArray(
				new TrackRow[0]), hiraganaSortComparator);
	}

	/**
	 * STATE_NORMAL or STATE_UPDATE; each change is also broadcast by setState.
	 */
	public int getState() {
		return state;
	}

	public Artist getArtist(String artistName) {
		return this.artistsByName.get(artistName);
	}

	public Album getAlbum(String albumName) {
		return this.albumsByName.get(albumName);
	}

	/**
	 * Must follow start. The receiver and observer go first so nothing new is queued, then pending
	 * messages are dropped and the thread is quit. A second call fails, because unregisterReceiver
	 * throws IllegalArgumentException for a receiver that is not registered.
	 */
	public void stopListening() {
		context.unregisterReceiver(actionReceiver);
		context.getContentResolver().unregisterContentObserver(contentObserver);
		// pendingメッセージ中止
		this.updateHandler.removeCallbacksAndMessages(null);
		this.updateHandler = null;
		if (this.handlerThread.isAlive()) {
			this.handlerThread.quit();
		}
		this.handlerThread = null;
	}
	
	
	/**
	 * Set by syncDatabase, updateIfNeeded and OBSERVE_CONTENT.
	 */
	public boolean needsUpdate() {
		return this.needsUpdate;
	}
	
	/**
	 * New sorted list of cached artists on each call, using the same collator rule as getTracks.
	 */
	public List<Artist> getArtists() {
		Collator hiraganaSortComparator = Collator
				.getInstance(Locale.getDefault());
		hiraganaSortComparator.setStrength(Collator.PRIMARY);
		return Artist.sortArtists(this.artistsByName.values().toArray(
				new Artist[0]), hiraganaSortComparator);
	}

	/**
	 * All cached albums, sorted with the same collator rule; albums are keyed by name only.
	 */
	public List<Album> getAlbums() {
		Collator hiraganaSortComparator = Collator
				.getInstance(Locale.getDefault());
		hiraganaSortComparator.setStrength(Collator.PRIMARY);
		return Album.sortAlbums(this.albumsByName.values().toArray(
				new Album[0]), hiraganaSortComparator);
	}

	/**
	 * Same filter as the BPM search without the range, so a true result means the widening search
	 * has candidates.
	 */
	public boolean hasBpmTracks(Context context) {
		Cursor cursor = context.getContentResolver()
				.query(AppContract.MusicBpm.CONTENT_URI,
						new String[] { "track_id" },
						"is_exclude = 0 AND bpm != 0",
						null, null);
		if (cursor == null) {
			return false;
		}
		int count = cursor.getCount();
		cursor.close();
		return (count > 0);
	}

	/**
	 * 解析済の曲が存在するか？
	 * @param context コンテキスト
	 * @return trueの場合は解析済あり
	 */
	public boolean hasAnalyzedTrack(Context context) {
		// Reads the in-memory cache, not the database, so it returns false before the first
		// rebuild.
		for (TrackRow trackRow : tracksById.values()) {
			if(trackRow.getBpm() != 0 && trackRow.isIncluded()) {
				return true;
			}
		}
		return false;
	}
}
