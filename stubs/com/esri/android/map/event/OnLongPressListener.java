// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.event;

public interface OnLongPressListener {
	boolean onLongPress(float x, float y);
}
