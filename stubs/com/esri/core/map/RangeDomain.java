// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

public class RangeDomain extends Domain {
	private final double min;
	private final double max;

	RangeDomain(JsonNode n) {
		min = n.path("range").path(0).asDouble();
		max = n.path("range").path(1).asDouble();
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}
}
