/*
 * Declares only a nested Callbacks interface with seven methods, each receiving an
 * ExerciseSession, one per request a run screen can raise; implementers decide what each request
 * does.
 */
package com.renvetro.btsport.fragment.run;

import com.renvetro.btsport.model.ExerciseSession;

public interface PlaylistActionListener {
	interface Callbacks {
		void onBaseLineRequested(ExerciseSession runContents);
		void onCurveEditRequested(ExerciseSession runContents);
		void onSetupRequested(ExerciseSession runContents);
		void onPlaybackSetupRequested(ExerciseSession runContents);
		void onStartRunRequested(ExerciseSession runContents);
		void onPlaylistDetailRequested(ExerciseSession runContents);
		void onRunHistoryRequested(ExerciseSession runContents);
	}
}
