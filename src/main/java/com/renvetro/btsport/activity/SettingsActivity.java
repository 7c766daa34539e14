/*
 * Shows one settings-related screen chosen by an integer type passed through createIntent;
 * onCreate maps that type to a fragment and places it in the content container.
 */
package com.renvetro.btsport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.ListenerFragment;
import com.renvetro.btsport.bpmanalyzer.BpmAnalyzerFragment;
import com.renvetro.btsport.bpmanalyzer.HelpFragment;
import com.renvetro.btsport.bpmanalyzer.RaceNotificationSettingsFragment;
import com.renvetro.btsport.bpmanalyzer.UsageAgreementFragment;

public class SettingsActivity
        extends BaseActivity
{
    public static final String KEY_BUNDLE_SETTINGS_TYPE = "SettingsActivity.KEY_BUNDLE_SETTINGS_TYPE";

    public static Intent createIntent(Context context, int settingsType) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(KEY_BUNDLE_SETTINGS_TYPE, settingsType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard);

        Intent intent = getIntent();
        // A missing extra reads as 0, which matches no branch below.
        int settingsType = intent.getIntExtra(KEY_BUNDLE_SETTINGS_TYPE, 0);

        // Runs only on a fresh start; after recreation the fragment manager restores the fragment
        // already shown.
        if (savedInstanceState == null)
        {
            ListenerFragment fragment = null;
            // Types 1, 2, 7 and 8 map to the analyzer, race notification, help and usage agreement
            // fragments. Any other value leaves the container empty, with only the standard layout
            // showing.
            if (settingsType == 2) {
                fragment = RaceNotificationSettingsFragment.newInstance();
            } else if (settingsType == 1) {
                fragment = BpmAnalyzerFragment.newInstance();
            } else if (settingsType == 7) {
                fragment = HelpFragment.newInstance();
            } else if (settingsType == 8) {
                fragment = UsageAgreementFragment.newInstance();
            }

            if (fragment != null) {
                showFragment(R.id.layout_content, fragment);
            }
        }
    }
}
