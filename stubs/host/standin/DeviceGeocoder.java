/*
 * Stand-in for the device's geocoding service (the device is the host and is not rebuilt here):
 * a Robolectric shadow of Geocoder that knows the addresses the device was given, whichever
 * Geocoder asks. Robolectric's own shadow keeps addresses per Geocoder object.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Geocoder.class)
public class DeviceGeocoder {

    private static List<Address> addresses = new ArrayList<Address>();

    /** The addresses around the device's position, nearest first. */
    public static void setAddresses(List<Address> nearby) {
        addresses = new ArrayList<Address>(nearby);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
    }
}
