/*
 * Stand-in for Baidu's location SDK (not served): it hands on to Android's LocationManager and
 * Geocoder, and gives their answers in Baidu's form.
 */
package com.baidu.mapapi.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
    /** The distance in metres between two points on the earth. */
    public static double getDistance(LatLng p1, LatLng p2) {
        float[] results = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, results);
        return results[0];
    }
}
