/*
 * Holds one audio track's media metadata together with the app's own per-track data: BPM values,
 * an inclusion flag, and user-created and broken-file markers. readMediaCursor fills the media
 * fields from a MediaStore-style cursor. readDbCursor fills the app fields from the app's table,
 * keyed by file path, and toContentValues writes them back. getBpm chooses between the detected
 * and the user BPM, and hasBpm, getBpmText, the BPM sort and bindView all build on it. bindView
 * styles the row for BPM work when the adapter is sortable; otherwise it styles by inclusion and
 * adds a checkbox that writes changes straight to the database.
 */
package com.renvetro.btsport.model.library;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 楽曲のアイテムを表す。
 */
public class TrackRow extends LibraryItem implements Cloneable {
    /**
     * Row id from the app's own table, set by readDbCursor; mediaId below comes from the media
     * cursor's "_id" instead.
     */
    public long rowId;
    public long mediaId;
    public String artist;
    public long artistId;
    public String album;
    public long albumId;
    public String title;
    /**
     * Length in milliseconds, as bindView converts it with TimeUnit.MILLISECONDS.
     */
    public int duration;
    public String filePath;
    /**
     * Boxed, so sortByTrackNumber calls compareTo on it; that sort needs it non-null on every
     * element.
     */
    public Integer trackNumber;
    /**
     * Read from is_broken_file; when no BPM is known it makes getBpmText return "!" instead of the
     * unknown-BPM text.
     */
    private boolean brokenFile;
    /**
     * When true, getBpm returns bpmUser even if it is 0, and bindView colors the BPM blue.
     */
    private boolean userCreated;
    /**
     * 0 means no value; the setters cap both BPM fields at 999, but readDbCursor takes the stored
     * numbers as they are.
     */
    private int bpmAuto = 0;
    private int bpmUser = 0;

    public static List<TrackRow> sortByTrackNumber(TrackRow[] items) {
        // Sorts the given array in place and returns a fixed-size list view over that same array,
        // so the caller's array ends up reordered.
        Arrays.sort(items, new Comparator<TrackRow>() {
            @Override
            public int compare(TrackRow lhs, TrackRow rhs) {
                return lhs.trackNumber.compareTo(rhs.trackNumber);
            }
        });

        return Arrays.asList(items);
    }

    public static List<TrackRow> sortByTitle(TrackRow[] items, Collator collator) {
        Arrays.sort(items, new Comparator<TrackRow>() {
            @Override
            public int compare(TrackRow lhs, TrackRow rhs) {
                // Unknown titles sort before every known one and tie with each other, so "B",
                // unknown, "A" becomes unknown, "A", "B" under a collator that orders A before B.
                boolean lhsUnknown = isUnknownValue(lhs.title);
                boolean rhsUnknown = isUnknownValue(rhs.title);

                if (lhsUnknown && rhsUnknown) {
                    return 0;
                }

                if (lhsUnknown) {
                    return -1;
                }

                if (rhsUnknown) {
                    return 1;
                }

                return collator.compare(lhs.title, rhs.title);
            }
        });

        return Arrays.asList(items);
    }

    public static List<TrackRow> sortByBpm(TrackRow[] items) {
        Arrays.sort(items, new Comparator<TrackRow>() {
            @Override
            public int compare(TrackRow lhs, TrackRow rhs) {
                // rhs is compared with lhs, so the order is descending: BPMs 120, 0, 180 come out
                // as 180, 120, 0, which puts tracks without a BPM after every positive value.
                return Integer.valueOf(rhs.getBpm()).compareTo(lhs.getBpm());
            }
        });

        return Arrays.asList(items);
    }

    @Override
    protected String getSortKey() {
        return title;
    }

    @Override
    public View createView(Context context, ViewGroup container) {
        return View.inflate(context, R.layout.view_row_track, container);
    }

    @Override
    public Object clone() {
        // clone returns copy(), so both give the same result.
        return copy();
    }

    /**
     * タイトルを取得する。
     *
     * @param context タイトル取得のコンテキスト
     * @return 楽曲のタイトル
     */
    public String getTitle(Context context) {
        return titleOrUnknown(context, title);
    }

    /**
     * BPMをユーザーが作成したものとして設定する。
     *
     * @param value BPMの値
     */
    public void setBpmUser(int value) {
        // Marking the value as user-created switches getBpm to bpmUser; 1200 is stored as 999, and
        // 0 leaves the track without a BPM even when bpmAuto is set.
        userCreated = true;
        bpmUser = Math.min(value, 999);
    }

    /**
     * 対象フラグの値を設定する。
     * 対象フラグの値が変更された場合は、データベースを更新する。
     *
     * @param context データベースの更新に使うコンテキスト
     * @param value   対象フラグの値（表示オプション用のチェックボックスと逆）
     */
    public void setIncluded(Context context, boolean value) {
        // Nothing is written when the flag already has the requested value, so repeated checkbox
        // events cause no database update.
        if (isIncluded() != value) {
            setIncludedAndNotify(value);

            ContentValues values = new ContentValues();
            // The column holds the inverse of isIncluded(). readDbCursor reverses it the same way
            // (0 becomes setIncluded(true)).
            values.put("is_exclude", !isIncluded());

            List<String> paths = new ArrayList<>();
            // A one-element path list limits the update to this track.
            paths.add(filePath);

            AudioDataManager.updateTracks(context, values, null, null, paths);
        }
    }

    /**
     * データベースのカーソルが位置する行からデータを読み込む。
     *
     * @param cursor 楽曲情報を取得するデータベースカーソル
     */
    public void readMediaCursor(Cursor cursor) {
        // The column names follow MediaStore's audio columns; "_data" supplies the file path that
        // links this media row to the app's own table.
        mediaId = cursor.getLong(cursor.getColumnIndex("_id"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        artist = cursor.getString(cursor.getColumnIndex("artist"));
        artistId = cursor.getLong(cursor.getColumnIndex("artist_id"));
        album = cursor.getString(cursor.getColumnIndex("album"));
        albumId = cursor.getLong(cursor.getColumnIndex("album_id"));
        // getInt returns a primitive, so trackNumber is non-null after this read.
        trackNumber = cursor.getInt(cursor.getColumnIndex("track"));
        filePath = cursor.getString(cursor.getColumnIndex("_data"));
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
    }

    @Override
    public void bindView(RowAdapter adapter, View view) {
        if (view != null) {
            Context context = view.getContext();

            // A sortable adapter selects the BPM look, with a gray background for tracks without a
            // BPM and no checkbox handling; any other adapter, or none, takes the inclusion branch
            // below.
            if (adapter != null && adapter.isSortable()) {
                if (hasBpm()) {
                    view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_row));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
                }

                TextView textView;

                // タイトル
                textView = view.findViewById(R.id.textView_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_dark_700));
                    textView.setText(titleOrUnknown(context, title));
                }

                // サブタイトル
                textView = view.findViewById(R.id.textView_title_sub);
                if (textView != null) {
                    String separator = context.getString(R.string.text_separator_space);
                    StringBuilder text = new StringBuilder();

                    // アーティスト名
                    text.append(artistOrUnknown(context, artist));
                    // セパレーター
                    text.append(separator);
                    // アルバム名
                    text.append(albumOrUnknown(context, album));

                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
                    textView.setText(text);
                }

                // 再生時間のタイトル
                textView = view.findViewById(R.id.textView_duration_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
                }

                // 再生時間
                textView = view.findViewById(R.id.textView_duration);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
                    // toHours truncates, so any duration of 3,600,000 ms or more shows "--:--" and
                    // shorter ones are formatted as minutes and seconds.
                    long totalHours = TimeUnit.MILLISECONDS.toHours(duration);
                    textView.setText(totalHours > 0 ? "--:--" :
                            TimeFormatter.formatMinutesSeconds(duration));
                }

                // BPMのタイトル
                textView = view.findViewById(R.id.textView_bpm_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
                }

                // BPMの区切り線
                textView = view.findViewById(R.id.textView_bpm_separator);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, R.color.gray_500));
                }

                // BPM
                textView = view.findViewById(R.id.textView_bpm);
                if (textView != null) {
                    textView.setText(getBpmText(context));
                    // Blue marks a user-set BPM; detected or missing values stay gray.
                    textView.setTextColor(isUserCreated() ?
                            ContextCompat.getColor(context, R.color.blue_light_800) :
                            ContextCompat.getColor(context, R.color.gray_500));
                }
            } else {
                // isIncluded() true gets the normal background and dark text. False gets the
                // exclusion background and gray text.
                view.setBackground(ContextCompat.getDrawable(context,
                        isIncluded() ? R.drawable.background_row : R.drawable.background_row_exclusion));

                // For excluded tracks both colors are gray_200, so the title and the secondary
                // texts share one color.
                int textColor = isIncluded() ? R.color.gray_dark_700 : R.color.gray_200;
                int secondaryTextColor = isIncluded() ? R.color.gray_500 : R.color.gray_200;

                TextView textView;

                // タイトル
                textView = view.findViewById(R.id.textView_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, textColor));
                    textView.setText(titleOrUnknown(context, title));
                }

                // サブタイトル
                textView = view.findViewById(R.id.textView_title_sub);
                if (textView != null) {
                    String separator = context.getString(R.string.text_separator_space);
                    StringBuilder text = new StringBuilder();

                    // アーティスト名
                    text.append(artistOrUnknown(context, artist));
                    // セパレーター
                    text.append(separator);
                    // アルバム名
                    text.append(albumOrUnknown(context, album));

                    textView.setTextColor(ContextCompat.getColor(context, secondaryTextColor));
                    textView.setText(text);
                }

                // 再生時間のタイトル
                textView = view.findViewById(R.id.textView_duration_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, secondaryTextColor));
                }

                // 再生時間
                textView = view.findViewById(R.id.textView_duration);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, secondaryTextColor));
                    long totalHours = TimeUnit.MILLISECONDS.toHours(duration);
                    textView.setText(totalHours > 0 ? "--:--" :
                            TimeFormatter.formatMinutesSeconds(duration));
                }

                // BPMのタイトル
                textView = view.findViewById(R.id.textView_bpm_title);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, secondaryTextColor));
                }

                // BPMの区切り線
                textView = view.findViewById(R.id.textView_bpm_separator);
                if (textView != null) {
                    textView.setTextColor(ContextCompat.getColor(context, secondaryTextColor));
                }

                // BPM
                textView = view.findViewById(R.id.textView_bpm);
                if (textView != null) {
                    textView.setText(getBpmText(context));
                    // Blue is used only when both isIncluded() and isUserCreated() are true.
                    textView.setTextColor(isIncluded() && isUserCreated() ?
                            ContextCompat.getColor(context, R.color.blue_light_800) :
                            ContextCompat.getColor(context, secondaryTextColor));
                }

                // チェックボックス
                CheckBox checkBox = view.findViewById(R.id.checkbox);
                if (checkBox != null && adapter != null) {
                    // Shown only while the adapter's section guide is on and the track allows
                    // exclusion; GONE also removes its space from the layout.
                    checkBox.setVisibility(adapter.isSectionEnabled() && canExclude() ?
                            View.VISIBLE : View.GONE);
                    checkBox.setOnCheckedChangeListener(null);  // 初期化時のリスナーを実行しない
                    // Checked means excluded, the opposite of isIncluded().
                    checkBox.setChecked(!isIncluded());
                    // A new listener bound to this track and adapter is attached on each bind,
                    // because a recycled view may still carry the listener of the track it showed
                    // before.
                    checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Writes the inverse to the database through setIncluded, then
                            // notifyDataSetChanged makes the visible rows rebind so background and
                            // text colors follow the new state.
                            setIncluded(context, !isChecked);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * アーティスト名を取得する。
     *
     * @param context アーティスト名取得のコンテキスト
     * @return アーティスト名
     */
    public String getArtistName(Context context) {
        return artistOrUnknown(context, artist);
    }

    /**
     * 自動検出したBPMを設定する。
     *
     * @param value BPMの値
     */
    public void setBpmAuto(int value) {
        // Capped the same way as setBpmUser, e.g. 1500 becomes 999; unlike setBpmUser it leaves
        // unchanged which value getBpm returns.
        bpmAuto = Math.min(value, 999);
    }

    /**
     * データベースのカーソルが位置する行からデータを読み込む。
     *
     * @param cursor 楽曲情報を取得するデータベースカーソル
     */
    public void readDbCursor(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        // The track_id column holds the file path, which is the key used by setIncluded updates.
        filePath = cursor.getString(cursor.getColumnIndex("track_id"));
        bpmAuto = cursor.getInt(cursor.getColumnIndex("bpm_auto"));
        bpmUser = cursor.getInt(cursor.getColumnIndex("bpm_user"));
        // Uses the one-argument setIncluded instead of the Context version above, so that
        // version's database update is not run while loading.
        setIncluded(cursor.getInt(cursor.getColumnIndex("is_exclude")) == 0);
        // Only exactly 1 counts as true for these two flags, whereas for is_exclude any non-zero
        // value means excluded.
        userCreated = cursor.getInt(cursor.getColumnIndex("is_user_create")) == 1;
        brokenFile = cursor.getInt(cursor.getColumnIndex("is_broken_file")) == 1;
    }

    /**
     * アルバム名を取得する。
     *
     * @param context アルバム名取得のコンテキスト
     * @return アルバム名
     */
    public String getAlbumName(Context context) {
        return albumOrUnknown(context, album);
    }

    /**
     * BPM が含まれているかどうかを返す。
     *
     * @return true = BPM が含まれている
     */
    public boolean hasBpm() {
        return getBpm() != 0;
    }

    /**
     * ユーザーによって BPM が作成されたものかどうかを返す。
     *
     * @return true = ユーザーが作成した BPM
     */
    public boolean isUserCreated() {
        return userCreated;
    }

    /**
     * 自動検出したBPM が含まれているかどうかを返す。
     *
     * @return true = 自動検出したBPM が含まれている
     */
    public boolean hasBpmAuto() {
        return bpmAuto != 0;
    }

    /**
     * BPM文字列を取得する。
     *
     * @param context BPM文字列取得のコンテキスト
     * @return BPM文字列
     */
    public String getBpmText(Context context) {
        int value = getBpm();

        if (value == 0) {
            // Without a BPM, a broken file shows "!" and any other file the unknown-BPM text; with
            // a BPM the number itself is shown, e.g. "128".
            return isBroken() ? "!" : context.getString(R.string.text_bpm_unknown);
        }

        return Integer.toString(value);
    }

    public boolean isBroken() {
        return brokenFile;
    }

    public void setBrokenFile(boolean broken) {
        brokenFile = broken;
    }

    /**
     * データベースのカラム値の一覧を取得する。
     *
     * @return データベースのカラム値の一覧
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("track_id", filePath);
        // The ids are stored as decimal strings, e.g. artistId 42 becomes "42".
        values.put("artist_id", Long.toString(artistId));
        values.put("album_id", Long.toString(albumId));
        // Capping again here also limits values that readDbCursor loaded without a cap.
        values.put("bpm_auto", Math.min(bpmAuto, 999));
        values.put("bpm_user", Math.min(bpmUser, 999));
        // bpm holds getBpm's result: the user value when userCreated is set, the detected value
        // otherwise.
        values.put("bpm", Math.min(getBpm(), 999));
        values.put("is_exclude", !isIncluded());
        values.put("is_user_create", userCreated);
        values.put("is_broken_file", brokenFile);

        return values;
    }

    public Uri getContentUri() {
        // Appends mediaId to the external audio media URI, e.g. mediaId 42 adds "/42".
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
    }

    /**
     * 表示オプションの除外設定が可能かどうかを返す。
     * falseを返す場合、表示オプションの除外設定は不可になる。
     *
     * @return true = 除外設定可能、false = 除外設定不可
     */
    public boolean canExclude() {
        // This implementation always allows exclusion, so in bindView the checkbox visibility
        // depends only on adapter.isSectionEnabled().
        return true;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Whether the BPM analyzer should process this track: only included tracks.
     */
    public boolean isAnalyzable() {
        return isIncluded();
    }

    public boolean fileExists() {
        // A null or empty path returns false without touching the file system.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        return new File(filePath).exists();
    }

    public TrackRow copy() {
        TrackRow instance;

        try {
            instance = (TrackRow) super.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning fails, a new row with default field values is returned instead of a copy.
            instance = new TrackRow();
        }

        return instance;
    }

    /**
     * BPMの値を取得する。
     * ユーザーが作成したBPMが存在する場合、ユーザーが作成したBPMの値を返す。
     *
     * @return BPM、または0
     */
    public int getBpm() {
        // The user value wins whenever userCreated is set, even at 0, so bpmAuto 140 with a user
        // value of 0 gives 0 and hasBpm is false.
        return userCreated ? bpmUser : bpmAuto;
    }

    /**
     * ユーザーが作成したBPMをリセットする。
     */
    public void resetBpmUser() {
        // Clearing userCreated makes getBpm fall back to bpmAuto.
        userCreated = false;
        bpmUser = 0;
    }
}
