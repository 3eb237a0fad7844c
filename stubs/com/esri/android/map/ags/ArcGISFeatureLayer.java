// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.esri.android.map.Layer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.ags.query.Query;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.codehaus.jackson.JsonNode;

/** A feature layer read over HTTP from a feature service, or held offline (a definition and its graphics). */
public class ArcGISFeatureLayer extends Layer {
	public enum MODE { ONDEMAND, SNAPSHOT }

	/** One background thread for the callbacks of all feature layers, in submission order. */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ArcGISFeatureLayer");
			t.setDaemon(true);
			return t;
		}
	});

	private final UserCredentials credentials;
	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int lastGraphicId;
	private boolean loaded;
	private Field[] fields;
	private FeatureType[] types;
	private FeatureTemplate[] templates;
	private String typeIdField;
	private String objectIdField;
	private boolean hasAttachments;
	private Geometry.Type geometryType;
	private Renderer renderer;

	public ArcGISFeatureLayer(String url, MODE mode) {
		this(url, mode, null);
	}

	public ArcGISFeatureLayer(String url, MODE mode, UserCredentials credentials) {
		super(url);
		this.credentials = credentials;
	}

	/** Offline layer; throws IllegalArgumentException when the definition is not JSON. */
	public ArcGISFeatureLayer(String definitionJson, FeatureSet features) {
		super(null);
		credentials = null;
		try {
			describe(Rest.MAPPER.readTree(definitionJson));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid layer definition", e);
		}
		if (features != null) {
			for (Graphic g : features.getGraphics()) {
				addGraphic(g);
			}
		}
	}

	@Override
	protected void load() throws Exception {
		ensureLoaded();
	}

	private synchronized void ensureLoaded() throws Exception {
		if (!loaded) {
			describe(Rest.json(getUrl() + "?f=json", null, credentials));
		}
	}

	/** Loads the remote description if needed; a failure becomes an IllegalStateException. */
	private ArcGISFeatureLayer loaded() {
		try {
			ensureLoaded();
		} catch (Exception e) {
			throw new IllegalStateException("Layer " + getUrl() + " could not be loaded: " + e.getMessage(), e);
		}
		return this;
	}

	private void describe(JsonNode d) {
		List<Field> fieldList = new ArrayList<Field>();
		for (JsonNode n : d.path("fields")) {
			fieldList.add(new Field(n));
		}
		List<FeatureType> typeList = new ArrayList<FeatureType>();
		for (JsonNode n : d.path("types")) {
			typeList.add(new FeatureType(n));
		}
		List<FeatureTemplate> templateList = new ArrayList<FeatureTemplate>();
		for (JsonNode n : d.path("templates")) {
			templateList.add(new FeatureTemplate(n));
		}
		fields = fieldList.toArray(new Field[0]);
		types = typeList.toArray(new FeatureType[0]);
		templates = templateList.toArray(new FeatureTemplate[0]);
		typeIdField = d.path("typeIdField").getTextValue();
		objectIdField = d.path("objectIdField").getTextValue();
		hasAttachments = d.path("hasAttachments").asBoolean();
		String type = d.path("geometryType").asText();
		geometryType = type.equals("esriGeometryPoint") ? Geometry.Type.Point
				: type.equals("esriGeometryPolyline") ? Geometry.Type.Polyline
				: type.equals("esriGeometryPolygon") ? Geometry.Type.Polygon : null;
		renderer = new Renderer(d.path("drawingInfo").path("renderer"));
		extent = Rest.envelope(d.path("extent"));
		if (getName() == null) {
			setName(d.path("name").getTextValue());
		}
		loaded = true;
	}

	public Field[] getFields() {
		return loaded().fields;
	}

	public FeatureType[] getTypes() {
		return loaded().types;
	}

	public FeatureTemplate[] getTemplates() {
		return loaded().templates;
	}

	public String getTypeIdField() {
		return loaded().typeIdField;
	}

	public String getObjectIdField() {
		return loaded().objectIdField;
	}

	public boolean hasAttachments() {
		return loaded().hasAttachments;
	}

	public Geometry.Type getGeometryType() {
		return loaded().geometryType;
	}

	public Renderer getRenderer() {
		return loaded().renderer;
	}

	/** A copy of the template's prototype attributes with the geometry, symbol from the renderer. */
	public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
		Graphic plain = new Graphic(geometry, null, template.getPrototype());
		return new Graphic(geometry, getRenderer().getSymbol(plain), plain.getAttributes());
	}

	/** Draws the geometry (coordinates taken as pixels) in the symbol's colour over the background. */
	public Bitmap createSymbolImage(Symbol symbol, Geometry geometry, int width, int height, int backgroundColor) {
		// The symbol itself is not rendered. Only a circle, with a radius of a quarter of the
		// smaller side, or the geometry's path is drawn in the symbol's colour, whereas the SDK
		// draws the symbol's own shape, size and style.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(symbol == null ? 0xFF000000 : symbol.getColor());
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			canvas.drawCircle((float) p.getX(), (float) p.getY(), Math.min(width, height) / 4f, paint);
		} else if (geometry instanceof MultiPath) {
			MultiPath mp = (MultiPath) geometry;
			boolean polygon = geometry.getType() == Geometry.Type.Polygon;
			Path path = new Path();
			for (int i = 0; i < mp.getPathCount(); i++) {
				for (int j = mp.getPathStart(i); j < mp.getPathEnd(i); j++) {
					Point p = mp.getPoint(j);
					if (j == mp.getPathStart(i)) {
						path.moveTo((float) p.getX(), (float) p.getY());
					} else {
						path.lineTo((float) p.getX(), (float) p.getY());
					}
				}
				if (polygon) {
					path.close();
				}
			}
			paint.setStyle(polygon ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			canvas.drawPath(path, paint);
		}
		return bitmap;
	}

	/** POSTs the query to url/query; the callback runs on the shared background thread. */
	public void queryFeatures(final Query query, final CallbackListener<FeatureSet> callback) {
		submit(new Callable<FeatureSet>() {
			@Override
			public FeatureSet call() throws Exception {
				// Only the geometry, spatial relation, spatial references, out fields and
				// returnGeometry are sent, and no where clause is, unlike the SDK's feature layer,
				// which passes the query's where clause to the service.
				StringBuilder form = new StringBuilder("f=json");
				if (query.getGeometry() != null) {
					Geometry.Type t = query.getGeometry().getType();
					param(form, "geometry", GeometryEngine.geometryToJson(query.getInSpatialReference(), query.getGeometry()));
					param(form, "geometryType", "esriGeometry" + (t == Geometry.Type.MultiPoint ? "Multipoint" : t.name()));
				}
				if (query.getSpatialRelationship() != null) {
					String rel = query.getSpatialRelationship().name();
					param(form, "spatialRel", "esriSpatialRel" + rel.charAt(0) + rel.substring(1).toLowerCase());
				}
				if (query.getInSpatialReference() != null) {
					param(form, "inSR", String.valueOf(query.getInSpatialReference().getID()));
				}
				if (query.getOutSpatialReference() != null) {
					param(form, "outSR", String.valueOf(query.getOutSpatialReference().getID()));
				}
				if (query.getOutFields() != null) {
					param(form, "outFields", String.join(",", query.getOutFields()));
				}
				param(form, "returnGeometry", String.valueOf(query.isReturnGeometry()));
				return FeatureSet.fromJson(Rest.json(getUrl() + "/query", form.toString(), credentials).toString());
			}
		}, callback);
	}

	public void queryAttachmentInfos(final int objectId, CallbackListener<AttachmentInfo[]> callback) {
		submit(new Callable<AttachmentInfo[]>() {
			@Override
			public AttachmentInfo[] call() throws Exception {
				List<AttachmentInfo> infos = new ArrayList<AttachmentInfo>();
				for (JsonNode n : Rest.json(getUrl() + "/" + objectId + "/attachments?f=json", null, credentials).path("attachmentInfos")) {
					infos.add(new AttachmentInfo(n));
				}
				return infos.toArray(new AttachmentInfo[0]);
			}
		}, callback);
	}

	/** The attachment's bytes; the caller closes the stream. */
	public InputStream retrieveAttachment(int objectId, long attachmentId) throws Exception {
		return Rest.open(getUrl() + "/" + objectId + "/attachments/" + attachmentId, null, credentials);
	}

	private static <T> void submit(final Callable<T> task, final CallbackListener<T> callback) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				T result;
				try {
					result = task.call();
				} catch (Throwable e) {
					callback.onError(e);
					return;
				}
				callback.onCallback(result);
			}
		});
	}

	private static void param(StringBuilder form, String name, String value) throws Exception {
		form.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	// Offline graphics

	public int addGraphic(Graphic graphic) {
		graphics.put(++lastGraphicId, graphic);
		return lastGraphicId;
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public void updateGraphic(int id, Graphic graphic) {
		if (graphics.containsKey(id)) {
			graphics.put(id, graphic);
		}
	}

	public void removeGraphic(int id) {
		graphics.remove(id);
	}

	/** Ids of the graphics meeting the box of +-tolerance pixels around (x, y), topmost (last added) first. */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		Point a = map == null ? null : map.toMapPoint(x - tolerance, y - tolerance);
		Point b = map == null ? null : map.toMapPoint(x + tolerance, y + tolerance);
		if (a == null || b == null) {
			return new int[0];
		}
		Envelope box = new Envelope(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()));
		List<Integer> hits = new ArrayList<Integer>();
		for (Map.Entry<Integer, Graphic> e : graphics.entrySet()) {
			Geometry g = e.getValue().getGeometry();
			if (g != null && !g.isEmpty() && !GeometryEngine.disjoint(g, box, null)) {
				hits.add(0, e.getKey());
			}
		}
		int[] ids = new int[hits.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = hits.get(i);
		}
		return ids;
	}
}
