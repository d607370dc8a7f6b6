// Stand-in for Google Play services location (the host has no Play services): receives live fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
