/*
 * Measures distance travelled by rating location fixes and summing the gaps between the ones it
 * counts. start connects a Google Play services client, onConnected requests high-accuracy fused
 * updates, and onLocationChanged passes each fix to the source field and then to handleLocation.
 * handleLocation rates fixes only after startRecording has set state 2. When the source reports
 * itself active, startRecording drops the fused updates and lets the source replay fixes through
 * onLocation. The Listener hears a rating for every handled fix and the running total after each
 * counted one.
 */
package com.renvetro.btsport.model.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.renvetro.btsport.model.location.emulation.EmulatedLocationSource;
import com.renvetro.btsport.model.location.emulation.LocationSourceApi;

public class LocationTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, LocationSourceApi.SourceListener {
    /**
     * For each fix handled while recording, onLocationAccepted is called first; onDistanceChanged
     * follows only for a counted fix (rating 1).
     */
    public static interface Listener {
        // accepted: 1 counted, 2 inaccurate, 3 not counted
        void onLocationAccepted(LocationTracker tracker, Location location, int accepted);

        // cumulative distance in meters
        void onDistanceChanged(LocationTracker locationTracker, double newDistance);
    }

    /**
     * On KitKat and later the LOCATION_MODE setting decides, and a missing setting counts as
     * disabled; earlier versions count location as enabled when the list of allowed providers is
     * non-empty.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * The source built by createNullSource does nothing, returns no logs and reports itself
     * inactive.
     */
    private final LocationSourceApi.BaseLocationSource source = EmulatedLocationSource.createNullSource();
    private GoogleApiClient apiClient;
    private Context context;
    // 0: stopped, 1: started, 2: tracking
    private int state = 0;
    private LocationRequest locationRequest;
    /**
     * Last counted fix, the anchor each new distance is measured from; when null, the next
     * accurate fix is counted with no distance added.
     */
    private Location lastLocation;
    private double distanceTraveled;
    // metric, 20m
    private float accuracyThreshold = 20.0f;
    private Listener listener;

    public LocationTracker(Context context) {
        this.context = context;
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    // Distance in meters on the WGS 84 ellipsoid
    // semi-major axis 6378137 m
    private double distanceBetween(Location a, Location b) {
        // Treats the short span between two fixes as flat at their mean latitude, with degrees
        // converted to radians.
        double mLat = (a.getLatitude() + b.getLatitude()) / 2.0 * Math.PI / 180.0;
        double dLat = (a.getLatitude() - b.getLatitude()) * Math.PI / 180.0;
        double dLon = (a.getLongitude() - b.getLongitude()) * Math.PI / 180.0;
        // squared eccentricity
        double sqE2 = 0.00669438;
        // 6335439.327 equals 6378137 × (1 − sqE2), so radiusM = a(1 − e²)/(1 − e² sin²φ)^1.5 and
        // radiusN = a/(1 − e² sin²φ)^0.5.
        double denom = 1.0 - sqE2 * Math.pow(Math.sin(mLat), 2);
        // meridian radius
        double radiusM = 6335439.327 / Math.sqrt(Math.pow(denom, 3));
        // vertical normal radius
        double radiusN = 6378137.0 / Math.sqrt(denom);

        // North–south and east–west arc lengths are combined by Pythagoras; at the equator denom
        // is 1 and radiusN is 6378137, so a longitude gap of 0.001° gives about 111.3 m.
        double dCart = Math.sqrt(
                (radiusM*dLat)*(radiusM*dLat)
                + (radiusN*Math.cos(mLat)*dLon)*(radiusN*Math.cos(mLat)*dLon)
                );
        return dCart;
    }

    // Rates a location fix while tracking and adds the distance of counted fixes.
    private void handleLocation(Location location) {

        if (state != 2) {
            return;
        }

        // Rating 2 (inaccurate) stays when the fix has no accuracy or one above the threshold,
        // such as 25 m.
        int accepted = 2;
        double distance = 0.0;
        if (location.hasAccuracy() && location.getAccuracy() <= accuracyThreshold) {
            if (lastLocation != null){
                accepted = 3;  // not counted
                // A fix no newer than the anchor keeps rating 3 and adds nothing.
                if (lastLocation.getTime() < location.getTime()) {
                    distance = distanceBetween(lastLocation, location);
                    // The step must exceed the anchor's accuracy radius: with the anchor at 10 m,
                    // a 50 m step is counted and adds 50. An 8 m step is rated 3 and leaves the
                    // anchor in place, so the next fix is measured from the same point.
                    if (lastLocation.getAccuracy() < distance) {
                        accepted = 1;  // accepted
                    }
                }
            } else {
                accepted = 1;  // accepted
            }
        }

        if (listener != null) {
            listener.onLocationAccepted(LocationTracker.this, location, accepted);
        }

        if (accepted == 1) {
            lastLocation = location;
            distanceTraveled += distance;  // metric distance

            if (listener != null) {
                listener.onDistanceChanged(LocationTracker.this, distanceTraveled);
            }
        }
    }

    /**
     * Acts only from state 0. The request is built before connecting because onConnected uses it.
     */
    public void start() {
        if (source.isActive()) {
            // no operation
            if (state != 0) {
                return;
            }
        } else {
            if (state != 0) {
                return;
            }
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for updates every 20 ms; the fused provider treats this as a desired rate.
            locationRequest.setInterval(20L);
            apiClient.connect();
            lastLocation = null;
            distanceTraveled = 0.0;
        }

        state = 1;
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The source sees every fused fix, even before recording starts, while handleLocation
        // ignores it unless state is 2.
        source.onLocation(location);

        handleLocation(location);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without either location permission no updates are requested, so the tracker stays
        // connected but receives no fixes.
        if (ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // no location permission granted
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocation(EmulatedLocationSource source, Location location) {

        // Fixes replayed or simulated by the source are rated exactly like fused ones.
        handleLocation(location);
    }

    /**
     * Moves from state 0 or 1 to state 2, and does nothing from state 2. With an active source it
     * stops fused updates, clears the total and starts playback. Otherwise it calls start first
     * when needed and then source.start.
     */
    public void startRecording() {
        if (source.isActive()) {
            if (state != 0 && state != 1) {
                return;
            }

            if (apiClient.isConnecting() || apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                apiClient.disconnect();
            }
            lastLocation = null;
            distanceTraveled = 0.0;

            source.setListener(this);
            source.startPlayback();
        } else {
            if (state == 0) {
                start();
            } else if (state != 1) {
                return;
            }
            source.start();
        }

        state = 2;
    }

    public void stop() {
        if (source.isActive()) {
            if (state == 1 || state == 2) {
                lastLocation = null;
                distanceTraveled = 0.0;

                source.release();
                source.setListener(null);
            } else {
                return;
            }
        } else {
            if (state == 1 || state == 2) {
                lastLocation = null;
                distanceTraveled = 0.0;

                // removeLocationUpdates needs a connected client, so it is skipped while the
                // client is still connecting.
                if (apiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                }
                // A client still connecting is disconnected too, so it requests no updates later.
                apiClient.disconnect();
                source.stop();
            } else {
                return;
            }
        }

        state = 0;
    }
}
