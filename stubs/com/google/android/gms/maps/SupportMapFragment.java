// Stand-in for Play services' SupportMapFragment: a support-library Fragment whose view is a plain
// base map (BaseMapView) and whose GoogleMap is handed out once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
	private GoogleMapOptions options = new GoogleMapOptions();
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance(GoogleMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap(options);
		map.view = new BaseMapView(inflater.getContext(), map);
		return map.view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		handOut();
	}

	/**
	 * The callback gets the map on the main looper once the fragment's view exists.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		waiting.add(callback);
		if (getView() != null)
			handOut();
	}

	private void handOut() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				while (!waiting.isEmpty()) {
					waiting.remove(0).onMapReady(map);
				}
			}
		});
	}
}
