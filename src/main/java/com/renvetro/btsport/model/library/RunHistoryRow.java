/*
 * Carries one saved run and moves it between a database row and a list view: playlist id, save
 * time, distance, total time, pace and pitch setting. readCursor fills the fields from a cursor by
 * column name. toContentValues writes them back under the same names, except the row id. bindView
 * formats the date, distance, time and pitch into the history row layout and caps values that are
 * too large to show.
 */
package com.renvetro.btsport.model.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.DistanceUnit;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.manager.AudioPlaybackManager;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * 走行履歴のアイテムを表す。
 */
public class RunHistoryRow extends LibraryRow implements Serializable {
    /**
     * Filled from the "_id" column by readCursor; toContentValues leaves it out.
     */
    public long rowId;
    public long playlistId;
    public long saveTime;
    /**
     * Stored in the database as kilometers; toContentValues needs it non-null.
     */
    public DistanceUnit distance;
    /**
     * Milliseconds, as bindView converts it with TimeUnit.MILLISECONDS.
     */
    public long totalTime;
    public double pace;
    /**
     * Compared exactly with AudioPlaybackManager.DEFAULT_PITCH; any other value is shown as an
     * offset in percent.
     */
    public double pitchControl;

    /**
     * データベースのカラム値の一覧を取得する。
     *
     * @return データベースのカラム値の一覧
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("playlist_id", playlistId);
        values.put("save_time", saveTime);
        values.put("total_distance", distance.getKilometers());
        values.put("total_time", totalTime);
        values.put("pace", pace);
        values.put("pitch_control", pitchControl);

        return values;
    }

    @Override
    protected String getSortKey() {
        return "";
    }

    @Override
    public View createView(Context context, ViewGroup container) {
        return View.inflate(context, R.layout.view_row_history_run, container);
    }

    /**
     * 指定されたデータベースのカーソルが位置する行からデータを読み込んで、
     * このインスタンスのフィールドを設定する。
     *
     * @param cursor 走行履歴を取得するデータベースのカーソル
     */
    public void readCursor(Cursor cursor) {
        // Every column is looked up by name, so the query behind the cursor has to include each
        // one read here.
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        playlistId = cursor.getLong(cursor.getColumnIndex("playlist_id"));
        saveTime = cursor.getLong(cursor.getColumnIndex("save_time"));
        // A new DistanceUnit is created on each read and set from the kilometers value that
        // toContentValues stores.
        distance = new DistanceUnit();
        distance.setKilometers(cursor.getDouble(cursor.getColumnIndex("total_distance")));
        totalTime = cursor.getLong(cursor.getColumnIndex("total_time"));
        pace = cursor.getDouble(cursor.getColumnIndex("pace"));
        pitchControl = cursor.getDouble(cursor.getColumnIndex("pitch_control"));
    }

    @Override
    public void bindView(RowAdapter adapter, View view) {
        if (view != null) {
            TextView textView;

            textView = view.findViewById(R.id.textView_date);
            if (textView != null) {
                textView.setText(TimeFormatter.formatDate(saveTime));
            }

            textView = view.findViewById(R.id.textView_distance);
            if (textView != null) {
                DistanceUnit displayDistance = distance;

                if (distance != null) {
                    // A value of 1000 or more from getDistance is shown from a new DistanceUnit
                    // holding 999.9 instead, so 1234.5 appears as 999.9; the row's own distance is
                    // not changed.
                    if (distance.getDistance() >= 1000) {
                        displayDistance = new DistanceUnit();
                        displayDistance.setDistance(999.9);
                    }

                    textView.setText(displayDistance.formatDistance(1, true));
                }
            }

            textView = view.findViewById(R.id.textView_time);
            if (textView != null) {
                long totalHours = TimeUnit.MILLISECONDS.toHours(totalTime);
                // 100 hours is 360,000,000 ms; from there on "--:--:--" is shown, so 99:59:59 is
                // the longest time that gets formatted.
                textView.setText(totalHours >= 100 ? "--:--:--" :
                        TimeFormatter.formatHoursMinutesSeconds(totalTime));
            }

            textView = view.findViewById(R.id.textView_pitch_control);
            if (textView != null) {
                // The difference from the default is shown with one decimal and a percent sign,
                // e.g. an offset of 0.05 gives "5.0%" and -0.03 gives "-3.0%"; only an exact match
                // shows the off text.
                textView.setText(pitchControl == AudioPlaybackManager.DEFAULT_PITCH ?
                        view.getContext().getString(R.string.text_pitch_control_off) :
                        String.format("%.1f%%", (pitchControl - AudioPlaybackManager.DEFAULT_PITCH) * 100.0));
            }
        }
    }
}
