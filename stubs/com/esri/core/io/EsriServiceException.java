// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.io;

public class EsriServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public EsriServiceException(int code, String description) {
		super(description);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return getMessage();
	}
}
