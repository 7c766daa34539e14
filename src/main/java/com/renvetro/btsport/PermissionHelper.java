/*
 * Process-wide singleton that asks a support Fragment for those of four runtime permissions
 * (external storage read and write, fine and coarse location) that are not yet granted, and relays
 * the result to one callback. requestPermissions builds the missing list and calls
 * Fragment.requestPermissions only when the list is not empty. The host must pass its own
 * permission-result data to onRequestPermissionsResult here, which forwards it to the listener set
 * by setListener. hasStoragePermissions and hasLocationPermissions each check a pair without
 * prompting.
 */
package com.renvetro.btsport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    public interface PermissionCallback {
        public void onPermissionsResult(int requestCode, String permissions[], int[] grantResults);
    }

    /**
     * Only one listener is held: setListener replaces the previous one, and results that arrive
     * while it is null are dropped.
     */
    private PermissionCallback listener;

    private static PermissionHelper instance;

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public synchronized static PermissionHelper getInstance() {
        if (instance == null)
            instance = new PermissionHelper();

        return instance;
    }

    private void requestMissingPermissions(Fragment fragment, int requestId, List<String> permissions) {
        // When nothing is missing, no request is made, so no result arrives and the listener is
        // not called.
        if (permissions.size() <= 0)
            return;

        // The array keeps the order of getMissingPermissions: read, write, fine, then coarse.
        fragment.requestPermissions(permissions.toArray(new String[0]), requestId);

    }

    private List<String> getMissingPermissions(Context context) {
        List<String> missingPermissions = new ArrayList<>();

        if (!this.isPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            missingPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }

        if (!this.isPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            missingPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (!this.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION")) {
            missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (!this.isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            missingPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
        }

        return missingPermissions;
    }

    /**
     * The context parameter is not used; the arrays are passed on unchanged.
     */
    public void onRequestPermissionsResult(Context context, int requestCode, String permissions[], int[] grantResults) {
        if (listener != null)
            listener.onPermissionsResult(requestCode, permissions, grantResults);
    }

    public void requestPermissions(Fragment fragment, int requestId) {
        List<String> missingPermissions = getMissingPermissions(fragment.getContext());
        requestMissingPermissions(fragment, requestId, missingPermissions);
    }

    public void setListener(PermissionCallback listener) {
        this.listener = listener;
    }

    public boolean hasStoragePermissions(Context context) {
        return isPermissionGranted(context, "android.permission.READ_EXTERNAL_STORAGE") && isPermissionGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public boolean isPermissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including denied, returns false.
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasLocationPermissions(Context context) {
        return isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION") && isPermissionGranted(context, "android.permission.ACCESS_COARSE_LOCATION");
    }
}
