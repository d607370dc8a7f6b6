// Stand-in for Google Play services location (the host has no Play services): what a settings check
// is for. The stand-in's check looks at the device's providers only, so the request carries nothing.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /** Play services' dialog shows no "never" button; the stand-in has no such dialog. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
