// Stand-in for Google Play services location (the host has no Play services): status codes of a
// settings check; RESOLUTION_REQUIRED comes from CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {

    private LocationSettingsStatusCodes() {
    }
}
