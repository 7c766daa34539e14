/*
 * A library row for a past exercise session. It shows the session's last-use date and either a
 * distance or a time, depending on whether its Distance is decimal. Its sort key is empty, so
 * every history row has an empty section letter.
 */
package com.renvetro.btsport.model.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.data.TimeFormatter;
import com.renvetro.btsport.model.Distance;
import com.renvetro.btsport.model.ExerciseSession;

import java.io.Serializable;

public class HistoryRow extends LibraryRow implements Serializable {

	private ExerciseSession session;
	
	public HistoryRow(ExerciseSession session) {
		this.session = session;
	}

	@Override
	public View createView(Context context, ViewGroup parent) {
		return View.inflate(context, R.layout.view_row_history_playlist, parent);
	}
	
	public ExerciseSession getSession() {
		return session;
	}
	
	@Override
	public void bindView(final RowAdapter adapter, View view) {
		// Without a session, the views keep whatever they already show.
		if(view != null && session != null) {
			TextView dateView = view.findViewById(R.id.textView_date);
			if(dateView != null) {
				dateView.setText(TimeFormatter.formatDate(session.lastUseTime));
			}
			TextView distanceView = view.findViewById(R.id.textView_distance);
			Distance distance = session.getDistance();
			if(distanceView != null && distance != null) {
				// A decimal Distance fills this column; otherwise it shows "-", and the time
				// column gets the integer formatted as hours, minutes and seconds.
				distanceView.setText(distance.isDecimal() ? distance.getMeasurement().formatDistance(1, true) : "-");
			}
			TextView timeView = view.findViewById(R.id.textView_time);
			// With no Distance, both the distance and time columns are left unchanged.
			if(timeView != null && distance != null) {
				timeView.setText(distance.isDecimal() ? "-" : TimeFormatter.formatHoursMinutesSeconds(distance.getInteger()));
			}
		}
	}
	
	@Override
	protected String getSortKey() {
		return "";
	}
}
