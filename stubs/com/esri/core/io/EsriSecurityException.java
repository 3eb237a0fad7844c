// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.io;

/** -10001: credentials missing (or a token is required), -10002: credentials refused. */
public class EsriSecurityException extends EsriServiceException {
	private static final long serialVersionUID = 1L;

	public EsriSecurityException(int code, String description) {
		super(code, description);
	}
}
