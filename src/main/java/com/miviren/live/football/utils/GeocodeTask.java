/*
 * Looks up the address for a single location off the main thread and reports it to the activity
 * that created the task. A successful lookup sets hasResult, and onPostExecute then hands the list
 * over on the main thread. On an IOException the error callback fires from the worker thread and
 * the task cancels itself, so AsyncTask skips onPostExecute.
 */
package com.miviren.live.football.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This task is for reverse geocoding a location on map
 * to get a complete address
 */


public class GeocodeTask extends AsyncTask<String, String, String> {

    //GeocodeCallback is a reference to interact with client
    private final GeocodeCallback callback;
    private final Geocoder geocoder;
    private final Location location;
    private List<Address> addresses;
    private boolean hasResult;

    public GeocodeTask(@NonNull AppCompatActivity activity, Geocoder geocoder, Location location) {
        this.geocoder = geocoder;
        this.location = location;
        WeakReference<AppCompatActivity> weakReference = new WeakReference<>(activity);
        // The activity must implement GeocodeCallback, otherwise this cast throws
        // ClassCastException when the task is constructed.
        callback = (GeocodeCallback) weakReference.get();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Asks for at most one result; the list can be empty when nothing matches, and
            // hasResult is still set in that case.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            hasResult = true;
        } catch (IOException e) {
            e.printStackTrace();
            // Runs on the background thread, unlike the success callback.
            callback.onGeocodeError(e);
            Crashlytics.logException(e);
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // hasResult stays false after a failed lookup, so at most one of the two callbacks fires
        // per run.
        if (hasResult) {
            callback.onAddressesFound(addresses);
        }
    }

}
