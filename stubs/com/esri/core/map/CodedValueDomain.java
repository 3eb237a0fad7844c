// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class CodedValueDomain extends Domain {
	private final Map<String, String> codedValues = new LinkedHashMap<String, String>();

	CodedValueDomain(JsonNode n) {
		for (JsonNode v : n.path("codedValues")) {
			codedValues.put(v.path("code").asText(), v.path("name").asText());
		}
	}

	/** Code (as text) to name, in service order. */
	public Map<String, String> getCodedValues() {
		return codedValues;
	}
}
