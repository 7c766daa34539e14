/*
 * Exposes six SQLite tables through a content provider. A static UriMatcher accepts either a bare
 * table path or a table path followed by a numeric row id. The first path segment is used directly
 * as the table name. A second segment becomes an _id = ? condition placed before the caller's
 * selection. DatabaseHelper creates the schema when the database file is first opened, and
 * onCreate must build the helper before any other method runs. Writes notify observers of the
 * affected URI, and cursors from query watch the request URI.
 */
package com.renvetro.btsport.model.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * データベースマネージャ
 */
public class AppContentProvider extends ContentProvider {
	public static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// DBを作成する。かつ、バージョン1とする。
			super(context, "JVC_App.db", null, 1);
		}

		/**
		 * Runs only when the database file does not yet exist, so tables and indexes added here
		 * reach newly created files only. The CREATE INDEX statements have no IF NOT EXISTS, so
		 * this body relies on running once against an empty file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// プレイリスト
			String sql = "CREATE TABLE IF NOT EXISTS playlist("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "last_use_time INTEGER NOT NULL,"
					+ "total REAL NOT NULL,"
					+ "is_run_distance INTEGER NOT NULL DEFAULT 1,"
					+ "bpm_base INTEGER NOT NULL,"
					+ "pitch_control REAL NOT NULL"
					+ ")";
			db.execSQL(sql);
			// プレイリスト楽曲
			sql = "CREATE TABLE IF NOT EXISTS music_playlist("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "playlist_id INTEGER NOT NULL,"
					+ "track_id TEXT NOT NULL,"
					+ "music_index INTEGER NOT NULL,"
					+ "is_favorite INTEGER NOT NULL DEFAULT 0,"
					+ "value_start REAL NOT NULL,"
					+ "value_end REAL NOT NULL"
					+ ")";
			db.execSQL(sql);

			// music_playlist rows belong to a playlist only through playlist_id, with no foreign
			// key, and this index serves selections on that column.
			sql = "CREATE INDEX music_playlist_index ON "
					+ "music_playlist("
					+ "playlist_id)";
			db.execSQL(sql);
			// 楽曲BPM
			sql = "CREATE TABLE IF NOT EXISTS music_bpm("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "track_id TEXT NOT NULL UNIQUE,"
					+ "artist_id TEXT NOT NULL,"
					+ "album_id TEXT NOT NULL,"
					+ "bpm_auto INTEGER NOT NULL DEFAULT 0,"
					+ "bpm_user INTEGER NOT NULL DEFAULT 0,"
					+ "bpm INTEGER NOT NULL DEFAULT 0,"
					+ "is_exclude INTEGER NOT NULL DEFAULT 0,"
					+ "is_user_create INTEGER NOT NULL DEFAULT 0,"
					+ "is_broken_file INTEGER NOT NULL DEFAULT 0"
					+ ")";
			db.execSQL(sql);

			// This is a composite index, so SQLite can use it for selections that constrain bpm,
			// optionally together with is_exclude and is_broken_file in that order.
			sql = "CREATE INDEX music_bpm_index ON "
					+ "music_bpm("
					+ "bpm,"
					+ "is_exclude,"
					+ "is_broken_file)";
			db.execSQL(sql);
			// 走行履歴
			sql = "CREATE TABLE IF NOT EXISTS run_history("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "playlist_id INTEGER NOT NULL,"
					+ "save_time INTEGER NOT NULL,"
					+ "total_distance REAL NOT NULL,"
					+ "total_time INTEGER NOT NULL,"
					+ "pace REAL NOT NULL,"
					+ "pitch_control REAL NOT NULL"
					+ ")";
			db.execSQL(sql);
			// レース通知履歴
			sql = "CREATE TABLE IF NOT EXISTS race_notice("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "checkpoint_distance REAL NOT NULL,"
					+ "checkpoint_time INTEGER NOT NULL,"
					+ "notice_time INTEGER NOT NULL"
					+ ")";
			db.execSQL(sql);
			// BPM/ペースグラフ用ポイント
			sql = "CREATE TABLE IF NOT EXISTS bpm_graph_point("
					+ BaseColumns._ID + " INTEGER NOT NULL PRIMARY KEY, "
					+ "playlist_id INTEGER NOT NULL,"
					+ "bpm INTEGER NOT NULL,"
					+ "value REAL NOT NULL,"
					+ "is_favorite INTEGER NOT NULL DEFAULT 0,"
					+ "track_id TEXT NOT NULL,"
					+ "is_pace_turning_point INTEGER NOT NULL DEFAULT 0"
					+ ")";
			db.execSQL(sql);

			sql = "CREATE INDEX bpm_graph_point_index ON "
					+ "bpm_graph_point("
					+ "playlist_id)";
			db.execSQL(sql);
		}

		/**
		 * Called only when a version higher than the stored one is passed to the constructor; with
		 * the version at 1 it is not reached, and it changes nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}


	/**
	 * Each table gets two codes: an even code for the bare table path and the next odd code for
	 * table/#. getType relies on this numbering, and the authority must equal the one in
	 * AppContract's CONTENT_URI strings.
	 */
	private static final UriMatcher uriMatcher;
	
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"playlist",
				0);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"playlist" + "/#",
				1);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"music_playlist",
				2);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"music_playlist" + "/#",
				3);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"music_bpm",
				4);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"music_bpm" + "/#",
				5);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"run_history",
				6);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"run_history" + "/#",
				7);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"race_notice",
				8);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"race_notice" + "/#",
				9);

		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"bpm_graph_point",
				10);
		uriMatcher.addURI("com.renvetro.audio.jram.AppContentProvider",
				"bpm_graph_point" + "/#",
				11);
	};

	/**
	 * データベースヘルパー
	 */
	private DatabaseHelper databaseHelper;

	/**
	 * whereにIDを追加
	 * @param uri リクエストURI
	 * @param where WHERE句
	 * @return IDを追加したWHERE句
	 */
	private String buildSelection(Uri uri, String where) {

		List<String> path = uri.getPathSegments();

		// validateUri has already run in every caller, so a path that is not one segment long is a
		// table plus a numeric id.
		if (path.size() == 1) {
			// IDによる検索でない場合、何もしない
			return where;
		} else {
			// Example: for .../playlist/5 with where "total > ?", the result is "_id = ? AND
			// (total > ?)"; with a null where it is just "_id = ?". The id placeholder always
			// comes first, matching the id at index 0 from buildSelectionArgs.
			if (null == where) {
				where = "";
			}
			else {
				where = " AND (" + where + ")";
			}
			// IDを追加
			where = BaseColumns._ID + " = ?" + where;
		}
		return where;
	}

	/**
	 * パラメータのチェック
	 * @param uri       リクエストuri
	 */
	private void validateUri(Uri uri) {
		// Rejects any URI whose authority or path matches none of the twelve patterns, for example
		// .../playlist/abc, because # matches digits only.
		if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("unknown uri : " + uri);
		}
	}

	/**
	 * whereArgsにIDを追加
	 * @param uri リクエストURI
	 * @param whereArgs  全て空の場合、IDのみセットする
	 * @return IDを追加したWHERE値
	 */
	private String[] buildSelectionArgs(Uri uri, String[] whereArgs) {

		List<String> path = uri.getPathSegments();
		if (path.size() == 1) {
			// IDによる検索でない場合、何もしない
			return whereArgs;
		}
		else if ((null == whereArgs) || (0 == whereArgs.length)) {
			// whereCluseにNULLをセットした場合
			return new String [] { path.get(1) };

		}
		else {
			String[] newWhereArgs = new String[whereArgs.length + 1];

			// IDを追加
			newWhereArgs[0] = path.get(1);

			System.arraycopy(whereArgs, 0, newWhereArgs, 1, whereArgs.length);

			return newWhereArgs;
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// SQLiteOpenHelper hands back the same cached connection each time. The insert, update and
		// delete calls that super.applyBatch makes on this provider therefore run inside this
		// transaction and commit or roll back together.
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

		OperationApplicationException exception = null;
		ContentProviderResult[] result = null;

		writableDatabase.beginTransaction();

		try {
			// The default implementation runs each operation in order through this provider's own
			// methods and resolves back-references to earlier results.
			result = super.applyBatch(operations);
			writableDatabase.setTransactionSuccessful();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure skips setTransactionSuccessful, so endTransaction rolls back every
			// earlier operation in the batch, and the caller receives an
			// OperationApplicationException.
			exception = new OperationApplicationException();
		}
		finally {
			writableDatabase.endTransaction();
		}

		// Rethrown only after endTransaction has run, so the transaction is always closed before
		// control leaves.
		if (null != exception) {
			throw exception;
		}

		return result;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// URIのチェック
		validateUri(uri);
		
		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

		List<String> path = uri.getPathSegments();

		String tableName = path.get(0);

		ContentResolver resolver = getContext().getContentResolver();

		int result = 0;

		// One transaction covers the whole array. If any insertOrThrow throws, for example on a
		// duplicate music_bpm track_id, the exception propagates, every row is rolled back and no
		// notification is sent.
		writableDatabase.beginTransaction();

		List<Uri> insertedUris = new ArrayList<Uri>();
		try {
			for (ContentValues value : values) {
				long id = writableDatabase.insertOrThrow(tableName, null, value);

				// Example: the table URI .../run_history with new id 42 gives .../run_history/42.
				Uri insertedUri = ContentUris.withAppendedId(uri, id);

				insertedUris.add(insertedUri);
				result++;
			}
			writableDatabase.setTransactionSuccessful();
		}
		finally {
			writableDatabase.endTransaction();
		}

		// 通知を送る, only once the rows are committed, so no observer hears of rows rolled back
		for (Uri insertedUri : insertedUris) {
			resolver.notifyChange(insertedUri, null);
		}

		// On success this equals values.length; an empty array commits nothing and returns 0.
		return result;

		
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		// URIのチェック
		validateUri(uri);

		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

		List<String> path = uri.getPathSegments();

		// テーブル名の取得
		String tableName = path.get(0);

		where = buildSelection(uri, where);

		whereArgs = buildSelectionArgs(uri, whereArgs);

		// The count comes from SQLite, and observers of the request URI are notified even when it
		// is 0.
		int result = writableDatabase.delete(tableName, where, whereArgs);

		// 通知を送る
		getContext().getContentResolver().notifyChange(uri, null);

		return result;

	}

	@Override
	public String getType(Uri uri) {
		
		String type = null;
		
		// Unlike validateUri, an unmatched URI does not throw here; it falls to the default branch
		// and yields null.
		switch (uriMatcher.match(uri)) {
			case 0:
				// dir types describe a URI that returns many rows; the item types on odd codes
				// describe a single row.
				type = "vnd.android.cursor.dir/playlist";
				break;
				
			case 1:
				type = "vnd.android.cursor.item/playlist";
				break;
				
			case 2:
				type = "vnd.android.cursor.dir/music_playlist";
				break;

			case 3:
				type = "vnd.android.cursor.item/music_playlist";
				break;

			case 4:
				type = "vnd.android.cursor.dir/music_bpm";
				break;

			case 5:
				type = "vnd.android.cursor.item/music_bpm";
				break;
				
			case 6:
				type = "vnd.android.cursor.dir/run_history";
				break;

			case 7:
				type = "vnd.android.cursor.item/run_history";
				break;

			case 8:
				type = "vnd.android.cursor.dir/race_notice";
				break;

			case 9:
				type = "vnd.android.cursor.item/race_notice";
				break;

			case 10:
				type = "vnd.android.cursor.dir/bpm_graph_point";
				break;

			case 11:
				type = "vnd.android.cursor.item/bpm_graph_point";
				break;
			default:
				break;
		}
		
		return type;
		
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// URIのチェック
		validateUri(uri);

		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

		List<String> path = uri.getPathSegments();

		String tableName = path.get(0);

		long id = writableDatabase.insertOrThrow(tableName, null, values);

		// The returned URI is a child of the table URI. Cursors from query, which watch
		// descendants of their URI, therefore hear this notification.
		Uri result = ContentUris.withAppendedId(uri, id);

		// 通知を送る
		getContext().getContentResolver().notifyChange(result, null);

		return result;

	}

	@Override
	public boolean onCreate() {

		// The constructor does not open the file. The first getReadableDatabase or
		// getWritableDatabase call opens it and, for a new file, runs DatabaseHelper.onCreate.
		databaseHelper = new DatabaseHelper(getContext());

		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {

		// URIのチェック
		validateUri(uri);

		SQLiteDatabase readableDatabase = databaseHelper.getReadableDatabase();

		List<String> path = uri.getPathSegments();

		// テーブル名の取得
		final String tableName = path.get(0);

		where = buildSelection(uri, where);

		whereArgs = buildSelectionArgs(uri, whereArgs);

		// A null projection returns all columns, and a null sortOrder leaves the row order to
		// SQLite. No grouping is applied.
		Cursor result =  readableDatabase.query(tableName, projection, where, whereArgs, null, null, sortOrder);

		// 通知の設定
		result.setNotificationUri(getContext().getContentResolver(), uri);

		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		// URIのチェック
		validateUri(uri);

		SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();

		List<String> path = uri.getPathSegments();

		// テーブル名の取得
		String tableName = path.get(0);

		where = buildSelection(uri, where);

		whereArgs = buildSelectionArgs(uri, whereArgs);

		// Because _id is the primary key, an item URI changes at most one row, and the returned
		// count reflects that.
		int result = writableDatabase.update(tableName, values, where, whereArgs);

		// 通知を送る
		getContext().getContentResolver().notifyChange(uri, null);

		// Observers of the request URI have already been notified, even when no row changed.
		return result;
	}
}
