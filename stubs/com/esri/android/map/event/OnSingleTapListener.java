// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.event;

public interface OnSingleTapListener {
	void onSingleTap(float x, float y);
}
