// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;

public abstract class Layer {
	private final String url;
	private String name;
	private boolean visible = true;
	private float opacity = 1;
	/** Set by the subclass when it loads. */
	protected volatile Envelope extent;
	/** The map this layer was added to (set by MapView.addLayer). */
	protected MapView map;

	protected Layer(String url) {
		this.url = url;
	}

	/** Loads the layer's description; MapView.addLayer calls it off the main thread. */
	protected abstract void load() throws Exception;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public Envelope getFullExtent() {
		return extent;
	}
}
