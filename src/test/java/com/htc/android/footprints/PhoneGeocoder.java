package com.htc.android.footprints;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's geocoding service: every Geocoder the app makes answers a reverse lookup with the
 * addresses a test set, where Robolectric's answers only on the one instance a test holds.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static List<Address> sAddresses = new ArrayList<Address>();

    public static void setAddresses(List<Address> addresses) {
        sAddresses = addresses;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>(sAddresses.subList(0, Math.min(maxResults, sAddresses.size())));
    }

    @Resetter
    public static void reset() {
        sAddresses = new ArrayList<Address>();
    }
}
