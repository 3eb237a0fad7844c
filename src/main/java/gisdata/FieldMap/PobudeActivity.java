/*
 * Main map screen that turns the JSON layer files under the app's external-storage folder into
 * local feature layers and lets the user identify, edit, add and delete their features. onCreate
 * makes the folder tree, wires the get-data button and the tap and long-press gestures, then loads
 * the layers; onResume reloads them only when the static FROM_GET_DATA_ACTIVITY flag is 1. The
 * static lokalneDefinicije list and activeLayerName are shared state: identify searches the list
 * from the top layer down, while novObjekt and the legend use the active layer. The attribute form
 * built by odpriObrazec sends Apply through preberiObrazec and then shrani, and sends Delete
 * through izbrisi. Each layer definition keeps a list of device-made features, one of edited
 * server features and one of deleted server features, and a positive object id is what marks a
 * server feature.
 */
package gisdata.FieldMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The main map: loads the downloaded layers from external storage, opens the get-data screen, the
 * layer manager, the legend, help, about and settings, and identifies, edits and adds features.
 */
public class PobudeActivity extends Activity {

	/**
	 * Joins the two lines of an Area label: team "A" and index 3 give "A", this separator, then
	 * "3", as ModelTest checks.
	 */
	public static final String LINE_SEPARATOR = "\n";
	/**
	 * Static, so the tests and other screens read the same list; naloziSloje clears it and refills
	 * it in file-name order.
	 */
	public static ArrayList<LokalnaDefinicijaSloja> lokalneDefinicije = new ArrayList<LokalnaDefinicijaSloja>();
	/**
	 * Name of the layer that long presses add features to and that the legend shows; naloziSloje
	 * falls back to the first loaded layer when no loaded layer has this name.
	 */
	public static String activeLayerName;
	/**
	 * When it is 1 at onResume, the layers are read again and it goes back to 0.
	 */
	public static int FROM_GET_DATA_ACTIVITY = 0;
	/**
	 * Both credentials are read again from the default shared preferences on every onResume, and
	 * each is empty when it was never saved.
	 */
	public static String checkPreferencesIme = "";
	public static String checkPreferencesGeslo = "";
	/**
	 * Absolute path of the root data folder, set in onCreate; the folder names below are all
	 * subfolders of it.
	 */
	public static String appDir;
	public static String dataSDCardDirRootName = "TerenskiPodatki";
	public static String offlineDataSDCardDirName = "OfflineData";
	public static String layerDefinitionsSDCardDirName = "LayerDefinitions";
	public static String layerSymbolSDCardDirName = "LayerSymbols";
	public static String domainSDCardDirName = "Domains";
	public static String appConfigSDCardDirName = "Config";
	/**
	 * A file in OfflineData loads only with this suffix, and the layer takes the file name without
	 * it, so "Pobude.json" becomes layer "Pobude".
	 */
	public static String OFFLINE_FILE_EXTENSION = ".json";
	/**
	 * Symbol that every legend row receives.
	 */
	public static Symbol symb;

	// Hit tolerance of a tap on the map, in pixels.
	private static final int TOLERANCE = 10;

	/**
	 * The main map; naloziSloje removes all its layers before it adds the loaded ones.
	 */
	private MapView map;
	// Vertices of the line or polygon being drawn; null while nothing is drawn.
	private ArrayList<Point> risanje;

	public static void setActiveLayerByName(String name) {
		activeLayerName = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mkdirs also makes missing parents and leaves existing folders alone, so a fresh device
		// gets the whole tree and a later start changes nothing.
		appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dataSDCardDirRootName;
		for (String folder : new String[] { offlineDataSDCardDirName, layerDefinitionsSDCardDirName,
				layerSymbolSDCardDirName, domainSDCardDirName, appConfigSDCardDirName }) {
			new File(appDir, folder).mkdirs();
		}
		setContentView(R.layout.main);
		map = findViewById(R.id.map);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PobudeActivity.this, KartaPridobivanjePodatkov.class);
				// The get-data screen opens on the main map's current extent, passed as the
				// ZacetniExtent extra.
				intent.putExtra("ZacetniExtent", (Serializable) map.getExtent());
				startActivity(intent);
			}
		});
		map.setOnSingleTapListener(new OnSingleTapListener() {
			@Override
			public void onSingleTap(float x, float y) {
				// While a line or polygon is being drawn, every tap adds a vertex in map
				// coordinates instead of identifying a feature.
				if (risanje != null) {
					risanje.add(map.toMapPoint(x, y));
				} else {
					identify(x, y);
				}
			}
		});
		map.setOnLongPressListener(new OnLongPressListener() {
			@Override
			public boolean onLongPress(float x, float y) {
				// The map treats the long press as handled unless novObjekt returns false, which
				// happens only when there is no active layer.
				return novObjekt(x, y);
			}
		});
		naloziSloje();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkPreferencesIme = prefs.getString("uporabniskoIme", "");
		checkPreferencesGeslo = prefs.getString("geslo", "");
		// back from the get-data screen: the downloaded files are loaded again
		if (FROM_GET_DATA_ACTIVITY == 1) {
			// Reset before reloading, so a later resume that did not come back from the get-data
			// screen does not read the files again.
			FROM_GET_DATA_ACTIVITY = 0;
			naloziSloje();
		}
	}

	/**
	 * Each OfflineData file (layer definition plus features) becomes a local layer on the map; a
	 * file that can't be read is skipped.
	 */
	private void naloziSloje() {
		// The list and the map are both emptied first, so a reload replaces the layers and does
		// not add them a second time.
		lokalneDefinicije.clear();
		map.removeAll();
		File[] files = new File(appDir, offlineDataSDCardDirName).listFiles();
		// listFiles gives null when the folder is missing or unreadable; then no layer loads and
		// activeLayerName keeps its value.
		if (files == null) {
			return;
		}
		// Sorting fixes the load order, and so the drawing order and which layer becomes the
		// default active one; "Obmocja.json" loads before "Pobude.json".
		Arrays.sort(files);
		for (File file : files) {
			String ime = file.getName();
			if (!ime.endsWith(OFFLINE_FILE_EXTENSION)) {
				continue;
			}
			ime = ime.substring(0, ime.length() - OFFLINE_FILE_EXTENSION.length());
			try {
				String jsonText = KartaPridobivanjePodatkov.ReadJsonFile(file);
				FeatureSet featureSet = FeatureSet.fromJson(jsonText);
				LokalnaDefinicijaSloja lokDef = new LokalnaDefinicijaSloja();
				lokDef.setIme(ime);
				lokDef.setJsonText(jsonText);
				// The layer is built from the file's definition text together with its features,
				// so it works without a connection.
				lokDef.featureLayer = new ArcGISFeatureLayer(jsonText, featureSet);
				lokDef.featureLayer.setName(ime);
				for (Graphic g : featureSet.getGraphics()) {
					// A negative object id marks a feature made on the device. It goes to the
					// local list, and setMinLocalObjId keeps the lowest id, so after ids -5 and -2
					// getNewMinLocalObjId gives -6.
					int objectId = objectId(lokDef, g);
					if (objectId < 0) {
						lokDef.graphicLocalArrayList.add(g);
						lokDef.setMinLocalObjId(objectId);
					}
				}
				lokalneDefinicije.add(lokDef);
				map.addLayer(lokDef.featureLayer);
			} catch (Exception e) {
				// not a readable layer file
			}
		}
		// The first loaded layer becomes active only when the current name matches none of the
		// loaded layers.
		if (getActiveLayer() == null && lokalneDefinicije.size() > 0) {
			setActiveLayerByName(lokalneDefinicije.get(0).getIme());
		}
	}

	/**
	 * Linear search by name; it gives null when no layer matches or nothing is loaded.
	 */
	private static LokalnaDefinicijaSloja getActiveLayer() {
		for (LokalnaDefinicijaSloja lokDef : lokalneDefinicije) {
			if (lokDef.getIme().equals(activeLayerName)) {
				return lokDef;
			}
		}
		return null;
	}

	private static int objectId(LokalnaDefinicijaSloja lokDef, Graphic g) {
		// Reads the value of the layer's object id field as a Number and truncates it to an int.
		return ((Number) g.getAttributeValue(lokDef.featureLayer.getObjectIdField())).intValue();
	}

	/**
	 * The templates of the layer's feature types, else the layer's own.
	 */
	private static ArrayList<FeatureTemplate> getTemplates(ArcGISFeatureLayer layer) {
		ArrayList<FeatureTemplate> templates = new ArrayList<FeatureTemplate>();
		for (FeatureType type : layer.getTypes()) {
			templates.addAll(Arrays.asList(type.getTemplates()));
		}
		// A layer with no types, or whose types carry no templates, falls back to its layer-level
		// templates.
		if (templates.isEmpty()) {
			templates.addAll(Arrays.asList(layer.getTemplates()));
		}
		return templates;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The screen size is passed on to size the help and about dialogs.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		switch (item.getItemId()) {
		case R.id.vsiSloji:
			pokaziSeznam(R.string.PobudeActivityDialogTitleUpraviteljSlojev, R.layout.list_layout_manage_layers,
					new manageLayersAdapter(this, activeLayerName, activeLayerName));
			return true;
		case R.id.menu_legenda:
			ArrayList<Legend> legends = new ArrayList<Legend>();
			LokalnaDefinicijaSloja lokDef = getActiveLayer();
			if (lokDef != null) {
				// The legend gets one row per template of the active layer, with the bitmap drawn
				// by createSymbolBitmap; with no active layer the dialog opens empty.
				for (FeatureTemplate template : getTemplates(lokDef.featureLayer)) {
					Bitmap bitmap = KartaPridobivanjePodatkov.createSymbolBitmap(lokDef.featureLayer, template);
					legends.add(new Legend(bitmap, template.getName(), symb));
				}
			}
			pokaziSeznam(R.string.GenericLegenda, R.layout.list_layout_no_buttons,
					new ShowLegendAdapter(this, activeLayerName, legends, legends.size()));
			return true;
		case R.id.menu_help:
			new HelpDialog(this, dm.widthPixels, dm.heightPixels).show();
			return true;
		case R.id.about:
			new AboutDialog(this, imaOsmSloj(), dm.widthPixels, dm.heightPixels).show();
			return true;
		case R.id.menu_settings:
			startActivity(new Intent(this, NastavitveActivity.class));
			return true;
		}
		// Items this menu does not handle go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True when LayerConf.json names a layer whose ime begins with the OSM basemap prefix.
	 */
	private boolean imaOsmSloj() {
		String prefix = getString(R.string.osm_basemap_prefix);
		File conf = new File(appDir + File.separator + appConfigSDCardDirName,
				KartaPridobivanjePodatkov.layerConfFileName + OFFLINE_FILE_EXTENSION);
		// A missing or unreadable LayerConf.json raises IOException, which leads to false.
		try {
			for (JsonNode layer : new ObjectMapper().readTree(conf)) {
				if (layer.path("ime").asText().startsWith(prefix)) {
					return true;
				}
			}
		} catch (IOException e) {
			// no readable configuration
		}
		return false;
	}

	/**
	 * The layout must contain a list_view; the dialog is returned so callers can find its buttons.
	 */
	private Dialog pokaziSeznam(int title, int layout, BaseAdapter adapter) {
		Dialog dialog = new Dialog(this);
		dialog.setTitle(title);
		dialog.setContentView(layout);
		((ListView) dialog.findViewById(R.id.list_view)).setAdapter(adapter);
		dialog.show();
		return dialog;
	}

	private void identify(float x, float y) {
		// the layer added last lies on top
		for (int i = lokalneDefinicije.size() - 1; i >= 0; i--) {
			LokalnaDefinicijaSloja lokDef = lokalneDefinicije.get(i);
			if (lokDef.featureLayer.isVisible()) {
				// Hidden layers are skipped, and among the hits within TOLERANCE pixels only the
				// first is opened; a tap that hits nothing opens no form.
				int[] ids = lokDef.featureLayer.getGraphicIDs(x, y, TOLERANCE);
				if (ids.length > 0) {
					odpriObrazec(lokDef, ids[0], lokDef.featureLayer.getGraphic(ids[0]), "Identify");
					return;
				}
			}
		}
	}

	/**
	 * A long press adds a point of the active layer's first template, or starts and ends the
	 * drawing of a line or polygon.
	 */
	private boolean novObjekt(float x, float y) {
		LokalnaDefinicijaSloja lokDef = getActiveLayer();
		if (lokDef == null) {
			return false;
		}
		ArcGISFeatureLayer layer = lokDef.featureLayer;
		// New features always use the first template of the active layer.
		FeatureTemplate template = getTemplates(layer).get(0);
		// On a point layer one long press makes the feature at the pressed spot; uid is -1 because
		// the feature is not in the layer yet.
		if (layer.getGeometryType() == Geometry.Type.Point) {
			odpriObrazec(lokDef, -1, layer.createFeatureWithTemplate(template, map.toMapPoint(x, y)), "New");
			return true;
		}
		// Every geometry type that is neither point nor polygon is drawn as a line.
		boolean poligon = layer.getGeometryType() == Geometry.Type.Polygon;
		// The first long press only starts the drawing; the vertices come from the taps that
		// follow, and the long presses themselves add none.
		if (risanje == null) {
			risanje = new ArrayList<Point>();
			toast(poligon ? R.string.PobudeActivityStartPoly : R.string.PobudeActivityStartLine);
		} else if (risanje.size() < (poligon ? 3 : 2)) {
			toast(poligon ? R.string.PobudeActivityPoligonNiZakljucen : R.string.PobudeActivityLinijaNiZakljucena);
		} else {
			MultiPath geometry = poligon ? new Polygon() : new Polyline();
			// The vertices form one path in tap order, so taps at A, B and C give A-B-C, and a
			// polygon closes back to A.
			geometry.startPath(risanje.get(0));
			for (int i = 1; i < risanje.size(); i++) {
				geometry.lineTo(risanje.get(i));
			}
			// Clearing the list ends the drawing, so taps identify features again.
			risanje = null;
			toast(poligon ? R.string.PobudeActivityStopPoly : R.string.PobudeActivityStopLine);
			odpriObrazec(lokDef, -1, layer.createFeatureWithTemplate(template, geometry), "New");
		}
		return true;
	}

	private void toast(int text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The attribute form in "Identify", "Edit" or "New"; uid is the graphic's id in its layer.
	 */
	private void odpriObrazec(final LokalnaDefinicijaSloja lokDef, final int uid, final Graphic graphic, final String mode) {
		ArcGISFeatureLayer layer = lokDef.featureLayer;
		// The adapter gets the layer's fields, types and type id field, plus the mode that decides
		// how the rows behave.
		final AttributeListAdapter adapter = new AttributeListAdapter(this, layer.getFields(), layer.getTypes(),
				layer.getTypeIdField(), mode);
		FeatureSet featureSet = new FeatureSet();
		// The adapter reads the feature through a one-graphic FeatureSet.
		featureSet.setGraphics(new Graphic[] { graphic });
		adapter.setFeatureSet(featureSet);
		adapter.notifyDataSetChanged();
		final Dialog dialog = pokaziSeznam(R.string.PobudeActivityDialogTitlePregled, R.layout.list_layout, adapter);
		Button apply = dialog.findViewById(R.id.btn_edit_apply);
		Button discard = dialog.findViewById(R.id.btn_edit_discard);
		Button delete = dialog.findViewById(R.id.btn_del_feat);
		// In Identify mode the apply button becomes Edit and reopens the same graphic in Edit
		// mode; the early return leaves the save and delete listeners unset.
		if (mode.equals("Identify")) {
			apply.setText(R.string.GenericEdit);
			discard.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			apply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					odpriObrazec(lokDef, uid, graphic, "Edit");
				}
			});
			return;
		}
		if (mode.equals("New")) {
			// A new feature is not in the layer yet, so it offers no delete.
			delete.setVisibility(View.GONE);
		}
		discard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				izbrisi(dialog, lokDef, uid, graphic);
			}
		});
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> attributes = preberiObrazec(adapter, graphic);
				// Null means a required field is empty; a toast says so and the dialog stays open
				// for correction.
				if (attributes == null) {
					toast(R.string.PobudeActivityObveznaPolja);
					return;
				}
				dialog.dismiss();
				// The saved graphic keeps the old geometry and symbol and takes the attributes
				// read from the form.
				shrani(lokDef, uid, new Graphic(graphic.getGeometry(), graphic.getSymbol(), attributes), mode);
			}
		});
	}

	/**
	 * A copy of the feature's attributes with the form's values, numbers as numbers and empty as
	 * null; null when a required field is empty.
	 */
	private static Map<String, Object> preberiObrazec(AttributeListAdapter adapter, Graphic graphic) {
		// Starts from a copy of every current attribute, so attributes not on the form keep their
		// values and the original graphic is left unchanged.
		Map<String, Object> attributes = new LinkedHashMap<String, Object>(graphic.getAttributes());
		for (int i = 0; i < adapter.getCount(); i++) {
			AttributeItem item = (AttributeItem) adapter.getItem(i);
			Field field = item.getField();
			Object value = item.getValue();
			FeatureLayerUtils.FieldType type = FeatureLayerUtils.FieldType.determineFieldType(field);
			// An empty or missing value rejects the whole form when the field is not nullable, and
			// is stored as null otherwise.
			if (value == null || value.toString().length() == 0) {
				if (!field.isNullable()) {
					return null;
				}
				value = null;
			} else if (type == FeatureLayerUtils.FieldType.NUMBER) {
				// Whole-number fields store their text as an Integer ("12" becomes 12), decimal
				// fields as a Double; strings and dates are stored as the form gives them.
				value = Integer.valueOf(value.toString());
			} else if (type == FeatureLayerUtils.FieldType.DECIMAL) {
				value = Double.valueOf(value.toString());
			}
			attributes.put(field.getName(), value);
		}
		return attributes;
	}

	/**
	 * Puts the edited or new feature into its layer and records it among the device's features.
	 */
	private static void shrani(LokalnaDefinicijaSloja lokDef, int uid, Graphic graphic, String mode) {
		if (mode.equals("New")) {
			// A new feature gets the next free negative id (one below the lowest so far) before it
			// goes into the layer and the local list.
			graphic.getAttributes().put(lokDef.featureLayer.getObjectIdField(), lokDef.getNewMinLocalObjId());
			lokDef.featureLayer.addGraphic(graphic);
			lokDef.graphicLocalArrayList.add(graphic);
			return;
		}
		// An edit replaces the graphic with this uid in the layer.
		lokDef.featureLayer.updateGraphic(uid, graphic);
		// An edited server feature (positive id) goes to the edited-server list; a device-made one
		// stays in the local list.
		ArrayList<Graphic> list = objectId(lokDef, graphic) > 0 ? lokDef.graphicServerEditedArrayList
				: lokDef.graphicLocalArrayList;
		// Replacing an entry with the same object id means a feature edited twice is listed once,
		// with its latest attributes.
		int i = indexOf(lokDef, list, graphic);
		if (i >= 0) {
			list.set(i, graphic);
		} else {
			list.add(graphic);
		}
	}

	/**
	 * Matches by object id, not by graphic identity, because every save builds a new Graphic; -1
	 * means there is no entry.
	 */
	private static int indexOf(LokalnaDefinicijaSloja lokDef, ArrayList<Graphic> list, Graphic graphic) {
		for (int i = 0; i < list.size(); i++) {
			if (objectId(lokDef, list.get(i)) == objectId(lokDef, graphic)) {
				return i;
			}
		}
		return -1;
	}

	private void izbrisi(final Dialog form, final LokalnaDefinicijaSloja lokDef, final int uid, final Graphic graphic) {
		new AlertDialog.Builder(this).setMessage(R.string.PobudeActivityAlertDialogZeliteIzbrisatiIzbraniObjekt)
				.setPositiveButton(R.string.GenericPositiveButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Only the positive button acts; the negative one just closes the alert
						// and leaves the form open.
						form.dismiss();
						lokDef.featureLayer.removeGraphic(uid);
						boolean server = objectId(lokDef, graphic) > 0;
						// The feature leaves whichever list it was in, and a server feature is
						// also recorded as deleted, while a device-made one simply disappears.
						ArrayList<Graphic> list = server ? lokDef.graphicServerEditedArrayList : lokDef.graphicLocalArrayList;
						int i = indexOf(lokDef, list, graphic);
						if (i >= 0) {
							list.remove(i);
						}
						if (server) {
							lokDef.graphicServerDeletedArrayList.add(graphic);
						}
					}
				}).setNegativeButton(R.string.GenericNegativeButton, null).show();
	}
}
