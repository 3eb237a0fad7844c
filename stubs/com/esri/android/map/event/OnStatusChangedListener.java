// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.event;

import com.esri.core.io.EsriServiceException;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
	enum STATUS {
		LAYER_LOADED, LAYER_LOADING_FAILED;

		private EsriServiceException error;

		public EsriServiceException getError() {
			return error;
		}

		/** Set by MapView just before it reports this status. */
		public void setError(EsriServiceException error) {
			this.error = error;
		}
	}

	void onStatusChanged(Object source, STATUS status);
}
