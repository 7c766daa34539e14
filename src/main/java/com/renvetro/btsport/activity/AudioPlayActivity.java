/*
 * Shows the playback screen for one track: createIntent packs a TrackRow into the launching Intent
 * under a private key, and onCreate reads it back and hosts an AudioPlayFragment built from it in
 * the content container.
 */
package com.renvetro.btsport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.BaseFragment;
import com.renvetro.btsport.audio.ui.AudioPlayFragment;
import com.renvetro.btsport.model.library.TrackRow;

public class AudioPlayActivity extends BaseActivity
{
    private static final String KEY_BUNDLE_TRACK_ITEM = "AudioPlayActivity.KEY_BUNDLE_TRACK_ITEM";

    public static Intent createIntent(Context context, TrackRow trackRow)
    {
        Intent intent = new Intent(context, AudioPlayActivity.class);
        intent.putExtra(KEY_BUNDLE_TRACK_ITEM, trackRow);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        // This runs on every creation, including recreation, so a new fragment replaces any
        // restored one; the track always comes from the Intent extra.
        TrackRow track = (TrackRow) getIntent().getSerializableExtra(KEY_BUNDLE_TRACK_ITEM);
        BaseFragment fragment = AudioPlayFragment.newInstance(track);
        showFragment(R.id.layout_content, fragment);
    }
}
