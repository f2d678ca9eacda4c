/*
 * Reverse-geocodes a latitude and longitude through the platform Geocoder into a single
 * comma-separated address line, and holds two numeric constants. Only the first result is used:
 * its street, number, locality, admin area and country are appended in that order, and null or
 * empty parts are skipped. An empty string is returned when no geocoder is present, the lookup
 * finds nothing, or it fails with IOException.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;

public class GeoLocationHelper {
    public static final float MIN_DISTANCE = 1000;
    /**
     * Computed in integer arithmetic: 1000 * 60 * 1 = 60000, and 60000 / 150 = 400.
     */
    public static final long MIN_TIME = 1000 * 60 * 1 / 150;

    /**
     * getFromLocation is synchronous, so calling this on the main thread stalls it until the
     * lookup returns.
     */
    public static String getLocationAddress(Context context, double latitude, double longitud) {
        //create class object
        Geocoder gcd = null;
        //create default address string
        String sAddress = "";
        // When isPresent is false no geocoding backend is available, and the empty default is
        // returned.
        if(Geocoder.isPresent()) {
            gcd = new Geocoder(context);
            try {
                //get address list from lat long
                List<Address> addresses = gcd.getFromLocation(latitude, longitud, 1);
                //check the size of addresses
                if(addresses != null && addresses.size() > 0) {
                    Address address = addresses.get((0));
                    StringBuffer addrBuffer = new StringBuffer();
                    String thoroughfare = address.getThoroughfare();
                    String subThoroughfare = address.getSubThoroughfare();
                    String locality = address.getLocality();
                    String adminArea = address.getAdminArea();
                    String countryName = address.getCountryName();

                    if (addrBuffer.length() > 0) {
                        addrBuffer.append(", ");
                    }

                    if (thoroughfare != null && thoroughfare.length() > 0) {
                        addrBuffer.append(thoroughfare);
                    }

                    // A separator is written only when text already precedes it and the next part
                    // is non-empty, so skipped parts never leave leading or doubled commas. For
                    // example, thoroughfare "Rua A", no number and locality "Curitiba" give "Rua
                    // A, Curitiba".
                    if (addrBuffer.length() > 0 && subThoroughfare != null && subThoroughfare.length() > 0) {
                        addrBuffer.append(", ");
                    }

                    if (subThoroughfare != null && subThoroughfare.length() > 0) {
                        addrBuffer.append(subThoroughfare);
                    }

                    if (addrBuffer.length() > 0 && locality != null && locality.length() > 0) {
                        addrBuffer.append(", ");
                    }

                    if (locality != null && locality.length() > 0) {
                        addrBuffer.append(locality);
                    }

                    if (addrBuffer.length() > 0 && adminArea != null && adminArea.length() > 0) {
                        addrBuffer.append(", ");
                    }

                    if (adminArea != null && adminArea.length() > 0) {
                        addrBuffer.append(adminArea);
                    }

                    if (addrBuffer.length() > 0 && countryName != null && countryName.length() > 0) {
                        addrBuffer.append(", ");
                    }

                    if (countryName != null && countryName.length() > 0) {
                        // The long official country name is shortened to "Brasil" before it is
                        // appended.
                        addrBuffer.append(countryName.replace("República Federativa do Brasil", "Brasil"));
                    }

                    sAddress = addrBuffer.toString();

                }
            } catch (IOException e) {
                // Lookup failures are only logged, and the empty string is returned.
                e.printStackTrace();
            }
        }

        return sAddress;
    }
}
