/*
 * Publishes the content URIs that callers use to reach the provider's six tables, one class per
 * table. Each class is paired with a column interface that inherits _ID from BaseColumns. The
 * provider uses the path segment after the authority directly as the SQL table name, so these
 * paths must match the table names, and the authority must match the provider's UriMatcher.
 */
package com.renvetro.btsport.model.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * データベースコントラクト
 */
public final class AppContract {

	/**
	 * 全テーブル、コンテントプロバイダ共通のカラム定義
	 */
	public interface AppColumns extends BaseColumns {
	}

	/**
	 * プレイリストカラム定義
	 */
	public static interface PlaylistColumns extends AppColumns {
	}

	/**
	 * プレイリスト定義
	 */
	public static class Playlist implements PlaylistColumns {
		/**
		 * To address one playlist row, append its id with ContentUris.withAppendedId; the provider
		 * turns that id into an _id = ? condition.
		 */
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/playlist");
	}

	/**
	 * プレイリスト楽曲カラム定義
	 */
	public static interface MusicPlaylistColumns extends AppColumns {
	}

	/**
	 * プレイリスト楽曲定義
	 */
	public static class MusicPlaylist implements MusicPlaylistColumns {
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/music_playlist");
	}

	/**
	 * 楽曲BPMカラム定義
	 */
	public static interface MusicBpmColumns extends AppColumns {
	}

	/**
	 * 楽曲BPM定義
	 */
	public static class MusicBpm implements MusicBpmColumns {
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/music_bpm");
	}

	/**
	 * 走行履歴カラム定義
	 */
	public static interface RunHistoryColumns extends AppColumns {
	}

	/**
	 * 走行履歴定義
	 */
	public static class RunHistory implements RunHistoryColumns {
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/run_history");
	}

	/**
	 * レース通知履歴カラム定義
	 */
	public static interface RaceNoticeColumns extends AppColumns {
	}

	/**
	 * レース通知履歴定義
	 */
	public static class RaceNotice implements RaceNoticeColumns {
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/race_notice");
	}

	/**
	 * BPMグラフポイントカラム定義
	 */
	public static interface BpmGraphPointColumns extends AppColumns {
	}

	/**
	 * BPMグラフポイント定義
	 */
	public static class BpmGraphPoint implements BpmGraphPointColumns {
		/**
		 * Points for one playlist are selected with a condition on playlist_id, which the
		 * provider's bpm_graph_point index covers.
		 */
		public static Uri CONTENT_URI = Uri.parse(
				"content://com.renvetro.audio.jram.AppContentProvider/bpm_graph_point");
	}
}
