// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.symbol;

public class Symbol {
	private final int color;

	/** color is ARGB. */
	public Symbol(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
