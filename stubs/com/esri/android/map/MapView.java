// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

/** Draws no map: holds layers and an extent, maps pixels to map points and reports layer loading. */
public class MapView extends ViewGroup {
	private final List<Layer> layers = new ArrayList<Layer>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private GestureDetector gestures;
	private Envelope extent;
	private OnStatusChangedListener statusListener;
	private OnSingleTapListener singleTapListener;
	private OnLongPressListener longPressListener;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTap(e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (longPressListener != null) {
					longPressListener.onLongPress(e.getX(), e.getY());
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps and long presses are detected here, so dragging or pinching changes nothing,
		// whereas the SDK's MapView pans and zooms on those gestures.
		return gestures.onTouchEvent(event);
	}

	/** Loads the layer on a background thread, then reports to the listener set at that time, on the main thread. */
	public void addLayer(final Layer layer) {
		layers.add(layer);
		layer.map = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				EsriServiceException error = null;
				try {
					layer.load();
				} catch (EsriServiceException e) {
					error = e;
				} catch (Exception e) {
					error = new EsriServiceException(-1, e.getMessage() != null ? e.getMessage() : e.toString());
				}
				final EsriServiceException failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						OnStatusChangedListener listener = statusListener;
						if (listener != null) {
							STATUS status = failure == null ? STATUS.LAYER_LOADED : STATUS.LAYER_LOADING_FAILED;
							status.setError(failure);
							listener.onStatusChanged(layer, status);
						}
					}
				});
			}
		}).start();
	}

	public void removeAll() {
		layers.clear();
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[0]);
	}

	/** The set extent, else the union of the loaded layers' extents; null when there is none. */
	public Polygon getExtent() {
		Envelope env = extent != null ? extent : unionOfLayers();
		if (env == null) {
			return null;
		}
		Polygon polygon = new Polygon();
		polygon.addEnvelope(env, false);
		return polygon;
	}

	private Envelope unionOfLayers() {
		Envelope env = null;
		for (Layer layer : layers) {
			Envelope e = layer.getFullExtent();
			if (e != null && env == null) {
				env = new Envelope(e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax());
			} else if (e != null) {
				env.merge(e);
			}
		}
		return env;
	}

	public void setExtent(Geometry geometry) {
		if (geometry != null) {
			Envelope env = new Envelope();
			geometry.queryEnvelope(env);
			// The envelope is kept exactly as given, so toMapPoint stretches it over the whole
			// view whatever its shape, whereas the SDK's MapView fits a set extent to the view's
			// aspect ratio.
			extent = env;
		}
	}

	/** View pixels to map coordinates, linear over the extent (y grows downwards on screen). */
	public Point toMapPoint(float x, float y) {
		Polygon polygon = getExtent();
		if (polygon == null) {
			return null;
		}
		Envelope env = new Envelope();
		polygon.queryEnvelope(env);
		double w = getWidth() > 0 ? getWidth() : 1;
		double h = getHeight() > 0 ? getHeight() : 1;
		return new Point(env.getXMin() + x / w * env.getWidth(), env.getYMax() - y / h * env.getHeight());
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	public void setOnLongPressListener(OnLongPressListener listener) {
		longPressListener = listener;
	}
}
