// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class FeatureTemplate {
	public enum DRAWING_TOOL { NONE, POINT, LINE, POLYGON }

	private final String name;
	private final DRAWING_TOOL drawingTool;
	private final Map<String, Object> prototype;

	/** From one entry of a layer's or type's templates. */
	public FeatureTemplate(JsonNode n) {
		name = n.path("name").getTextValue();
		String tool = n.path("drawingTool").asText();
		drawingTool = tool.equals("esriFeatureEditToolPoint") ? DRAWING_TOOL.POINT
				: tool.equals("esriFeatureEditToolLine") ? DRAWING_TOOL.LINE
				: tool.equals("esriFeatureEditToolPolygon") ? DRAWING_TOOL.POLYGON : DRAWING_TOOL.NONE;
		prototype = FeatureSet.attributes(n.path("prototype").path("attributes"));
	}

	public String getName() {
		return name;
	}

	public DRAWING_TOOL getDrawingTool() {
		return drawingTool;
	}

	public Map<String, Object> getPrototype() {
		return prototype;
	}
}
