// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

public class Field {
	private final String name;
	private final String alias;
	private final String type;
	private final int length;
	private final boolean nullable;
	private final boolean editable;
	private final Domain domain;

	/** From one entry of a layer description's fields. */
	public Field(JsonNode n) {
		name = n.path("name").getTextValue();
		alias = n.has("alias") ? n.path("alias").asText() : name;
		type = n.path("type").getTextValue();
		length = n.path("length").asInt();
		nullable = n.path("nullable").asBoolean(true);
		editable = n.path("editable").asBoolean(true);
		domain = Domain.fromJson(n.path("domain"));
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isEditable() {
		return editable;
	}

	public Domain getDomain() {
		return domain;
	}
}
