/*
 * Startup gate that runs before the main screen. It checks Google Play services, binds
 * MainService, and one second after connecting either shows the usage agreement or proceeds as if
 * it were accepted. Acceptance stores the revision, then either broadcasts an audio data update
 * and waits for its completion broadcast, or goes straight on. Both paths end in goToMain, which
 * opens MainActivity, adds RunActivity when the service reports an active run, and finishes.
 */
package com.renvetro.btsport.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.PermissionHelper;
import com.renvetro.btsport.bpmanalyzer.UsageAgreementFragment;
import com.renvetro.btsport.model.manager.AudioDataManager;
import com.renvetro.btsport.service.MainService;

public class SplashActivity extends BaseActivity
        implements ServiceConnection, UsageAgreementFragment.AgreementListener
{
    /**
     * Created only when Play services are available; null means the delayed step is done,
     * cancelled or never scheduled.
     */
    private Handler handler;
    private SplashUpdateReceiver updateReceiver;
    /**
     * Set in onServiceConnected and cleared on disconnect; goToMain reads it to decide on
     * RunActivity.
     */
    private MainService service;

    /**
     * Registered in onAgree only while waiting for the update; the completion broadcast moves on
     * to goToMain.
     */
    private class SplashUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, "DataManager.ACTION_UPDATE_COMPLETE")) {
                goToMain();
            }
        }
    }

    /**
     * Called from onCreate and again when the error dialog's result comes back with request code
     * 255, so a resolved problem resumes startup; cancelling the dialog closes the splash.
     */
    private void checkPlayServices()
    {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(SplashActivity.this);

        if (result == ConnectionResult.SUCCESS) {
            handler = new Handler();
            MainService.bind(this, this);
        } else {
            // Error check. Show error dialog.
            api.showErrorDialogFragment(SplashActivity.this, result,
                    255,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
        }
    }

    private void goToMain() {
        // Unregistering first keeps a late completion broadcast from running goToMain a second
        // time.
        if (updateReceiver != null)
        {
            unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        Intent intent = new Intent();

        intent.setClass(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // RunActivity is started after MainActivity, and only when a service is bound and
        // isActive returns true.
        if (service != null) {
            if (service.getRunManager().isActive()) {
                Intent intentRun = new Intent(this.getApplicationContext(), RunActivity.class);
                startActivity(intentRun);
            }
        }
        // Finishing after starting the next screens keeps the splash off the back stack.
        finish();
    }

    private IntentFilter createUpdateFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DataManager.ACTION_UPDATE_COMPLETE");
        return filter;
    }

    @Override
    public void onDecline()
    {
        finish();
    }

    @Override
    public void onAgree()
    {
        // Setting the need-permission-check preference to true makes MainActivity.onCreate skip
        // its redirect back here.
        int currentRevision = getResources().getInteger(R.integer.usage_agreement_revision);
        AppPreferences.setUsageAgreement(this, currentRevision);
        AppPreferences.setNeedPermissionCheck(this, true);

        // Both conditions must hold for the audio data update to run here; otherwise the main
        // screen opens at once.
        if (PermissionHelper.getInstance().hasStoragePermissions(this) && !AppPreferences.isNeedBpmAnalyze(this)) {
            // The receiver is registered before the broadcast is sent, so the completion broadcast
            // cannot be missed.
            if (updateReceiver == null)
            {
                updateReceiver = new SplashUpdateReceiver();
                registerReceiver(updateReceiver, createUpdateFilter());
            }

            Intent intent = AudioDataManager.createUpdateAudioDataIntent(false);
            sendBroadcast(intent);
        } else {
            goToMain();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 255) {
            checkPlayServices();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        setContentView(R.layout.activity_splash);

        checkPlayServices();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Releases the receiver and binding only under the same Play services condition that
        // checkPlayServices used for binding.
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(SplashActivity.this);

        if (result == ConnectionResult.SUCCESS) {
            if (updateReceiver != null) {
                unregisterReceiver(updateReceiver);
                updateReceiver = null;
            }
            MainService.unbind(this, this);
        }
        // Unbinding does not call onServiceDisconnected, so the pending step is cancelled here.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        MainService.LocalBinder binder = (MainService.LocalBinder) service;
        this.service = binder.getService();

        if (handler != null) {
            // Clearing pending callbacks first keeps a repeated connection from scheduling the
            // step twice.
            handler.removeCallbacksAndMessages(null);
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    // Cleared first, so onDestroy and onServiceDisconnected find nothing left to
                    // cancel.
                    SplashActivity.this.handler = null;
                    // A splash left during the delay (back) goes no further.
                    if (isFinishing()) {
                        return;
                    }
                    if (AppPreferences.isUsageAgreementOutdated(SplashActivity.this))
                    {
                        // The agreement fragment reports back through onAgree or onDecline; the
                        // bars hidden in onCreate are shown again while it is displayed.
                        showFragment(R.id.layout_content, UsageAgreementFragment.newInstance());

                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null)
                        {
                            actionBar.show();
                        }
                    }
                    else
                    {
                        // An up-to-date agreement takes the same path as a fresh acceptance,
                        // rewriting the stored revision.
                        onAgree();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // Cancels the pending delayed step, so a lost connection does not open the agreement or
        // the main screen.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        this.service = null;
    }
}
