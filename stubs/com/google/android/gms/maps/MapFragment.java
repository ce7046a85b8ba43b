package com.google.android.gms.maps;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * Stand-in for Google Play services' MapFragment, which no package registry serves. It draws
 * nothing; it only keeps what the app gives it, so that the app runs and a test can read it.
 * The support library's FragmentActivity takes every <fragment> tag for a support fragment, so a
 * layout holds a MapFragment.Frame, which adds the MapFragment under the frame's own id.
 */
public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		return map;
	}

	public static class Frame extends FrameLayout {

		public Frame(Context context, AttributeSet attrs) {
			super(context, attrs);
			android.app.FragmentManager manager = ((Activity) context).getFragmentManager();
			manager.beginTransaction().add(getId(), new MapFragment()).commit();
			manager.executePendingTransactions();
		}
	}
}
