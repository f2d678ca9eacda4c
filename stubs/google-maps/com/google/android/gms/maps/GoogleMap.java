// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	private final Context context;
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private CameraUpdate lastCameraUpdate = null;

	GoogleMap(Context context) {
		this.context = context;
	}

	// Nothing is drawn, so the map type is ignored
	public void setMapType(int type) {
	}

	// The my-location layer draws nothing either, but as on the real map it needs a location permission
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
	}

	/**
	 * Returns nothing, unlike the real GoogleMap, whose addMarker returns the new Marker.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	// The markers added so far
	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public void animateCamera(CameraUpdate update) {
		lastCameraUpdate = update;
	}

	// Where the map was last moved to (null if never)
	public CameraUpdate getLastCameraUpdate() {
		return lastCameraUpdate;
	}
}
