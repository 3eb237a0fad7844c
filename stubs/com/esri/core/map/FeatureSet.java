// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class FeatureSet {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private Graphic[] graphics = new Graphic[0];
	private int[] objectIds = new int[0];

	public FeatureSet() {
	}

	public void setGraphics(Graphic[] graphics) {
		this.graphics = graphics;
	}

	public Graphic[] getGraphics() {
		return graphics;
	}

	/** The object ids of a read result, in the order of its graphics. */
	public int[] getObjectIds() {
		return objectIds;
	}

	/** Writes {"features":[{"attributes":{...},"geometry":{...}}]}. */
	public static String toJson(FeatureSet set) throws Exception {
		List<Object> features = new ArrayList<Object>();
		for (Graphic g : set.getGraphics()) {
			Map<String, Object> f = new LinkedHashMap<String, Object>();
			f.put("attributes", g.getAttributes());
			if (g.getGeometry() != null) {
				// A null spatial reference is passed, so each geometry is written without one.
				f.put("geometry", MAPPER.readTree(GeometryEngine.geometryToJson((SpatialReference) null, g.getGeometry())));
			}
			features.add(f);
		}
		return MAPPER.writeValueAsString(Collections.singletonMap("features", features));
	}

	/** Reads the "features" of any JSON object (a query result or an offline file). */
	public static FeatureSet fromJson(String text) throws Exception {
		JsonNode root = MAPPER.readTree(text);
		String oidField = root.path("objectIdFieldName").getTextValue();
		if (oidField == null) {
			oidField = root.path("objectIdField").getTextValue();
		}
		for (JsonNode f : root.path("fields")) {
			if (oidField == null && "esriFieldTypeOID".equals(f.path("type").getTextValue())) {
				oidField = f.path("name").getTextValue();
			}
		}
		List<Graphic> list = new ArrayList<Graphic>();
		for (JsonNode f : root.path("features")) {
			JsonNode geometry = f.path("geometry");
			// The root's spatialReference is not applied here, so a geometry carries one only if
			// its own JSON has it.
			list.add(new Graphic(geometry.isObject() ? GeometryEngine.jsonToGeometry(geometry.toString()).getGeometry() : null,
					null, attributes(f.path("attributes"))));
		}
		FeatureSet set = new FeatureSet();
		set.graphics = list.toArray(new Graphic[0]);
		set.objectIds = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			Object id = oidField == null ? null : list.get(i).getAttributeValue(oidField);
			// With no object-id field name in the JSON, or a non-numeric id, the slot stays 0; a
			// Long id is cut to int by intValue.
			set.objectIds[i] = id instanceof Number ? ((Number) id).intValue() : 0;
		}
		return set;
	}

	/** JSON object to attributes: Integer, Long (also dates), Double, Boolean, String or null. */
	static Map<String, Object> attributes(JsonNode object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Iterator<Map.Entry<String, JsonNode>> it = object.getFields(); it.hasNext();) {
			Map.Entry<String, JsonNode> e = it.next();
			JsonNode v = e.getValue();
			Object value;
			if (v.isNull()) {
				value = null;
			} else if (v.isInt()) {
				value = v.getIntValue();
			} else if (v.isIntegralNumber()) {
				value = v.getLongValue();
			} else if (v.isNumber()) {
				value = v.getDoubleValue();
			} else if (v.isBoolean()) {
				value = v.getBooleanValue();
			} else {
				value = v.isTextual() ? v.getTextValue() : v.toString();
			}
			map.put(e.getKey(), value);
		}
		return map;
	}
}
