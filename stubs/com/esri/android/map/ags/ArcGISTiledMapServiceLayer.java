// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;
import com.esri.core.io.UserCredentials;

/** Draws nothing: loading reads the service description for its full extent. */
public class ArcGISTiledMapServiceLayer extends Layer {
	private final UserCredentials credentials;

	public ArcGISTiledMapServiceLayer(String url) {
		this(url, null);
	}

	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
		super(url);
		this.credentials = credentials;
	}

	@Override
	protected void load() throws Exception {
		extent = Rest.envelope(Rest.json(getUrl() + "?f=json", null, credentials).path("fullExtent"));
	}
}
