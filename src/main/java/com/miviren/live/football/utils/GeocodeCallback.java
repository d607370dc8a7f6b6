/*
 * Receives the outcome of a reverse-geocoding lookup: either a possibly null address list, or the
 * exception that stopped it.
 */
package com.miviren.live.football.utils;

import android.location.Address;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface GeocodeCallback {
    void onAddressesFound(@Nullable List<Address> addressList);
    void onGeocodeError(@NonNull Exception cause);
}
