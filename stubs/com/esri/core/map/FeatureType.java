// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class FeatureType {
	private final String id;
	private final String name;
	private final FeatureTemplate[] templates;

	/** From one entry of a layer description's types. */
	public FeatureType(JsonNode n) {
		id = n.path("id").asText();
		name = n.path("name").getTextValue();
		List<FeatureTemplate> list = new ArrayList<FeatureTemplate>();
		for (JsonNode t : n.path("templates")) {
			list.add(new FeatureTemplate(t));
		}
		templates = list.toArray(new FeatureTemplate[0]);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FeatureTemplate[] getTemplates() {
		return templates;
	}
}
