/*
 * Stand-in for Baidu's location SDK (not served): it hands on to Android's LocationManager and
 * Geocoder, and gives their answers in Baidu's form.
 */
package com.baidu.mapapi.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
