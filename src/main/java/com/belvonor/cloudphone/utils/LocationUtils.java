/*
 * Reports whether location services can be used: it returns true when either the GPS provider or
 * the network provider is enabled, so one provider is enough.
 */
package com.belvonor.cloudphone.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps || network;
    }
}
