/*
 * Binds one playlist entry, made of a zero-based position, a TrackRow and a favorite flag, to the
 * row layout that createView inflates. bindView first decides through isPlayable whether the
 * track's file can be played. A row that cannot be played gets a gray background and only its
 * message area. A playable row fills title, album, artist, duration and BPM from the track. The
 * favorite mark and the numbered index are set in both cases.
 */
package com.renvetro.btsport.model.library;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.view.graph.FavoriteMarkView;

import java.util.concurrent.TimeUnit;

/**
 * プレイリストのアイテムを表す。
 */
public class PlaylistRow extends LibraryRow {
    /**
     * Zero-based position in the playlist; bindView shows it one higher.
     */
    private int index;
    private TrackRow track;
    /**
     * Controls only the favorite mark; INVISIBLE keeps the mark's space in the layout.
     */
    private boolean favorite;

    public PlaylistRow(int index, TrackRow track, boolean favorite) {
        this.index = index;
        this.track = track;
        this.favorite = favorite;
    }

    public int getIndex() {
        return index;
    }

    @Override
    protected String getSortKey() {
        return "";
    }

    @Override
    public View createView(Context context, ViewGroup container) {
        return View.inflate(context, R.layout.view_row_playlist, container);
    }

    @Override
    public void bindView(RowAdapter adapter, View view) {
        if (view != null) {
            Context context = view.getContext();
            // Computed once so the background choice and the early return below use the same check
            // of the file on disk.
            boolean playable = isPlayable();

            if (playable) {
                view.setBackground(ContextCompat.getDrawable(context, R.drawable.background_row));
            } else {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_200));
            }

            FavoriteMarkView markView = view.findViewById(R.id.view_favorite_mark);
            if (markView != null) {
                markView.setVisibility(favorite ? View.VISIBLE : View.INVISIBLE);
            }

            TextView textView;

            // インデックス
            textView = view.findViewById(R.id.textView_index);
            if (textView != null) {
                // Shows the position counted from one with a trailing period, e.g. index 4 gives
                // "5."; from index 999 on the number would reach four digits, so "---" is shown
                // instead.
                textView.setText(index + 1 >= 1000 ? "---" : String.format("%d.", index + 1));
            }

            View messageLayout = view.findViewById(R.id.layout_message_area);
            View contentLayout = view.findViewById(R.id.layout_content_area);

            if (messageLayout != null && contentLayout != null) {
                // 再生できないファイルのメッセージ
                if (!playable) {
                    messageLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.INVISIBLE);
                    // Returning here leaves the title, album, artist, duration and BPM views
                    // untouched, which also keeps a null track from being read.
                    return;
                }

                messageLayout.setVisibility(View.INVISIBLE);
                contentLayout.setVisibility(View.VISIBLE);

                // タイトル
                textView = contentLayout.findViewById(R.id.textView_title);
                if (textView != null) {
                    textView.setText(track.getTitle(context));
                }

                // サブタイトル
                textView = contentLayout.findViewById(R.id.textView_title_sub);
                if (textView != null) {
                    textView.setText(track.getAlbumName(context));
                }

                // アーティスト名
                textView = contentLayout.findViewById(R.id.textView_detail);
                if (textView != null) {
                    textView.setText(track.getArtistName(context));
                }

                // 再生時間
                textView = contentLayout.findViewById(R.id.textView_duration);
                if (textView != null) {
                    // toHours truncates, so any track of 3,600,000 ms or more shows "--:--", and
                    // 3,599,999 ms still goes to formatMinutesSeconds.
                    long totalHours = TimeUnit.MILLISECONDS.toHours(track.duration);
                    textView.setText(totalHours > 0 ? "--:--" :
                            TimeFormatter.formatMinutesSeconds(track.duration));
                }

                // BPM
                textView = contentLayout.findViewById(R.id.textView_bpm);
                if (textView != null) {
                    textView.setText(track.getBpmText(context));
                }
            }
        }
    }

    public boolean isPlayable() {
        // True only when a track is present, its filePath is non-empty and the file exists; the
        // first two tests come first so fileExists is never called on a null track.
        return !(track == null ||
                 TextUtils.isEmpty(track.filePath)) &&
                track.fileExists();
    }
}
