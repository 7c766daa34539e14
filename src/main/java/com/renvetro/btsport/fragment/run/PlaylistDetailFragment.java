/*
 * Shows one playlist session with a BPM graph driven by a TrackGraph over runContents, a
 * collapsible header and a list of the session's playlist entries; tapping a playable row selects
 * the matching entry in the graph. The Create and Next buttons each pass a clone of runContents to
 * createPlaylist or startPlayback. Both first check every favorite point's track, and on the first
 * track that is missing or has no BPM they show an error dialog and stop. Create also needs an
 * analyzed track, then empties the playlist points and folds turning points into the BPM curve
 * before requesting curve editing. Next also checks the playlist entries, then resets each one
 * before requesting playback setup.
 */
package com.renvetro.btsport.fragment.run;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.dialog.BaseDialogFragment;
import com.renvetro.btsport.dialog.DialogFragmentManager;
import com.renvetro.btsport.model.ExerciseSession;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.graph.RangeEntry;
import com.renvetro.btsport.model.graph.TrackGraph;
import com.renvetro.btsport.model.library.LibraryRow;
import com.renvetro.btsport.model.library.PlaylistRow;
import com.renvetro.btsport.model.library.RowAdapter;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.view.graph.BpmGraphView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailFragment extends BaseRunFragment {
	/**
	 * Starts false, so the section is expanded at first; list taps only select graph entries while
	 * this is false.
	 */
	private boolean collapsed;
	private BpmGraphView graphView;
	
	/**
	 * Used when a track is null or its file does not exist; the dialog has only an OK button.
	 */
	private void showAudioNotPlayableError() {
		BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);		
		fragment.setTitle(getString(R.string.text_error));
		fragment.setMessage(getString(R.string.text_playlist_need_audio_able_to_play));
		fragment.setPositiveTitle(getString(R.string.text_ok));		
		showDialog(fragment);
	}
	
	/**
	 * Used when a track has no BPM, or when the media manager has no analyzed track.
	 */
	private void showNoSongsError() {
		BaseDialogFragment fragment = DialogFragmentManager.createFragment(BaseDialogFragment.class, this);		
		fragment.setTitle(getString(R.string.text_error));
		fragment.setMessage(getString(R.string.text_not_found_songs));
		fragment.setPositiveTitle(getString(R.string.text_ok));		
		showDialog(fragment);
	}
	
	/**
	 * The field is updated even when the space view is missing, so the state still gates list taps
	 * and the arrow icon.
	 */
	private void setSectionCollapsed(boolean collapsed){
		this.collapsed = collapsed;
		Space space = (Space)findViewByIdInRoot(R.id.space_top_list_area);
		if(space != null){
			space.setVisibility(this.collapsed ? View.GONE : View.VISIBLE);
		}
	}
	
	public static PlaylistDetailFragment newInstance(ExerciseSession runContents) {
		PlaylistDetailFragment fragment = new PlaylistDetailFragment();

		// set arguments.
		Bundle args = new Bundle();
		// putSerializable requires ExerciseSession to be Serializable, which lets the session
		// travel inside the arguments Bundle.
		args.putSerializable("BaseRunFragment.KEY_BUNDLE_RUN_CONTENTS", runContents);
		fragment.setArguments(args);

		return fragment;
	}
	
	private void createPlaylist(ExerciseSession runContents) {
		boolean audioNotPlayableError = false;
		boolean noSongsError = false;
		// The loop stops at the first bad point, so an earlier missing file wins over a later
		// missing BPM; a null track counts as not playable.
		for(GraphPoint point : runContents.getFavoritePoints()){
			TrackRow track = point.track;
			if(track == null || !track.fileExists()){
				audioNotPlayableError = true;
				break;
			}
			if(!track.hasBpm()){
				noSongsError = true;
				break;
			}
		}
		if(audioNotPlayableError){
			showAudioNotPlayableError();
			return;
		}
		if(noSongsError){
			showNoSongsError();
			return;
		}
		
		// This check runs even when there are no favorite points.
		if(!getMainService().getMediaManager().hasAnalyzedTrack(getContext()) ){
			showNoSongsError();
			return;
		}
		
		// The clone's playlist points are replaced by a new empty list before the curve edit
		// request receives it.
		runContents.setPlaylistPoints(new ArrayList<RangeEntry>());
		
		// drop turning points, carrying their bpm over to the preceding point.
		boolean turnPoint = false;
		int turningBpm = 0;
		List<GraphPoint> bpmPoints = new ArrayList<GraphPoint>();
		for(GraphPoint point : runContents.getBpmPoints()){
			if(point.turningPoint){
				turningBpm = point.bpm;
				turnPoint = true;
			}else{
				if(turnPoint == true && !bpmPoints.isEmpty()){
					// override bpm with turning point data.
					bpmPoints.get(bpmPoints.size()-1).bpm = turningBpm;
				}
				bpmPoints.add(point);
				turnPoint = false;
			}
		}
		runContents.setBpmPoints(bpmPoints);
		
		// The curve edit request receives the clone with its playlist points emptied and its BPM
		// points folded.
		notifyCurveEdit(runContents);
	}
	
	private void startPlayback(ExerciseSession runContents) {
		boolean audioNotPlayableError = false;
		boolean noSongsError = false;
		
		// These are the same favorite-point checks as in createPlaylist, with the same precedence
		// of errors.
		for(GraphPoint point : runContents.getFavoritePoints()){
			TrackRow track = point.track;
			if(track == null || !track.fileExists()){
				audioNotPlayableError = true;
				break;
			}
			if(!track.hasBpm()){
				noSongsError = true;
				break;
			}
		}
		
		if(audioNotPlayableError){
			showAudioNotPlayableError();
			return;
		}
		
		if(noSongsError){
			showNoSongsError();
			return;
		}
		
		// verify all playback songs are found.
		
		for(RangeEntry entry : runContents.getPlaylistPoints()){
			TrackRow track = entry.track;
			if(track == null || !track.fileExists()){
				audioNotPlayableError = true;
				break;
			}
			if(!track.hasBpm()){
				noSongsError = true;
				break;
			}
		}
		
		if(audioNotPlayableError){
			showAudioNotPlayableError();
			return;
		}
		
		if(noSongsError){
			showNoSongsError();
			return;
		}
		
		// Only runs once every entry has passed; each entry of the clone is reset before the
		// playback setup request.
		for(RangeEntry entry : runContents.getPlaylistPoints()){
			entry.resetValues();
		}
		
		notifyPlaybackSetup(runContents);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		return inflater.inflate(R.layout.fragment_playlist_history_detail, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Clearing drops any items the superclass added, leaving only the log item.
		menu.clear();

		addMenuItem(menu, R.id.menu_item_log, getString(R.string.text_log));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both cases break and still return the superclass's result.
		case android.R.id.home:
			goBack();
			break;
		case R.id.menu_item_log:
			// The log request gets the displayed runContents itself, not a clone.
			notifyRunHistory(runContents);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHomeButtonEnabled(true);
		setActionBarTitle(getString(R.string.actionbar_title_playlist_detail));
		
		graphView = (BpmGraphView)findViewByIdInRoot(R.id.view_graph);
		if(graphView != null){
			// The list's click handler later casts the engine back to TrackGraph, so the engine
			// set here must stay a TrackGraph.
			graphView.setGraphEngine(new TrackGraph(runContents));
		}
		
		View headerLayout = findViewByIdInRoot(R.id.layout_section);
		if(headerLayout != null){
			headerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView imageUpDown = (ImageView)findViewByIdInRoot(R.id.imageView_up_down);
					if(imageUpDown != null){
						// The section toggles only if the arrow image exists; after the toggle,
						// collapsed shows the down arrow and expanded shows the up arrow.
						setSectionCollapsed(!collapsed);
						imageUpDown.setImageDrawable(ContextCompat.getDrawable(getContext(), collapsed ? R.drawable.button_mini_arrow_down : R.drawable.button_mini_arrow_up));
					}
				}
			});
		}
		
		// Applies the stored state to the top space when the view is built.
		setSectionCollapsed(collapsed);
		
		ListView listView = (ListView)findViewByIdInRoot(R.id.listView_playlist);
		if(listView != null){
			List<LibraryRow> songs = new ArrayList<LibraryRow>();
			
			// There is one row per playlist entry, in entry order.
			for(RangeEntry entry : runContents.getPlaylistPoints()){
				// The row keeps entry.musicIndex, so a tap selects the matching entry in the graph.
				PlaylistRow row = new PlaylistRow(entry.musicIndex, entry.track, entry.favorite);						
				songs.add(row);
			}
						
			RowAdapter adapter = new RowAdapter(songs);					
			listView.setAdapter(adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					PlaylistRow row = (PlaylistRow)listView.getAdapter().getItem(position);
					// Taps are ignored on rows that are not playable, when the graph is missing,
					// or while collapsed; invalidate redraws the graph with the new selection.
					if(row.isPlayable() && graphView != null && !collapsed){
						TrackGraph engine = (TrackGraph)graphView.getGraphEngine();
						if(engine != null){
							engine.selectEntry(row.getIndex());
							graphView.invalidate();
						}
					}
				}
			});
		}
		
		Button createButton = (Button)findViewByIdInRoot(R.id.button_create);
		if(createButton != null){
			createButton.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					// Each tap passes a fresh clone of runContents, so repeated taps do not reuse
					// an earlier one.
					createPlaylist((ExerciseSession)runContents.clone());
				}
			});
		}
		
		Button nextButton = (Button)findViewByIdInRoot(R.id.button_next);
		if(nextButton != null){
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPlayback((ExerciseSession)runContents.clone());
				}
			});
		}		
	}
}
