package com.google.android.gms.maps.model;

import java.util.List;

/*
 * Stand-in for Google Play services' Circle, which no package registry serves. It draws
 * nothing; it only keeps what the app gives it, so that the app runs and a test can read it.
 */
public class Circle {

	private final CircleOptions options;
	private final List<Circle> map;

	public Circle(CircleOptions options, List<Circle> map) {
		this.options = options;
		this.map = map;
	}

	public double getRadius() {
		return options.radius;
	}

	public void setRadius(double radius) {
		options.radius = radius;
	}

	public void remove() {
		map.remove(this);
	}
}
