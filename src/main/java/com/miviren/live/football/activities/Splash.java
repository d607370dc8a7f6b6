/*
 * Runs the app's launch gate. It checks connectivity and fetches remote config. Unless a stored
 * 30-day expiry is still in the future, it also gets the device location, reverse-geocodes it and
 * matches the country against a remote-config list. It then plays a fade-out animation and, if
 * phone sign-in was never completed, launches the FirebaseUI phone sign-in flow. After sign-in, or
 * an earlier one recorded in preferences, loadCampaignsAndOpenMain saves the flags, copies config
 * values into CampaignModel and starts MainActivity. Failures show a retry/exit dialog that
 * restarts from the network check, and request codes route permission, settings and sign-in
 * results back into this chain.
 */
package com.miviren.live.football.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.miviren.live.football.R;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.utils.NetworkUtils;
import com.miviren.live.football.utils.GeocodeCallback;
import com.miviren.live.football.utils.GeocodeTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GeocodeCallback so GeocodeTask can hand back either addresses or an error through
 * onAddressesFound and onGeocodeError.
 */
public class Splash extends AppCompatActivity implements GeocodeCallback {

    /**
     * Package-visible so SplashLocationCallback can remove its own location updates through this
     * client once a fix arrives.
     */
    FusedLocationProviderClient fusedLocationClient;
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * otpDone starts from the stored doneOTP flag and becomes true after a successful sign-in.
     * locationRequested stops a second settings check once live updates have started.
     * animationDone lets onResume act only after the splash has finished. inTargetCountry starts
     * from the stored target flag and is set when the geocoded country matches the config list.
     */
    private boolean otpDone, locationRequested, animationDone, inTargetCountry;
    private Animation fadeOutAnimation;
    /**
     * One editor is shared: onAddressesFound stages the expiry on it, and loadCampaignsAndOpenMain
     * stages the flags and applies everything at once.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * startTime is this launch's moment in milliseconds. expiryTime is the stored expiry, which
     * defaults to startTime so that a first launch counts as expired.
     */
    private long startTime, expiryTime;
    /**
     * Set by onLocationReceived when a real fix exists and read by reverseGeocode.
     */
    private Location lastLocation;


    /**
     * Builds and returns the authentication intent for user sign-in.
     *
     * @return The Intent for launching the authentication UI.
     */
    private Intent buildAuthIntent() {
        // Phone number is the only provider offered (see buildAuthProviders), Smart Lock is turned
        // off, and the privacy policy link comes from a string resource.
        return AuthUI.getInstance().createSignInIntentBuilder()
                .setTheme(R.style.AuthStyle)
                .setLogo(R.drawable.app_icon)
                .setIsSmartLockEnabled(false)
                .setAvailableProviders(buildAuthProviders())
                .setTosAndPrivacyPolicyUrls("https://firebase.google.com/terms/", getResources().getString(R.string.policyLink))
                .build();
    }

    /**
     * Fetches the last known location of the device, requesting permissions if necessary.
     */
    private void fetchLastLocation() {
        // Check if the SDK version is 23 or above for runtime permission handling
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if the app has permission to access precise or coarse location
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request location permissions
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
            } else {
                // Permissions already granted, fetch the last known location
                fusedLocationClient.getLastLocation().addOnSuccessListener(this::onLocationReceived);
            }
        } else {
            // For SDK versions below 23, permissions are granted at install time, fetch the last known location directly
            fusedLocationClient.getLastLocation().addOnSuccessListener(this::onLocationReceived);
        }
    }

    /**
     * Displays an error dialog with a given error message.
     *
     * @param errMsg The error message to display.
     */
    private void showErrorDialog(int errMsg) {
        // Build an AlertDialog for error messages
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by back or outside taps, so the user must either retry
        // the whole chain from the network check or close the activity.
        builder.setMessage(errMsg)
                .setPositiveButton("Retry!", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    checkNetworkAndFetchConfig();
                })
                .setNegativeButton("Exit", (dialogInterface, i) -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Checks network connectivity and fetches remote configuration or location.
     */
    private void checkNetworkAndFetchConfig() {
        // Every later step (country list, campaign values) reads remote config, so nothing
        // proceeds without a network and a successful fetch.
        if (NetworkUtils.isNetworkConnected(this)) {
            remoteConfig.fetchAndActivate()
                    .addOnSuccessListener(unused -> {
                        // Example: a previous check stored expiry = that time + 2,592,000,000 ms
                        // (30 days). While that is still after this launch's startTime, location
                        // is skipped and the animation plays at once. On a first launch expiryTime
                        // equals startTime, so location is fetched.
                        if (expiryTime > startTime)
                            playSplashAnimation();
                        else
                            fetchLastLocation();
                    })
                    .addOnFailureListener(e -> showErrorDialog(R.string.unknown_error));
        } else
            showErrorDialog(R.string.fui_no_internet);
    }

    /**
     * Performs reverse geocoding to determine the location details based on coordinates.
     */
    private void reverseGeocode() {
        // Use a Geocoder to perform reverse geocoding based on the last known location
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        // The task receives this activity as its callback and reports through onAddressesFound or
        // onGeocodeError.
        new GeocodeTask(this, geocoder, lastLocation).execute();
    }

    /**
     * Builds the list of authentication providers for the sign-in flow.
     *
     * @return The list of authentication providers.
     */
    private List<AuthUI.IdpConfig> buildAuthProviders() {
        List<AuthUI.IdpConfig> list = new ArrayList<>();
        list.add(new AuthUI.IdpConfig.PhoneBuilder().build());
        return list;
    }

    /**
     * Handles the result of the sign-in process.
     *
     * @param resultCode The result code of the activity.
     * @param data The data associated with the result.
     */
    private void handleSignInResult(int resultCode, Intent data) {
        // FirebaseUI yields no response when the user backs out of the flow; the branch below
        // treats that as a cancellation.
        IdpResponse response = IdpResponse.fromResultIntent(data);
        if (resultCode == RESULT_OK) {
            // Sign-in was successful
            otpDone = true;
            // Marks sign-in done so that loadCampaignsAndOpenMain stores doneOTP as true, letting
            // later launches skip the sign-in screen.
            loadCampaignsAndOpenMain();
        } else {
            // Sign-in failed
            if (response == null) {
                onSignInCancelled();
            } else if (response.getError() == null) {
                showErrorDialog(R.string.unknown_error);
            } else if (response.getError().getErrorCode() == 1) {
                // Two specific error codes get their own messages. Any other code is shown as an
                // unknown error and logged with its cause.
                showErrorDialog(R.string.no_internet_connection);
            } else if (response.getError().getErrorCode() == 12) {
                showErrorDialog(R.string.account_disabled);
            } else {
                showErrorDialog(R.string.unknown_error);
                Log.e("Splash", "Sign-in error: ", response.getError());
            }
        }
    }

    /**
     * Callback method called when the device's location is received.
     *
     * @param location The device's location.
     */
    final void onLocationReceived(@Nullable Location location) {
        // With no cached fix, the code switches to an active request. It checks the location
        // settings against a high-accuracy request first and starts updates only if they pass.
        if (location == null) {
            // Once live updates have been requested, further null results are ignored, so the
            // settings check and the update request are not repeated.
            if (locationRequested)
                return;
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a fix every 1000 ms. SplashLocationCallback removes the updates after the
            // first usable location, so only that one fix reaches this method.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            // Asks for the settings dialog to be shown even if the user declined it earlier.
            builder.setAlwaysShow(true);
            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnCompleteListener(task -> {
                        try {
                            // getResult throws the ApiException when the settings are not
                            // satisfied, which sends control to the catch block.
                            task.getResult(ApiException.class);
                            locationRequested = true;
                            // If permission is still missing, fetchLastLocation asks for it again
                            // and the flow resumes in onRequestPermissionsResult. Otherwise
                            // updates go to SplashLocationCallback on this thread's looper.
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                fetchLastLocation();
                            else
                                fusedLocationClient.requestLocationUpdates(locationRequest, new SplashLocationCallback(this), Looper.myLooper());
                        } catch (ApiException exception) {
                            // RESOLUTION_REQUIRED means the user can change the settings from a
                            // system dialog; its outcome comes back through onActivityResult with
                            // request code 101.
                            if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    ((ResolvableApiException) exception).startResolutionForResult(this, 101);
                                } catch (IntentSender.SendIntentException e) {
                                    showErrorDialog(R.string.failed_loc);
                                }
                            } else
                                showErrorDialog(R.string.failed_loc);
                        }
                    });
            // Returns so the null location is never passed to the geocoder.
            return;
        }
        // The fix is stored for reverseGeocode, which hands it to GeocodeTask.
        lastLocation = location;
        reverseGeocode();
    }

    /**
     * Callback method called when the sign-in process is cancelled.
     */
    private void onSignInCancelled() {
        // The toast is shown, then finish closes the splash, so cancelling sign-in ends the launch
        // path.
        Toast.makeText(this, R.string.sign_in_cancelled, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Loads campaigns and opens the main activity after successful sign-in and checks.
     */
    private void loadCampaignsAndOpenMain() {
        // apply also writes the expiry staged by onAddressesFound, since both use the same editor;
        // until this call that expiry is not saved.
        prefsEditor.putBoolean("doneOTP", otpDone);
        prefsEditor.putBoolean("target", inTargetCountry);
        prefsEditor.apply();

        // Both the banner and the VAST strings must parse and contain a links array before either
        // is stored. A failure in bUri or vast stores neither, while a failure in interstitialUri
        // leaves the first two stored. Any JSONException is logged and the method carries on.
        try {
            JSONObject jsonObjectBanner = new JSONObject(remoteConfig.getString("bUri"));
            JSONObject jsonObjectVast = new JSONObject(remoteConfig.getString("vast"));

            JSONArray adsArray = jsonObjectBanner.getJSONArray("links");
            JSONArray vastLinks = jsonObjectVast.getJSONArray("links");

            CampaignModel.setBANNERS(adsArray.toString());
            CampaignModel.setVastLinks(vastLinks.toString());
            JSONObject jsonObject = new JSONObject(remoteConfig.getString("interstitialUri"));
            CampaignModel.setDIALOG(jsonObject.getJSONArray("links").toString());

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // These values are read whatever the JSON outcome above. Keys missing from the fetched
        // config fall back to the XML defaults set in onCreate.
        CampaignModel.setFetchAds(remoteConfig.getBoolean("isToFetch"));
        CampaignModel.setCHANNELS(remoteConfig.getString("liveChannels"));
        CampaignModel.setLiveChat(remoteConfig.getString("liveChat"));
        CampaignModel.setWA(remoteConfig.getString("whatsApp"));
        CampaignModel.setNEWS(remoteConfig.getString("blogs"));
        CampaignModel.setUID(remoteConfig.getString("admin"));
        CampaignModel.setTARGET(inTargetCountry);
        CampaignModel.setJSCRIPT(remoteConfig.getString("jscript"));
        CampaignModel.setLiveScore(remoteConfig.getString("newLiveScore"));
        // finish removes the splash, so pressing back in MainActivity does not return here.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Plays the splash animation and handles authentication flow.
     */
    private void playSplashAnimation() {
        // Set an animation listener for the splash animation
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation started, nothing specific to do here
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation ended, handle authentication status
                findViewById(R.id.splashIcon).setVisibility(View.INVISIBLE);
                // From now on onResume may open the main screen when it finds a signed-in user.
                animationDone = true;
                // Request code 100 sends the sign-in result to handleSignInResult via
                // onActivityResult.
                if (!otpDone)
                    // If OTP verification is not done, start the authentication flow
                    startActivityForResult(buildAuthIntent(), 100);
                else
                    loadCampaignsAndOpenMain();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Animation repeated, nothing specific to do here
            }
        });
        // Start the splash animation
        findViewById(R.id.splashIcon).startAnimation(fadeOutAnimation);
    }

    // Override methods

    @Override
    public void onAddressesFound(List<Address> addresses) {
        // Callback method called when addresses are found using reverse geocoding
        if (addresses != null && !addresses.isEmpty() && (addresses.get(0).getCountryName() != null || addresses.get(0).getCountryCode() != null))
            try {
                // Only the first address is compared. The guard above ensures it has at least a
                // country name or a code.
                JSONArray countries = new JSONArray(remoteConfig.getString("countries"));
                for (int z = 0; z < countries.length(); z++) {
                    JSONObject obj = countries.getJSONObject(z);

                    // Each config entry has a name and an id, and matching uses contains. Example:
                    // an address with code FR matches an entry with id FR and sets
                    // inTargetCountry. No match leaves the value read from preferences unchanged.
                    if ((addresses.get(0).getCountryName() != null && addresses.get(0).getCountryName().contains(obj.getString("name")))
                            || (addresses.get(0).getCountryCode() != null && addresses.get(0).getCountryCode().contains(obj.getString("id"))))
                        inTargetCountry = true;

                }
                // Stages an expiry 30 days ahead (30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms). It
                // is written only when loadCampaignsAndOpenMain calls apply.
                prefsEditor.putLong("expiry", new Date().getTime() + (30L * 24 * 60 * 60 * 1000));
                playSplashAnimation();
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                // The dialog goes through runOnUiThread, which runs it at once on the UI thread or
                // queues it there from any other thread.
                runOnUiThread(() -> showErrorDialog(R.string.unknown_error));
            }
        else
            runOnUiThread(() -> showErrorDialog(R.string.failed_loc));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity result callback for handling sign-in, location resolution
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the sign-in request from playSplashAnimation; 101 is the settings resolution from
        // onLocationReceived.
        if (requestCode == 100)
            handleSignInResult(resultCode, data);

        else if (requestCode == 101)
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "Loading please wait...", Toast.LENGTH_SHORT).show();
                // With settings now enabled, the location fetch restarts from the permission
                // check.
                fetchLastLocation();
            } else if (resultCode == RESULT_CANCELED)
                showErrorDialog(R.string.failed_loc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate method called when the activity is created
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Subscribes this device to the announcement messaging topic on every launch.
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.announcement));

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fusedLocationClient =
                LocationServices.getFusedLocationProviderClient(this);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The splash runs full screen and keeps the screen on while the checks run.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(layoutParams);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Taken before the stored expiry is read, so it serves both as the comparison point and as
        // the expiry's default.
        startTime = new Date().getTime();
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        otpDone = prefs.getBoolean("doneOTP", false);
        inTargetCountry = prefs.getBoolean("target", false);
        expiryTime = prefs.getLong("expiry", startTime);
        // An editor on the same preferences file. Its staged values are written only in
        // loadCampaignsAndOpenMain.
        prefsEditor = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit();

        // Fetches are limited to one every 1800 seconds; within that window fetchAndActivate falls
        // back to the cached values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1800)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        // Defaults give getString and getBoolean a value when the fetched config lacks a key.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Starts the chain last, after everything it reads (startTime, expiryTime, prefsEditor,
        // fusedLocationClient, the animation) has been set.
        checkNetworkAndFetchConfig();
    }

    @Override
    public void onGeocodeError(Exception e) {
        // Callback method called when there's an error during geocoding
        runOnUiThread(() -> showErrorDialog(R.string.errorSlow));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Callback method called when permissions are granted or denied
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 111 matches the request in fetchLastLocation. Only the first grant result, for fine
        // location, is checked, and an empty array from an interrupted request counts as denied.
        if (requestCode == 111)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.approve, Toast.LENGTH_LONG).show();
                fetchLastLocation();
            } else
                showErrorDialog(R.string.denied);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!animationDone)
            return;
        // Opens the main screen only after the animation has ended, for a signed-in user, and only
        // when the launching intent carries no extras.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && getIntent().getExtras() == null)
            // User is already signed in, load campaigns and open the main activity
            loadCampaignsAndOpenMain();

    }

}
