// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
