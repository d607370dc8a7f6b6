package com.miviren.live.football.activities;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Custom LocationCallback for handling location updates.
 */
class SplashLocationCallback extends LocationCallback {

    /**
     * Holds the Splash activity so it can report the fix and reach fusedLocationClient.
     */
    final Splash activity;

    /**
     * Constructs a SplashLocationCallback with a reference to the associated Splash activity.
     *
     * @param activity The Splash activity associated with this callback.
     */
    SplashLocationCallback(Splash activity) {
        this.activity = activity;
    }

    /**
     * Callback method called when the device location is available.
     *
     * @param locationResult The LocationResult object containing the device's location information.
     */
    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only a non-null fix is forwarded; updates are then removed, so each request reports one
        // location.
        if (locationResult != null && locationResult.getLastLocation() != null) {
            activity.onLocationReceived(locationResult.getLastLocation());
            activity.fusedLocationClient.removeLocationUpdates(this);
        }
    }
}
