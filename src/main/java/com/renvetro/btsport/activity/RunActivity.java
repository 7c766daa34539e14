/*
 * Hosts the running screen for one ExerciseSession: createIntent stores the session under a
 * private key, and onCreate passes it to a RunFragment in the content container.
 */
package com.renvetro.btsport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.fragment.BaseFragment;
import com.renvetro.btsport.fragment.run.RunFragment;
import com.renvetro.btsport.model.ExerciseSession;

public class RunActivity extends BaseActivity {
    private static final String KEY_BUNDLE_RUN_CONTENTS = "RunActivity.KEY_BUNDLE_RUN_CONTENTS";

    public static Intent createIntent(Context context, ExerciseSession session) {
        Intent intent = new Intent(context, RunActivity.class);
        intent.putExtra(KEY_BUNDLE_RUN_CONTENTS, session);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_standard);

        // On recreation the fragment manager restores the RunFragment, so the Intent is read only
        // on a fresh start. SplashActivity starts this activity without the extra, and then null
        // reaches RunFragment.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            ExerciseSession session = (ExerciseSession)intent.getSerializableExtra(KEY_BUNDLE_RUN_CONTENTS);

            BaseFragment fragment = RunFragment.newInstance(session);
            showFragment(R.id.layout_content, fragment);
        }
    }
}
