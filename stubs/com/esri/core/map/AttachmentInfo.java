// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

public class AttachmentInfo {
	private final long id;
	private final String name;

	/** From one entry of a service's attachmentInfos. */
	public AttachmentInfo(JsonNode n) {
		id = n.path("id").asLong();
		name = n.path("name").getTextValue();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
