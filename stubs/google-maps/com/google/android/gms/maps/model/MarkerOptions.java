// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng position = null;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
