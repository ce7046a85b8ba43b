package com.google.android.gms.maps.model;

import java.util.List;

/*
 * Stand-in for Google Play services' Marker, which no package registry serves. It draws
 * nothing; it only keeps what the app gives it, so that the app runs and a test can read it.
 */
public class Marker {

	private final MarkerOptions options;
	private final List<Marker> map;

	public Marker(MarkerOptions options, List<Marker> map) {
		this.options = options;
		this.map = map;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public void remove() {
		map.remove(this);
	}
}
