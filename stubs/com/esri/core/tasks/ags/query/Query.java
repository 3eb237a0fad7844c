// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.SpatialRelationship;

/**
 * Holds only the spatial settings this app passes, unlike the SDK's Query, which also takes a
 * where clause and object ids.
 */
public class Query {
	private Geometry geometry;
	private SpatialRelationship spatialRelationship;
	private SpatialReference inSpatialReference;
	private SpatialReference outSpatialReference;
	private String[] outFields;
	private boolean returnGeometry;

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialRelationship(SpatialRelationship relationship) {
		this.spatialRelationship = relationship;
	}

	public void setInSpatialReference(SpatialReference sr) {
		this.inSpatialReference = sr;
	}

	public void setOutSpatialReference(SpatialReference sr) {
		this.outSpatialReference = sr;
	}

	public void setOutFields(String[] outFields) {
		this.outFields = outFields;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	// Getters for ArcGISFeatureLayer (another package).

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public SpatialReference getInSpatialReference() {
		return inSpatialReference;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public String[] getOutFields() {
		return outFields;
	}

	public boolean isReturnGeometry() {
		return returnGeometry;
	}
}
