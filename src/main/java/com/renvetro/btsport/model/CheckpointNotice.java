/*
 * Holds one notice for a distance checkpoint, with the time the checkpoint is reached and the time
 * the notice is scheduled, saved to and restored from a database row. Both setters and
 * readFromCursor recompute noticeDue. findNearest and resetNotified use the in-memory notified
 * flag to hand out notices over a round.
 */
package com.renvetro.btsport.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.renvetro.btsport.data.DistanceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CheckpointNotice implements Serializable {

    public long rowId;
    private DistanceUnit checkpoint = new DistanceUnit();
    private long checkpointTime;
    private long noticeTime;
    private boolean noticeDue;

    /**
     * 伝送するべき CheckpointNotice を判定し返す。
     */
    public static CheckpointNotice findNearest(List<CheckpointNotice> checkpointNotices, long thresholdMilliseconds, DistanceUnit lapCheckpoint) {
        ArrayList<CheckpointNotice> noticeDueList = new ArrayList<CheckpointNotice>();
        for (CheckpointNotice checkpointNotice : checkpointNotices) {
            if (!checkpointNotice.noticeDue && !checkpointNotice.notified) {
                // 通知予定時間と点灯時間の差が <= thresholdMilliseconds
                if (checkpointNotice.checkpointTime - checkpointNotice.noticeTime <= thresholdMilliseconds) {
                    noticeDueList.add(checkpointNotice);
                    checkpointNotice.notified = true;
                }
            }
        }

        // An empty list, or a list with no match, returns null.
        if (noticeDueList.size() == 0) {
            return null;
        }

        CheckpointNotice nearestCheckpointNotice = null;
        for (CheckpointNotice checkpointNotice : noticeDueList) {
            // The distance closest to lapCheckpoint wins. On a tie the larger distance wins, and
            // for equal distances the later one does. With a lap at 5, notices at 4 and 6 both
            // differ by 1, and 6 is kept.
            if (nearestCheckpointNotice == null ||
                    Math.abs(nearestCheckpointNotice.checkpoint.getDistance() - lapCheckpoint.getDistance()) >
                    Math.abs(checkpointNotice.checkpoint.getDistance() - lapCheckpoint.getDistance())) {
                nearestCheckpointNotice = checkpointNotice;
            } else if (Math.abs(nearestCheckpointNotice.checkpoint.getDistance() - lapCheckpoint.getDistance()) ==
                    Math.abs(checkpointNotice.checkpoint.getDistance() - lapCheckpoint.getDistance())) {
                if (nearestCheckpointNotice.checkpoint.getDistance() <= checkpointNotice.checkpoint.getDistance()) {
                    nearestCheckpointNotice = checkpointNotice;
                }
            }
        }

        return nearestCheckpointNotice;
    }

    public static void resetNotified(List<CheckpointNotice> checkpointNotices) {
        for (CheckpointNotice checkpointNotice : checkpointNotices) {
            checkpointNotice.notified = false;
        }
    }

    /**
     * toContentValues never writes this flag and readFromCursor never reads it.
     */
    private boolean notified;

    private void updateNoticeDue() {
        noticeDue = checkpointTime < noticeTime;
    }

    /**
     * rowId is not written; readFromCursor takes it from the _id column.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("checkpoint_distance", checkpoint.getKilometers());
        contentValues.put("checkpoint_time", checkpointTime);
        contentValues.put("notice_time", noticeTime);
        return contentValues;
    }

    public void setCheckpointTime(long checkpointTime) {
        this.checkpointTime = checkpointTime;
        updateNoticeDue();
    }

    /**
     * The cursor must be on a row that has all four columns.
     */
    public void readFromCursor(Cursor cursor) {
        rowId = cursor.getLong(cursor.getColumnIndex("_id"));

        double checkpointDistance = cursor.getDouble(cursor.getColumnIndex("checkpoint_distance"));
        checkpoint.setKilometers(checkpointDistance);
        checkpointTime = cursor.getLong(cursor.getColumnIndex("checkpoint_time"));
        noticeTime = cursor.getLong(cursor.getColumnIndex("notice_time"));

        updateNoticeDue();
    }

    public DistanceUnit getCheckpoint() {
        return checkpoint;
    }

    public void setNoticeTime(long noticeTime) {
        this.noticeTime = noticeTime;
        updateNoticeDue();
    }

    public long getCheckpointTime() {
        return checkpointTime;
    }

    public long getNoticeTime() {
        return noticeTime;
    }

    public boolean isNoticeDue() {
        return noticeDue;
    }
}
