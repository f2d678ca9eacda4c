// Stand-in for the Google Maps Android API (com.google.android.gms.maps), which has no served
// version with SupportMapFragment.getMap(). It draws nothing: it only keeps what the app asks of it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map = null;

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Empty view, unlike the real fragment's map.
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap() {
		if (map == null) map = new GoogleMap(getActivity());
		return map;
	}
}
