package com.brilevex.atom2.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the phone's latest location (GPS or network) while the camera screen is up, for the
 * photos' EXIF tags.
 */
public class LocationSupplier {

    private static final String TAG = "LocationSupplier";
    private static LocationSupplier locationSupplier;

    private Context mContext;
    private LocationManager locationManager;
    private Location location;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            location = l;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static LocationSupplier getInstance() {
        if (locationSupplier == null) {
            synchronized (LocationSupplier.class) {
                if (locationSupplier == null) {
                    locationSupplier = new LocationSupplier();
                }
            }
        }
        return locationSupplier;
    }

    public void initLocationSupplier(Context context) {
        mContext = context.getApplicationContext();
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts listening on the GPS and network providers; false when location permission is missing
     * (or init was not called).
     */
    public boolean setupLocationListener() {
        if (mContext == null || locationManager == null) {
            return false;
        }
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null && (location == null || last.getTime() > location.getTime())) {
                        location = last;
                    }
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "setupLocationListener: ", e);
            return false;
        }
        return true;
    }

    public void freeLocationListeners() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public Location getLocation() {
        return location;
    }
}
