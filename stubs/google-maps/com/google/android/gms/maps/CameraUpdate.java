// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	public final LatLng target;
	public final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
