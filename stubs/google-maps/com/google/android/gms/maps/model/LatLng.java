// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
