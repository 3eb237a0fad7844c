// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.renderer;

import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class Renderer {
	private final String field;
	private final Symbol symbol;
	private final Symbol defaultSymbol;
	private final Map<String, Symbol> values = new HashMap<String, Symbol>();

	/** From a drawingInfo.renderer node: "simple" (symbol) or "uniqueValue" (field1, uniqueValueInfos, defaultSymbol). */
	public Renderer(JsonNode renderer) {
		boolean unique = "uniqueValue".equals(renderer.path("type").getTextValue());
		field = unique ? renderer.path("field1").getTextValue() : null;
		symbol = symbol(renderer.path("symbol"));
		defaultSymbol = symbol(renderer.path("defaultSymbol"));
		for (JsonNode info : renderer.path("uniqueValueInfos")) {
			values.put(info.path("value").asText(), symbol(info.path("symbol")));
		}
	}

	public Symbol getSymbol(Graphic graphic) {
		if (field == null) {
			return symbol;
		}
		Object value = graphic == null ? null : graphic.getAttributeValue(field);
		Symbol s = value == null ? null : values.get(String.valueOf(value));
		return s != null ? s : defaultSymbol;
	}

	/** The symbol's color [r,g,b,a] (or its outline's), black when it has none. */
	private static Symbol symbol(JsonNode s) {
		if (!s.isObject()) {
			return null;
		}
		JsonNode c = s.path("color").isArray() ? s.path("color") : s.path("outline").path("color");
		if (!c.isArray()) {
			return new Symbol(0xFF000000);
		}
		int a = c.size() > 3 ? c.path(3).asInt() : 255;
		return new Symbol((a << 24) | (c.path(0).asInt() << 16) | (c.path(1).asInt() << 8) | c.path(2).asInt());
	}
}
