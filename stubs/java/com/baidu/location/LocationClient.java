/*
 * Stand-in for Baidu's location SDK (not served): it hands on to Android's LocationManager and
 * Geocoder, and gives their answers in Baidu's form.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private static final String TAG = "LocationClient";

    private final Context context;
    private final LocationManager locationManager;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<BDAbstractLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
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

    public LocationClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reports the newest known position at once; without one, the first that the providers of
     * the mode give. With no usable provider the answer is a location without a place.
     */
    public void start() {
        started = true;
        List<String> providers = new ArrayList<String>();
        if (option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.locationMode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        Location newest = null;
        boolean requested = false;
        try {
            for (String provider : providers) {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                if (option.scanSpan > 0 || newest == null) {
                    locationManager.requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
                    requested = true;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
        // When no provider is enabled, or the location permission is missing and the
        // SecurityException stops the loop before any request, `requested` stays false. Listeners
        // then get a `BDLocation` with latitude and longitude 0 and a null place, with nothing to
        // mark it as failed. Baidu's SDK, in contrast, reports a failed fix through the error code
        // that its `getLocType` returns.
        if (newest != null || !requested) {
            final Location known = newest;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    report(known);
                }
            });
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(updates);
    }

    private void report(Location location) {
        if (!started) {
            return;
        }
        if (option.scanSpan == 0) {
            locationManager.removeUpdates(updates);
        }
        BDLocation bdLocation = new BDLocation();
        if (location != null) {
            bdLocation.latitude = location.getLatitude();
            bdLocation.longitude = location.getLongitude();
            if (option.isNeedAddress) {
                fillAddress(bdLocation);
            }
        }
        for (BDAbstractLocationListener listener : new ArrayList<BDAbstractLocationListener>(listeners)) {
            listener.onReceiveLocation(bdLocation);
        }
    }

    private void fillAddress(BDLocation bdLocation) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(bdLocation.latitude, bdLocation.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                bdLocation.province = address.getAdminArea();
                bdLocation.city = address.getLocality();
                bdLocation.district = address.getSubLocality();
                bdLocation.addrStr = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            }
        } catch (Exception e) {
            Log.w(TAG, "no address for the location", e);
        }
    }
}
