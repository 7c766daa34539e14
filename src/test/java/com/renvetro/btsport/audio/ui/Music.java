/*
 * Shared set-up and view helpers for the music screen tests. device and startWithLibrary prepare
 * the fake media library, permissions and decoder, and start the app, waiting for its first
 * library update; analysed then writes BPM results straight through the data manager. list finds
 * the ListView on top of a tab by walking PagerFragment's children and then the found fragment's
 * own back stack. title, names, greyed and checked read that list's header, row names, grey rows
 * and check boxes. The row helpers match child view i to row i, so they only fit lists whose rows
 * are all laid out.
 */
package com.renvetro.btsport.audio.ui;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppApplication;
import com.renvetro.btsport.AppHost;
import com.renvetro.btsport.AudioDevice;
import com.renvetro.btsport.fragment.PagerFragment;
import com.renvetro.btsport.model.library.TrackRow;
import com.renvetro.btsport.model.manager.AudioDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * The music screens' test set-up: a library of two artists (Ann, Bob), two albums (One by both,
 * Two by Ann) and three tracks, the app started on it, and the music lists a user looks at.
 */
final class Music {
    private Music() {}

    static AudioDataManager library() {
        return AppApplication.getService().getMediaManager();
    }

    /** Beta (Ann, One, 120 BPM), alpha (Ann, Two, 150 BPM) and Gamma (Bob, One, not analysed). */
    static Activity startWithLibrary(File dir) throws Exception {
        device();
        AudioDevice.addTrack(dir, "Beta", "Ann", "One", 120, 5);
        AudioDevice.addTrack(dir, "alpha", "Ann", "Two", 150, 5);
        AudioDevice.addTrack(dir, "Gamma", "Bob", "One", 0, 5);
        // The BPMs are stored only after start, whose wait ensures the first update has put the
        // tracks into the manager. Gamma keeps 0 and is listed as not analysed.
        Activity main = start();
        analysed("Beta", 120);
        analysed("alpha", 150);
        return main;
    }

    /** The device: its media library, granted permissions and decoder. */
    static void device() {
        AppHost.mediaLibrary();
        AppHost.grantStorageAndLocation();
        AudioDevice.install();
    }

    /** The launcher to the main screen, once the first library update is done. */
    static Activity start() {
        Activity main = AppHost.startToMain(null);
        // Fails the test unless, within 20 s, the manager's updating flag is set and its state is
        // STATE_NORMAL at the same time.
        assertTrue("the first library update ends", AppHost.waitFor(() -> library().updating
                && library().getState() == AudioDataManager.STATE_NORMAL, 20000));
        return main;
    }

    /** Stores a BPM analysis result for a track as the BPM analyser does. */
    static void analysed(String title, int bpm) {
        // Every track whose title is equal, case-sensitively, gets the value; if no title matches,
        // nothing changes.
        for (TrackRow track : library().getTracks()) {
            if (title.equals(track.title)) {
                track.setBpmAuto(bpm);
                library().updateTrack(track);
            }
        }
    }

    /** Taps a tab of the Music screen (0 artists, 1 albums, 2 tracks). */
    static void tab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.layout_tab)).getTabAt(position).select();
        // Idles 100 ms after the tab is selected, so its page is in place before the caller reads
        // it.
        AppHost.idle(100);
    }

    /** The list of the screen on top of a tab: the tab's page, or the last screen opened in it. */
    static ListView list(Activity activity, int tab) {
        // 0 is artists, 1 is albums, and any other number is tracks.
        Class<?> kind = tab == 0 ? ArtistListFragment.class : tab == 1 ? AlbumFragment.class : TrackListFragment.class;
        Fragment top = null;
        // The last fragment of the kind wins; if there is none, top stays null and the next line
        // throws.
        for (Fragment f : AppHost.fragment(activity, PagerFragment.class).getChildFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                top = f;
            }
        }
        // A page that has opened a deeper screen, such as an artist's albums, holds it in its own
        // child manager under a tag equal to the top back-stack entry's name.
        FragmentManager nested = top.getChildFragmentManager();
        if (nested.getBackStackEntryCount() > 0) {
            top = nested.findFragmentByTag(nested.getBackStackEntryAt(nested.getBackStackEntryCount() - 1).getName());
        }
        return top.getView().findViewById(R.id.listView);
    }

    /** The header above a list. */
    static String title(ListView list) {
        // The header TextView is found under the list's grandparent.
        return ((TextView) ((View) list.getParent().getParent()).findViewById(R.id.textView_title)).getText().toString();
    }

    /** The first text of each row: the artist, album or track name. */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (String row : AppHost.rows(list)) {
            // Row texts are joined with " | ", so the first piece is the name: "Beta | Ann / One |
            // …" gives "Beta".
            out.add(row.split(" \\| ")[0]);
        }
        return out;
    }

    /** The names of the rows drawn as excluded (grey text). */
    static List<String> greyed(ListView list) {
        // Child i is taken as row i. The name view is the first non-empty TextView in the row,
        // found depth first.
        int grey = ContextCompat.getColor(list.getContext(), R.color.gray_200);
        List<String> out = new ArrayList<>();
        List<String> names = names(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = first(list.getChildAt(i));
            if (name.getCurrentTextColor() == grey) {
                out.add(names.get(i));
            }
        }
        return out;
    }

    /** The rows whose check box is shown and checked, or null when no row shows one. */
    static List<String> checked(ListView list) {
        // out stays null until a visible box is found. So null means no box is shown, and an empty
        // list means boxes are shown but none is ticked.
        List<String> out = null;
        List<String> names = names(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            if (box.getVisibility() == View.VISIBLE) {
                out = out == null ? new ArrayList<>() : out;
                if (box.isChecked()) {
                    out.add(names.get(i));
                }
            }
        }
        return out;
    }

    private static TextView first(View view) {
        // Depth first: the view itself if it is a TextView with text, otherwise the first such
        // view among its children in order, or null.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = first(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
