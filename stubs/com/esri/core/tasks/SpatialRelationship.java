// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.tasks;

public enum SpatialRelationship {
	CONTAINS
}
