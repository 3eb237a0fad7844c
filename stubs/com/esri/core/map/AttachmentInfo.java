// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.map;

import org.codehaus.jackson.JsonNode;

public class AttachmentInfo {
	private final long id;
	private final String name;
	private final String contentType;
	private final long size;

	/** From one entry of a service's attachmentInfos. */
	public AttachmentInfo(JsonNode n) {
		id = n.path("id").asLong();
		name = n.path("name").getTextValue();
		contentType = n.path("contentType").getTextValue();
		size = n.path("size").asLong();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public long getSize() {
		return size;
	}
}
