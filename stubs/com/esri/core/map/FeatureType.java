// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class FeatureType {
	private final String id;
	private final String name;
	private final FeatureTemplate[] templates;
	private final Map<String, Domain> domains = new LinkedHashMap<String, Domain>();

	/** From one entry of a layer description's types. */
	public FeatureType(JsonNode n) {
		id = n.path("id").asText();
		name = n.path("name").getTextValue();
		List<FeatureTemplate> list = new ArrayList<FeatureTemplate>();
		for (JsonNode t : n.path("templates")) {
			list.add(new FeatureTemplate(t));
		}
		templates = list.toArray(new FeatureTemplate[0]);
		for (Iterator<Map.Entry<String, JsonNode>> it = n.path("domains").getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			Domain d = Domain.fromJson(e.getValue());
			if (d != null) {
				domains.put(e.getKey(), d);
			}
		}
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

	public Map<String, Domain> getDomains() {
		return domains;
	}
}
