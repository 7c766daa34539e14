/*
 * Callback for activities that receive the track chosen in a music list.
 */
package com.renvetro.btsport.audio.ui;

import com.renvetro.btsport.model.library.TrackRow;

public interface TrackSelectionHost {

	public interface TrackSelectionListener {
		public void onTrackSelected(TrackRow trackRow);
	}
}
