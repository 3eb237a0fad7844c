// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

public abstract class Domain {

	/** A coded-value or range domain from service JSON, else null (e.g. "inherited"). */
	static Domain fromJson(JsonNode n) {
		String type = n.path("type").asText();
		if (type.equals("codedValue")) {
			return new CodedValueDomain(n);
		}
		if (type.equals("range")) {
			return new RangeDomain(n);
		}
		return null;
	}
}
