/*
 * Lets the user pick a track for a GraphPoint passed in by the caller, and returns that point
 * through the activity result. onCreate presets a canceled result carrying the unchanged point,
 * then shows the track pager in favorite mode. onTrackSelected, called back by the track list,
 * overwrites that result with RESULT_OK and the point holding the chosen track. Back first unwinds
 * child fragment stacks.
 */
package com.renvetro.btsport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.PagerFragment;
import com.renvetro.btsport.audio.ui.TrackSelectionHost;
import com.renvetro.btsport.model.graph.GraphPoint;
import com.renvetro.btsport.model.library.TrackRow;

public class FavoriteSelectActivity
        extends BaseActivity
        implements TrackSelectionHost.TrackSelectionListener
{
    public static final String BUNDLE_KEY_POINT = "FavoriteSelectActivity.BUNDLE_KEY_POINT";
    public static final String RESULT_SELECT_POINT = "FavoriteSelectActivity.RESULT_SELECT_POINT";

    public static Intent createIntent(Context context, GraphPoint point)
    {
        Intent intent = new Intent(context, FavoriteSelectActivity.class);
        intent.putExtra(BUNDLE_KEY_POINT, point);

        return intent;
    }

    /**
     * Tracks without a BPM are ignored and the screen stays open. For any other track, the point
     * from the Intent gets item.copy() as its track and is returned.
     */
    @Override
    public void onTrackSelected(TrackRow item)
    {
        //BPMあり選択可能
        if(item.hasBpm()) {
            Bundle bundle = new Bundle();
            // If the Intent carries no point, the result is still RESULT_OK but with an empty
            // extras bundle.
            if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_POINT)) {
                GraphPoint point = (GraphPoint) getIntent().getSerializableExtra(BUNDLE_KEY_POINT);
                point.track = item.copy();
                bundle.putSerializable(RESULT_SELECT_POINT, point);
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 表示中Fragmentの子FragmentManagerにバックスタックがあれば一つ戻る
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment == null){
                continue;
            }
            if (!fragment.isVisible()) {
                continue;
            }

            FragmentManager childManager = fragment.getChildFragmentManager();
            if (childManager.getBackStackEntryCount() > 0) {
                childManager.popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        // The canceled result is set up front, so leaving by back or any other way still hands the
        // original point back to the caller.
        Bundle bundle = new Bundle();
        if(getIntent() != null && getIntent().hasExtra(BUNDLE_KEY_POINT)) {
            GraphPoint point = (GraphPoint) getIntent().getSerializableExtra(BUNDLE_KEY_POINT);
            bundle.putSerializable(RESULT_SELECT_POINT, point);
        }
        Intent data = new Intent();
        data.putExtras(bundle);
        setResult(RESULT_CANCELED, data);

        PagerFragment fragment = PagerFragment.newInstance();
        // The flag is set before showFragment commits, so the fragment already has it when its
        // lifecycle starts.
        fragment.favoriteMode = true;
        showFragment(R.id.layout_content, fragment);
    }
}
