/*
 * Shows a landscape map built from a JSON layer list on external storage. On a button press it
 * saves the feature layers inside the current extent for offline use. onCreate reads the list
 * through getMapInfo, adds feature and tiled layers, and closes a loading dialog once every layer
 * has reported a status. The button runs DownloadSchema, which saves each feature layer's
 * definition; then shraniPodatkeMS queries every feature layer, and each callback merges
 * device-held features with server ones, writes a data file built from the saved definition and
 * downloads attachments. Static counters with featureCount and layersDoneCounter decide when the
 * shared progress dialog closes, and a connectivity receiver reacts to lost networks.
 */
package gisdata.FieldMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

@SuppressWarnings("unused")
public class KartaPridobivanjePodatkov extends Activity {

	protected static final String TAG = "Getting data";

	/**
	 * Counts every configured layer added in onCreate, feature and tiled alike; the map status
	 * listener closes the loading dialog when numberOfLayersLoaded reaches it. These counters are
	 * static, so they outlive a single activity instance, and onCreate resets them.
	 */
	private static int numberOfLayers = 0;
	private static int numberOfLayersLoaded = 0;
	/**
	 * Raised by DownloadData2.onPostExecute and reset to zero when a download starts; compared
	 * with numberOfLayersLoaded to close the schema dialog.
	 */
	private static int downloadedDataLayers = 0;
	/**
	 * Set in onCreate and used as both the input and the output spatial reference of every feature
	 * query, so the selection extent and the returned geometries share one reference.
	 */
	private static int WKID = 0;

	/**
	 * Number of feature layers created in onCreate; a download counts as finished only when
	 * layersDoneCounter equals it and featureCount is zero.
	 */
	private static int NUMBER_OF_FEATURELAYERS = 0;

	/**
	 * Stays zero until the first non-security layer load failure opens the exit dialog, then
	 * becomes one, so further failures add no second dialog.
	 */
	private static int pendingExitActivity = 0;

	/**
	 * getJSONFile matches file names against this suffix, while paths built elsewhere use the
	 * extension held by PobudeActivity.
	 */
	protected static String OFFLINE_FILE_EXTENSION = ".json";

	/**
	 * Map extent taken when a download starts; every feature query uses it as its geometry, so
	 * panning afterwards does not change what is fetched.
	 */
	Geometry selection;
	Geometry selectionForDefinition;

	MapView map = null;

    private Layer[] listOfLayers;

    /**
     * Holds only the feature layers created in onCreate, in configuration order; shraniPodatkeMS
     * starts one query per entry, so tiled layers are never downloaded.
     */
    private ArrayList<Layer> layersList;

    /**
     * Read once when the activity object is built; getDataStorage compares against this snapshot,
     * so a later mount or unmount is not seen.
     */
    private String state = Environment.getExternalStorageState();
    private boolean externalStorageAvailable = false;
    private boolean externalStorageWriteable = false;

	/**
	 * Configuration entries that passed getMapInfo's filter; getShortNameForLayerUrl searches it
	 * to turn a layer URL into the folder name used for attachments.
	 */
	private ArrayList<MapLayers> seznamSlojev = new ArrayList<KartaPridobivanjePodatkov.MapLayers>();

    public File sdCard;

	/**
	 * Set by checkMaxServerResponseCount when a layer returned exactly its stored record limit;
	 * the completion toast then warns that more objects may exist.
	 */
	private boolean hasChanceOfExcess = false;

	/**
	 * True from the moment shraniPodatkeMS starts until completion or an error in a callback; the
	 * network receiver uses it to choose between a toast and a dialog that closes the activity.
	 */
	private boolean downloadInProgress = false;

	static ProgressDialog dialog;

	static ProgressDialog dialog1;

	static Handler handler;

	/**
	 * Despite the name, getDataStorage points this at the app's data root directory, and
	 * getJSONFile resolves folders beneath it; it stays null until storage is found mounted.
	 */
	private File layerConfFile;
	static String layerConfFileName = "LayerConf";
	private static ProgressDialog schemaProgressDialog;
	private static ProgressDialog progressLoadingMap;
	/**
	 * legendlist, templatelist and featurelayerlist are filled together by listTemplates, so the
	 * same index in each refers to one template, its legend entry and its layer.
	 */
	private ArrayList<Legend> legendlist;
	@SuppressWarnings("rawtypes")
	private ArrayList<FeatureTemplate> templatelist;
	@SuppressWarnings("rawtypes")
	private ArrayList<ArcGISFeatureLayer> featurelayerlist;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, since
	 * unregistering a receiver that was never registered throws.
	 */
	private BroadcastReceiver networkStateReceiver;

	/**
	 * True when the last connectivity broadcast found a connected Wi-Fi or mobile network.
	 */
	private boolean jePovezava = false;


	@Override
	protected void onDestroy() {
		this.unregisterReceiver(this.networkStateReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is fixed to landscape, so rotating the device does not recreate the activity
		// while a download is running.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// zaslon ostane prizgan med prenosom
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Static fields keep values from an earlier instance, so the exit guard and the layer
		// counters are reset here before any layer reports.
		pendingExitActivity = 0;

		// On each connectivity broadcast every network is scanned, and any connected Wi-Fi or
		// mobile network counts as a connection. With no connection a toast is shown when idle,
		// while during a download a dialog appears whose button finishes the activity.
		this.networkStateReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context arg0, Intent arg1) {
	            Log.w("Network Listener", "Network Type Changed");
	        boolean hasWifi = false;
	        boolean hasOtherConnection = false;

	             // If getAllNetworkInfo returns null, both flags stay false and the device is
	             // treated as offline.
	             ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	             NetworkInfo[] ni = cm.getAllNetworkInfo();
	             if (ni != null)
	             {
	                 for (NetworkInfo n : ni) {
	                     if (n.getType() == ConnectivityManager.TYPE_WIFI) {
	                         if (n.isConnected())
	                             hasWifi = true;
	                     }

	                    if (n.getType() == ConnectivityManager.TYPE_MOBILE) {
	                     if (n.isConnected())
	                         hasOtherConnection = true;
	                     }
	                 }
	             }
	             if(!hasWifi && !hasOtherConnection) {
	            	jePovezava = false;
	             } else {
	            	 jePovezava = true;

	             }
	             if (!jePovezava && !downloadInProgress) {
	            	 Toast.makeText(KartaPridobivanjePodatkov.this, R.string.GenericCheckConnection, Toast.LENGTH_LONG).show();
	            	}
	            	 else if (!jePovezava && downloadInProgress) {
	            		 new AlertDialog.Builder(KartaPridobivanjePodatkov.this).setTitle(getResources().getString(R.string.KartaPridobivanjePodatkovOpozoriloTitle)).setMessage(R.string.GenericCheckConnection).setPositiveButton(R.string.GenericCloseButton,
	    	                   new DialogInterface.OnClickListener() {
	    	                @Override
	    	               public void onClick(DialogInterface dialog, int which) {
	    	                	KartaPridobivanjePodatkov.this.finish();
	    	                }
	    	            })
	    	            .show();
	            	 }
	            }
	        };
	     IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	     this.registerReceiver(this.networkStateReceiver, filter);

		WKID = 102060;
		// Reset before the loop below counts feature layers again, since the field is static.
		NUMBER_OF_FEATURELAYERS = 0;

		PobudeActivity.FROM_GET_DATA_ACTIVITY = 1;

		// ponastavi stevec nalozenih slojev ob vsakem nalaganju
		numberOfLayersLoaded = 0;

		// The loading dialog is shown before any layer is added and cannot be cancelled; the
		// status listener, the zero-layer check below or exitActivity closes it.
		KartaPridobivanjePodatkov.progressLoadingMap = new ProgressDialog(this);
		KartaPridobivanjePodatkov.progressLoadingMap.setMessage(getResources().getString(R.string.KartaPridobivanjePodatkovNalaganjeKarte));
		progressLoadingMap.setCancelable(false);
		progressLoadingMap.show();

		// Vzame vec prostora ekrana
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature has to come before setContentView, since Android refuses window
		// features once content is set.
		setContentView(R.layout.layout_pridobivanje_podatkov);

		handler = new Handler();

		map = this.findViewById(R.id.getDataMap);

		// Credentials are used only when both the stored name and the password are non-empty;
		// otherwise layers are opened without them.
		UserCredentials creds = null;
		if (PobudeActivity.checkPreferencesIme.length() > 0 && PobudeActivity.checkPreferencesGeslo.length() > 0) {
			creds = new UserCredentials();
			creds.setUserAccount(PobudeActivity.checkPreferencesIme, PobudeActivity.checkPreferencesGeslo);
		}

		this.layersList = new ArrayList<Layer>();
		// getMapInfo returns only complete entries, so numberOfLayers counts exactly the layers
		// added below, each of which is expected to report a load status.
		this.seznamSlojev = getMapInfo();
		numberOfLayers = this.seznamSlojev.size();
		for (MapLayers item : this.seznamSlojev) {
			// Only the vrsta value ArcGISFeatureLayer yields an on-demand feature layer, which
			// also goes into layersList for download; any other value is added as a tiled map
			// service layer for display only.
			if (item.getVrsta().equals("ArcGISFeatureLayer")) {
				NUMBER_OF_FEATURELAYERS++;
				ArcGISFeatureLayer newLayer;
				if (creds == null) {
					newLayer = new ArcGISFeatureLayer(item.getUrl(),ArcGISFeatureLayer.MODE.ONDEMAND);
				} else {
					newLayer = new ArcGISFeatureLayer(item.getUrl(),ArcGISFeatureLayer.MODE.ONDEMAND, creds);
				}
		    	newLayer.setName(item.getIme());
		    	this.layersList.add(newLayer);
		    	Log.i("IME SLOJA KO DODAJAŠ/opacity", newLayer.getName() + "," + newLayer.getOpacity());
				map.addLayer(newLayer);
				Log.d(TAG,"Dodajam nov FEATURE layer na karto za pridobivanje podatkov");
			} else {
		    	// A tiled layer that cannot be created is logged and skipped, and the loop goes on
		    	// with the next entry.
		    	try {
					if (creds == null) {
						map.addLayer(new ArcGISTiledMapServiceLayer("" + item.getUrl()));
					} else {
						map.addLayer(new ArcGISTiledMapServiceLayer("" + item.getUrl(), creds));
					}
					Log.d(TAG,"Dodajam nov DYNAMIC layer na karto za pridobivanje podatkov");
				} catch (Exception e) {
					Log.d("Get data map", e.getMessage());
				}
			}
		}
		// with no layer configured none reports, so the loading dialog is closed here
		if (numberOfLayers == 0) {
			progressLoadingMap.dismiss();
		}

		// Array copy of layersList in the same order; with no feature layers it stays empty.
		listOfLayers = new Layer[this.layersList.size()];
	    if (this.layersList.size() > 0) {
	    	for (int x=0; x < this.layersList.size(); x++) {
	    		listOfLayers[x] = this.layersList.get(x);
	    	}
	    }

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	    	// The starting extent arrives as a serializable Polygon under ZacetniExtent; it is
	    	// passed to setExtent even when missing, a case that is only logged.
	    	Polygon extent = (Polygon) extras.getSerializable("ZacetniExtent");
	    	if (extent != null) {
	    		System.out.println("extent je ok");
	    		System.out.println("extent segments " + extent.getSegmentCount());
	    	} else
	    		System.out.println("extent ni ok");
	    	map.setExtent(extent);
		}

		Button pridobiPodatkeGumb = this.findViewById(R.id.pridobiPodatkeButton);

		// The button starts the whole chain: the schema download first, then the data queries.
		pridobiPodatkeGumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dobiShemoInShraniPodatkeMS();
			}
		});

		this.map.setOnStatusChangedListener(new OnStatusChangedListener() {

			private static final long serialVersionUID = 1L;

			@Override
			public void onStatusChanged(Object source, STATUS status) {
				if (status == STATUS.LAYER_LOADING_FAILED) {
					// A failed layer is counted like a loaded one, also for closing the loading
					// dialog below.
					KartaPridobivanjePodatkov.numberOfLayersLoaded += 1;

					// Security errors show no dialog and leave the activity open; any other
					// failure ends it through exitActivity, but only for the first such failure.
					if (status.getError() instanceof EsriSecurityException) {
						EsriSecurityException securityEx = (EsriSecurityException) status.getError();
						if (securityEx.getCode() == -10001) {

						} else if (securityEx.getCode() == -10002) {

						} else if (securityEx.getCode() == -10003) {

						} else if (securityEx.getCode() == -10004) {

						}
					} else {
						String reason = status.getError().getDescription();
						if (KartaPridobivanjePodatkov.pendingExitActivity == 0) {
							KartaPridobivanjePodatkov.pendingExitActivity = 1;
							exitActivity(reason);
						}
					}

				} else if (status == STATUS.LAYER_LOADED) {

					KartaPridobivanjePodatkov.numberOfLayersLoaded += 1;
					if (source instanceof ArcGISFeatureLayer) {
						ArcGISFeatureLayer layer = (ArcGISFeatureLayer) source;
					}
				}
				// The loaded count only rises after the reset in onCreate, so with three
				// configured layers the third status report closes the dialog, whichever layers
				// failed.
				if (KartaPridobivanjePodatkov.numberOfLayersLoaded == KartaPridobivanjePodatkov.numberOfLayers) {
					KartaPridobivanjePodatkov.progressLoadingMap.dismiss();
				}
				KartaPridobivanjePodatkov.this.map.refreshDrawableState();
			}
		});
		System.out.println("NUMBER_OF_FEATURELAYERS: " + NUMBER_OF_FEATURELAYERS);
	}

	/**
	 * Closes the loading dialog and shows a non-cancellable alert that appends reason to the
	 * generic error text; its only button finishes the activity.
	 */
	private void exitActivity(String reason) {
		KartaPridobivanjePodatkov.progressLoadingMap.dismiss();
		AlertDialog.Builder ad = new AlertDialog.Builder(this)
		.setTitle(R.string.KartaPridobivanjePodatkovNapakaAlertDialogTitle)
		.setMessage(getResources().getString(R.string.KartaPridobivanjePodatkovNapakaAlertDialogMessage) + reason)
		.setPositiveButton(R.string.GenericCloseButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				KartaPridobivanjePodatkov.this.finish();
			}
		});
		ad.setCancelable(false);
		ad.show();
	}

	/**
	 * Searches the configured layers linearly by exact URL and returns the first match's ime. An
	 * unmatched URL gives an empty string, so attachment paths built from it point at the
	 * Attachments folder itself.
	 */
	private String getShortNameForLayerUrl(String url) {
		String shortName = "";

		for (MapLayers item : this.seznamSlojev) {
			if(item.getUrl().equals(url)){
				shortName = item.getIme();
				break;
			}
		}

		return shortName;
	}

	/**
	 * Clears one layer's downloaded attachments before fresh ones are saved. The folder is
	 * appDir/Attachments/<short name>; if it does not exist, listFiles returns null and nothing
	 * happens.
	 */
	private void deleteAllAttachmentsForSrvFeatures(String layerUrl) {
		File attachmentFolder = new File(PobudeActivity.appDir + "/Attachments/" + getShortNameForLayerUrl(layerUrl));
		File[] allFiles = attachmentFolder.listFiles();
		if (allFiles == null) {
			return;
		}
	      // mape, ki se zacnejo z "-", pripadajo lokalnim objektom in ostanejo
	      for (File d : allFiles) {
	          if (d.isDirectory() && !d.getName().startsWith("-")) {
	              // Only files directly inside an object folder are deleted; File.delete on the
	              // folder then succeeds only if nothing else, such as a subfolder, remains.
	              for (File f:d.listFiles())
	              {
	                  f.delete();
	              }
	              d.delete();
	          }
	      }
	}

	/**
	 * Performs the same steps as dobiShemoInShraniPodatkeMS: it resets the layer counter, records
	 * the current extent and starts DownloadSchema.
	 */
	public void shraniPodatkeLokalno() {

		downloadedDataLayers = 0;
		this.selection = this.map.getExtent();
		Log.d("FieldMap", "shraniPodatkeLokalno pressed.....");

		Log.d("FieldMap", "Downloading schema.....");

		DownloadSchema downloadSchema = new DownloadSchema() ;
		downloadSchema.execute();
	}

	/**
	 * Blocks the calling thread for the given milliseconds; an interruption is only printed and
	 * the method returns early.
	 */
	public void waitNmilisec(int milisec) {
		try {
			Thread.sleep(milisec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ********************************************************************************************************************

	public String createJsonFileWithName(String fileType, String name) {
		// Only builds a path string and creates nothing on disk. fileType picks the subfolder; an
		// unknown type adds none, leaving two separators in a row. For example ("schema", "Roads")
		// yields <external storage>/<data root>/<definitions folder>/Roads plus the offline
		// extension.
		File sdCard = Environment.getExternalStorageDirectory();
		StringBuilder sb = new StringBuilder();
		sb.append(sdCard.getAbsolutePath());
		sb.append(File.separator);
		sb.append(PobudeActivity.dataSDCardDirRootName);
		sb.append(File.separator);
		if (fileType.equals("data")) {
			sb.append(PobudeActivity.offlineDataSDCardDirName);
		} else if (fileType.equals("schema")){
			sb.append(PobudeActivity.layerDefinitionsSDCardDirName);
		} else if (fileType.equals("symbol")){
			sb.append(PobudeActivity.layerSymbolSDCardDirName);
		} else if (fileType.equals("domain")){
			sb.append(PobudeActivity.domainSDCardDirName);
		}
		sb.append(File.separator);
		sb.append(name + PobudeActivity.OFFLINE_FILE_EXTENSION);

		return sb.toString();
    }

	// ********************************************************************************************************************

	@SuppressWarnings({ "rawtypes" })
	public void listTemplates() {
		// Rebuilds the three parallel lists from every feature layer now on the map. Templates
		// come from each feature type. Layer-level templates are used only while legendlist is
		// still empty, so once one layer has produced entries, later layers add type templates
		// only.
		this.legendlist = new ArrayList<Legend>();

		this.templatelist = new ArrayList<FeatureTemplate>();
		this.featurelayerlist = new ArrayList<ArcGISFeatureLayer>();

		Layer[] layers = this.map.getLayers();
		for (Layer l : layers) {
			if (l instanceof ArcGISFeatureLayer) {
				ArcGISFeatureLayer localFeatureLayer = (ArcGISFeatureLayer) l;
				FeatureType[] types = localFeatureLayer.getTypes();
				String name = "";
				for (FeatureType featureType : types) {
					FeatureTemplate[] templates = featureType.getTemplates();
					for (FeatureTemplate featureTemplate : templates) {
						name = featureTemplate.getName();
						// A feature made from the template lets the renderer choose the symbol
						// that the template's default attributes would get.
						Graphic g  = localFeatureLayer.createFeatureWithTemplate(featureTemplate, null);
						@SuppressWarnings("deprecation")
						Renderer renderer = localFeatureLayer.getRenderer();
						Symbol symbol = renderer.getSymbol(g);
						Bitmap bitmap = createSymbolBitmap(localFeatureLayer, featureTemplate);
						this.legendlist.add(new Legend(bitmap, name, symbol));
						this.templatelist.add(featureTemplate);
						this.featurelayerlist.add(localFeatureLayer);
					}
				}
				if (this.legendlist.size() == 0) {
					FeatureTemplate[] templates = localFeatureLayer.getTemplates();
					for (FeatureTemplate featureTemplate : templates) {
						name = featureTemplate.getName();
						Graphic g = localFeatureLayer.createFeatureWithTemplate(featureTemplate, null);
						@SuppressWarnings("deprecation")
						Renderer renderer = localFeatureLayer.getRenderer();
						Symbol symbol = renderer.getSymbol(g);
						Bitmap bitmap = createSymbolBitmap(localFeatureLayer, featureTemplate);
						this.legendlist.add(new Legend(bitmap, name, symbol));
						this.templatelist.add(featureTemplate);
						this.featurelayerlist.add(localFeatureLayer);
					}
				}
			}
		}
	}

	/**
	 * Draws a 40 by 40 legend image for a template. A sample geometry matching its drawing tool is
	 * rendered on a white background with the symbol the layer's renderer picks for a feature
	 * built from the template; other drawing tools leave the geometry null. As a side effect the
	 * symbol is stored in PobudeActivity.symb, which therefore holds the last one drawn.
	 */
	@SuppressWarnings({ "rawtypes" })
	static Bitmap createSymbolBitmap(ArcGISFeatureLayer selectionFeatureLayer, FeatureTemplate featureTemplate) {
		Geometry geometry = null;
		FeatureTemplate.DRAWING_TOOL drawing_tool = featureTemplate.getDrawingTool();

		// geometrija za sliko simbola glede na vrsto orodja za risanje
		if(drawing_tool == FeatureTemplate.DRAWING_TOOL.POLYGON) {
			// The polygon is a closed square over the whole 40-unit box, the line is a diagonal
			// from 1,1 to 39,39, and the point sits at the centre, 20,20.
			Polygon polygon = new Polygon();
			polygon.startPath(0, 0);
			polygon.lineTo(0, 40);
			polygon.lineTo(40, 40);
			polygon.lineTo(40, 0);
			polygon.lineTo(0, 0);
			geometry = polygon;
		}
		else if(drawing_tool == FeatureTemplate.DRAWING_TOOL.LINE) {
			final Polyline polyline = new Polyline();
			polyline.startPath(1, 1);
			polyline.lineTo(39, 39);
			geometry = polyline;
		}
		else if(drawing_tool == FeatureTemplate.DRAWING_TOOL.POINT) {
			Point point = new Point(20,20);
			geometry = point;
		}

		Graphic g  = selectionFeatureLayer.createFeatureWithTemplate(featureTemplate, null);
		@SuppressWarnings("deprecation")
		Renderer renderer = selectionFeatureLayer.getRenderer();
		Symbol symbol = renderer.getSymbol(g);
		Bitmap bitmap = selectionFeatureLayer.createSymbolImage(
				symbol, geometry, 40, 40,
				Color.WHITE);

		PobudeActivity.symb = symbol;

		return bitmap;
	}


	/**
	 * Returns whether the parser is positioned on an object start. A parser that has not read
	 * anything yet is first advanced by one token, so the call can consume the opening token.
	 */
	public static final boolean isObjectStart(JsonParser parser) throws Exception {
		boolean isStart = true;
		if (parser.getCurrentToken() == null) {
			if (parser.nextToken() == JsonToken.START_OBJECT)
				isStart = true;
			else
				isStart = false;
		} else {
			if (parser.getCurrentToken() != JsonToken.START_OBJECT)
				isStart = false;
		}
		return isStart;
	}


	/**
	 * Parses the layer configuration, expected as a JSON array of objects with string fields ime,
	 * url, vrsta, sinhronizacija and brisanje. Every array element adds one entry, even a
	 * non-object, and the filter in finally keeps only entries whose ime, vrsta and sinhronizacija
	 * are set; url is not checked. An empty or missing configuration yields an empty list.
	 */
	private ArrayList<MapLayers> getMapInfo() {
		String configText = getConfigText();
		MapLayers item;
		ArrayList<MapLayers> layerList = new ArrayList<MapLayers>();
		ArrayList<MapLayers> layerListFull = new ArrayList<MapLayers>();

		JsonFactory f = new JsonFactory();
		try {
			// Create parser instance
			JsonParser parser = f.createJsonParser(configText);
			// The first token must open an array; otherwise nothing is read and the result is
			// empty.
			parser.nextToken();

			if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					item = new MapLayers();
					if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
						while (!(parser.nextToken() == JsonToken.END_OBJECT)) {
							// For a value token the parser still reports its field name, so
							// unknown scalar fields are passed over without a match.
							String fieldName = parser.getCurrentName();
							if ("ime".equals(fieldName)) {
								parser.nextToken();
								String ime = parser.getText();
								item.setIme(ime);
							}
							if ("url".equals(fieldName)) {
								parser.nextToken();
								String url = parser.getText();
								item.setUrl(url);
							}
							if ("vrsta".equals(fieldName)) {
								parser.nextToken();
								String vrsta = parser.getText();
								item.setVrsta(vrsta);
							}
							if ("sinhronizacija".equals(fieldName)) {
								parser.nextToken();
								String sinhronizacija = parser.getText();
								item.setSinhronizacija(sinhronizacija);
							}
							if ("brisanje".equals(fieldName)) {
								parser.nextToken();
								String brisanje = parser.getText();
								item.setBrisanje(brisanje);
							}
						}
					}
					layerList.add(item);
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// ostanejo samo sloji z imenom, vrsto in nastavitvijo sinhronizacije
			for (MapLayers layer : layerList) {
				// getText on a JSON null returns the text null, so that string is rejected like a
				// missing value. Example:
				// [{"ime":"A","url":"u","vrsta":"ArcGISFeatureLayer","sinhronizacija":"x"},{"ime":"B","vrsta":null}]
				// keeps only A. Entries parsed before a parse error still pass through this
				// filter.
				if (layer.getIme() != null && !layer.getIme().equals("null")) {
					if (layer.getVrsta() != null && !layer.getVrsta().equals("null")) {
						if (layer.getSinhronizacija() != null && !layer.getSinhronizacija().equals("null")) {
							layerListFull.add(layer);
						}
					}
				}
            }
		}
		return layerListFull;
	}

	/**
	 * getDataStorage must run first, since getJSONFile returns null until storage has been marked
	 * available and the data root set.
	 */
	private String getConfigText() {
		getDataStorage(false);
		File jsonFile = this.getJSONFile(PobudeActivity.appConfigSDCardDirName, KartaPridobivanjePodatkov.layerConfFileName);
		// without the file the configuration is empty
		String response = (jsonFile == null) ? "" : ReadJsonFile(jsonFile);
		return response;
	}

	/**
	 * Derives the data root from the storage-state snapshot. All shown calls pass false, giving
	 * <external storage>/<data root>; true gives //Removable/MicroSD/<data root>, with sdCard at
	 * //Removable. A read-only mount marks storage available but leaves layerConfFile unchanged,
	 * which is null on a first call.
	 */
	public void getDataStorage(boolean removableStorage) {
		StringBuilder sb = new StringBuilder();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
            if (removableStorage) {
            	sb.append("/");
        		sb.append(File.separator);
        		sb.append("Removable");
                sdCard = new File(sb.toString());
                sb.append(File.separator);
                sb.append("MicroSD");
                sb.append(File.separator);
                sb.append(PobudeActivity.dataSDCardDirRootName);
                this.layerConfFile = new File(sb.toString());
            } else {
            	sdCard = Environment.getExternalStorageDirectory();
            	sb.append(sdCard.getAbsolutePath());
        		sb.append(File.separator);
        		sb.append(PobudeActivity.dataSDCardDirRootName);
                this.layerConfFile = new File(sb.toString());
            }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // We can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
	    }

	/**
	 * Names are compared exactly and case-sensitively; for folder F and name N, the file sought is
	 * <data root>/F/N plus the extension.
	 */
	public File getJSONFile(String folder, String fileName) {
		// Returns only a plain file named exactly fileName plus OFFLINE_FILE_EXTENSION. Returns
		// null when storage is unavailable, layerConfFile is unset, the folder is missing, or no
		// file matches.
		if(this.externalStorageAvailable && this.layerConfFile != null) {
	    	String absolutePath = this.layerConfFile.getAbsolutePath();
	    	String separator = File.separator;
	        File offlineFile = new File(absolutePath + separator + folder);

	        File[] listFiles = offlineFile.listFiles();
	        if(listFiles != null && listFiles.length != 0){
		        for (File file : listFiles) {
		            if (!file.isDirectory()) {
		                if(file.getName().equals(fileName + OFFLINE_FILE_EXTENSION)){
		                    return file;
		                }
		            }
		        }
	        }
		}
        return null;
	}

	/**
	 * Reads the file line by line and appends a newline after each line, so non-empty text always
	 * ends with one. A missing file gives an empty string and a failed read gives whatever was
	 * read before it; the reader is closed in every case.
	 */
	public static String ReadJsonFile(File jsonFile) {
		StringBuilder text = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(jsonFile))) {
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		} catch (IOException e) { }
		return text.toString();
	}

	/**
	 * Builds the offline data file from the layer's saved definition. The last closing brace and
	 * anything after it are dropped, featuresJson is inserted, and a brace closes the object
	 * again. With the definition {"name":"A"} and featuresJson ,"features":[...] the file holds
	 * {"name":"A","features":[...]}. An empty featuresJson keeps the definition's content, and a
	 * missing definition leaves just featuresJson and a brace.
	 */
	public void writeFeatureToFile(String name, String featuresJson) {
		File sdCard = Environment.getExternalStorageDirectory();
		String absolutePath = sdCard.getAbsolutePath();
		String separator = File.separator;
		String fileName = name + PobudeActivity.OFFLINE_FILE_EXTENSION;

		File defFile = new File(absolutePath + separator + PobudeActivity.dataSDCardDirRootName + separator + PobudeActivity.layerDefinitionsSDCardDirName + separator + fileName);

		String definition = ReadJsonFile(defFile);
		String modifiedDefinition = removeLastCharacter(definition);


        File dir = new File(absolutePath + separator + PobudeActivity.dataSDCardDirRootName + separator + PobudeActivity.offlineDataSDCardDirName);
        File jsonFile = new File(dir, fileName);
        // mkdirs creates the data folder on first use and leaves an existing folder as it is.
        dir.mkdirs();

        // definicija sloja brez zadnjega "}" + objekti + zakljucni "}"
        String jsonFinal = modifiedDefinition + featuresJson + "}";
        // getBytes uses the platform default charset. Write errors are ignored and can leave a
        // missing or partial file; the stream is closed either way.
        byte[] data = jsonFinal.getBytes();
        try (FileOutputStream fos = new FileOutputStream(jsonFile)) {
			fos.write(data);
			fos.flush();
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		}
	}

	/**
	 * Keeps only the last path segment of a server-supplied attachment name, so "a/b/photo.jpg"
	 * becomes "photo.jpg" and the file stays in its object folder. Null is returned as is.
	 */
	private static String attachmentFileName(String name) {
		if (name == null) {
			return name;
		}
		return new File(name).getName();
	}

	/**
	 * Cuts the string at its last closing brace, dropping the brace and anything after it, such as
	 * a trailing newline: "{a}\n" becomes "{a". Text without a brace is returned unchanged.
	 */
	private String removeLastCharacter(String in){
	   String out = in;
	   int i = in.lastIndexOf('}');
	   if (i != -1)
	       out = in.substring(0, i);
	   return out;
	}

	/**
	 * Turns FeatureSet JSON into the fragment that writeFeatureToFile splices in: a comma, the
	 * features key and the serialized features array taken from the parsed tree.
	 */
	private String prepareJson(String inputJson) {
		JsonNode leftTree = null;
		ObjectMapper mapper = new ObjectMapper();
		String fixedPart = ",\"features\":";

		try {
			JsonNode rootNode = mapper.readTree(inputJson);
			leftTree = rootNode.path("features");
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fixedPart + leftTree.toString();
	}

	// pridobi maxRecordCount
	private int getMaxServerResponseItemCount(String shortLayerName){
		// Reads the stored record limit from the layer's saved definition, scanning every token to
		// the end. A value token is reported under its field name too, so the number after
		// maxRecordCount is what remains. A missing file or field, or a parse error, yields 0.
		int maxRecordCount = 0;
		JsonFactory f = new JsonFactory();
		try {
			File jsonFile = this.getJSONFile(PobudeActivity.layerDefinitionsSDCardDirName,
			shortLayerName);
			JsonParser parser = f.createJsonParser(ReadJsonFile(jsonFile));
			parser.nextToken();

			while (!(parser.nextToken() == null)) {
				if (parser.getCurrentName() != null && parser.getCurrentName().equals("maxRecordCount")){
						maxRecordCount = parser.getValueAsInt();
				}
			}
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxRecordCount;
	}

	/**
	 * Entry point of the button. The extent is recorded before DownloadSchema starts, and
	 * DownloadSchema's onPostExecute launches the data queries, so the definitions are on disk
	 * before data files are built from them.
	 */
	private void dobiShemoInShraniPodatkeMS(){
		downloadedDataLayers = 0;
		this.selection = this.map.getExtent();
		Log.d("FieldMap", "shraniPodatkeLokalno pressed.....");

		Log.d("FieldMap", "Downloading schema.....");

		DownloadSchema downloadSchema = new DownloadSchema() ;
		downloadSchema.execute();
	}

	//********************************************************************************************************************
	//**** TUKAJ PODATKI *************************************************************************************************

	private void shraniPodatkeMS() {
		// Called from DownloadSchema.onPostExecute on the UI thread. All layer queries share one
		// non-cancellable dialog, which is closed by whichever callback completes the download or
		// hits an error; the counters are reset before any query starts.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.KartaPridobivanjePodatkovPrenosPodatkov));
		pd.setCancelable(false);
		pd.show();

		this.downloadInProgress = true;

		this.featureCount = 0;
		this.layersDoneCounter = 0;
		for (Layer l : layersList) {
			String layerName = l.getName();
			String url = l.getUrl();

			// Refreshes the storage fields that getJSONFile relies on when the callbacks later
			// read definitions.
			getDataStorage(false);

			Log.i("LAYER NAME v forzanki@shraniPodatkeMS", layerName + "@" + url);
			fetchDataMS(layerName, url, pd);
		}
	}

	/**
	 * featureCount grows by each layer's object count when its query returns, and shrinks per
	 * object once that object's attachments are handled, or by the whole count for a layer without
	 * attachments; layersDoneCounter counts finished layers. Example: layer A has attachments and
	 * 2 objects, layer B has none and 3 objects. Once both queries return, featureCount is 5; B
	 * brings it to 2 and marks one layer done, and A's two objects bring it to 0 with the second
	 * layer done.
	 */
	int featureCount = 0;
	int layersDoneCounter = 0;

	/**
	 * Queries one feature layer, through a fresh on-demand layer built from the URL, for objects
	 * lying fully inside the recorded extent, with all fields and geometry. The device-held lists
	 * and the object id field come from the local definition whose name matches
	 * case-insensitively; with no match the lists stay empty and the id field is an empty string.
	 */
	private void fetchDataMS(final String layerName, String url, final ProgressDialog pd) {
		Query query = new Query();
	    final SpatialReference sr = SpatialReference.create(WKID);
	    query.setGeometry(KartaPridobivanjePodatkov.this.selection);
	    query.setSpatialRelationship(SpatialRelationship.CONTAINS);
	    query.setInSpatialReference(sr);
	    query.setOutSpatialReference(sr);
	    query.setOutFields(new String[] { "*" });
	    query.setReturnGeometry(true);

	    ArrayList<Graphic> featuresFromDevice = new ArrayList<Graphic>();
	    ArrayList<Graphic> featuresFromDeviceServerEdited = new ArrayList<Graphic>();
	    ArrayList<Graphic> featuresFromDeviceServerDeleted = new ArrayList<Graphic>();
	    String layerObjectIdField = "";
	    // When several local definitions match, the last one wins, since the loop does not stop at
	    // a match.
	    if (PobudeActivity.lokalneDefinicije.size() > 0) {
	    	for (LokalnaDefinicijaSloja lokDef : PobudeActivity.lokalneDefinicije) {
	    		if (lokDef.getIme().toLowerCase().equals(layerName.toLowerCase())) {
	    			featuresFromDevice = lokDef.graphicLocalArrayList;
	    			featuresFromDeviceServerEdited = lokDef.graphicServerEditedArrayList;
	    			featuresFromDeviceServerDeleted = lokDef.graphicServerDeletedArrayList;
	    			layerObjectIdField = lokDef.featureLayer.getObjectIdField();
	    		}
	    	}
	    }
	    final String layerObjectIdFieldFinal = layerObjectIdField;
	    final ArrayList<Graphic> featuresFromDeviceFinal = featuresFromDevice;
	    final ArrayList<Graphic> featuresFromDeviceServerEditedFinal = featuresFromDeviceServerEdited;
	    final ArrayList<Graphic> featuresFromDeviceServerDeletedFinal = featuresFromDeviceServerDeleted;

	    UserCredentials creds = null;
		if (PobudeActivity.checkPreferencesIme.length() > 0 && PobudeActivity.checkPreferencesGeslo.length() > 0) {
			creds = new UserCredentials();
			creds.setUserAccount(PobudeActivity.checkPreferencesIme, PobudeActivity.checkPreferencesGeslo);
		}
	    @SuppressWarnings("rawtypes")
		ArcGISFeatureLayer remoteLyr;
		if (creds == null) {
			remoteLyr = new ArcGISFeatureLayer(url, ArcGISFeatureLayer.MODE.ONDEMAND);
		} else {
			remoteLyr = new ArcGISFeatureLayer(url, ArcGISFeatureLayer.MODE.ONDEMAND, creds);
		}
	    final ArcGISFeatureLayer fLayer =  remoteLyr;

    @SuppressWarnings("unchecked")
	final
		CallbackListener<FeatureSet> queryResultListener = new CallbackListener<FeatureSet>() {
       @Override
       public void onError(Throwable e) {
           Log.e("Test", "Unable to perform query", e);
           // as when saving attachments fails: the dialog is closed and the download ends
           pd.dismiss();
           KartaPridobivanjePodatkov.this.downloadInProgress = false;
       }

       @SuppressWarnings("rawtypes")
	   @Override
       public void onCallback(final FeatureSet result) {
    	   // The record-limit check runs on every answer and uses the returned object id count.
    	   checkMaxServerResponseCount(layerName, result.getObjectIds().length);

    	   Log.i("QUERY THREAD/LAYERNAME/RESULTLIST SIZE", android.os.Process.myTid() + "/" + layerName + "/" + result.getObjectIds().length);

    			  if (result != null) {
    				  KartaPridobivanjePodatkov.this.featureCount += result.getObjectIds().length;

    				  try {
    					  String fsstring;
    					  // The merged list holds features that exist only on the device, then
    					  // device copies of server features edited locally, then server features
    					  // whose object id is neither edited nor deleted locally. Example: server
    					  // ids 1, 2 and 3, with 2 edited and 3 deleted on the device, give the
    					  // local-only features, the edited 2 and the server's 1.
    					  ArrayList<Graphic> newArrayListOfFeatures = new ArrayList<Graphic>();
    					  // ** Server dodaj tiste objekte, ki niso lokalni oz. ki niso bili editirani ali deletani iz neta
    					  for (int x=0; x < featuresFromDeviceFinal.size(); x++) {
    		    				  newArrayListOfFeatures.add(featuresFromDeviceFinal.get(x));
    		    			  }
    					  for (int x=0; x < featuresFromDeviceServerEditedFinal.size(); x++) {
        		    				  newArrayListOfFeatures.add(featuresFromDeviceServerEditedFinal.get(x));
        		    			  }
    					  ArrayList<Integer> featuresFromDeviceServerEditedOID = new ArrayList<Integer>();
    					  for (Graphic g : featuresFromDeviceServerEditedFinal) {
    						  featuresFromDeviceServerEditedOID.add((Integer) g.getAttributeValue(layerObjectIdFieldFinal));
    					  }
    					  ArrayList<Integer> featuresFromDeviceServerDeletedOID = new ArrayList<Integer>();
    					  for (Graphic g : featuresFromDeviceServerDeletedFinal) {
    						  featuresFromDeviceServerDeletedOID.add((Integer) g.getAttributeValue(layerObjectIdFieldFinal));
    					  }
    					  Graphic[] srvNew = result.getGraphics();
    					  for (Graphic g : srvNew) {
    						  // Ids are compared as Integer values read from the object id field
    						  // of the local definition.
    						  if (!featuresFromDeviceServerEditedOID.contains((Integer) g.getAttributeValue(layerObjectIdFieldFinal)) &&
    								  !featuresFromDeviceServerDeletedOID.contains((Integer) g.getAttributeValue(layerObjectIdFieldFinal))) {
    							  newArrayListOfFeatures.add(g);
    						  }
    					  }

    					  Graphic[] combined = new Graphic[newArrayListOfFeatures.size()];
    					  Graphic[] combinedFeatures = newArrayListOfFeatures.toArray(combined);
    					  fsstring = "";
    					  FeatureSet newFeatureSet = new FeatureSet();
    					  newFeatureSet.setGraphics(combinedFeatures);
	    				  // With nothing to store, the JSON string stays empty and the data file
	    				  // later holds the definition alone.
	    				  if (combinedFeatures.length > 0) {
	    					  fsstring = FeatureSet.toJson(newFeatureSet);
	    				  }

						//************************************************* IZBRIŠE VSE PRENEŠENE ATTACHMENTE, KI NISO LOKALNE
						deleteAllAttachmentsForSrvFeatures(fLayer.getUrl());
						//*************************************************

			    				createJsonFileWithName("data", layerName);
				    			// Attachments are downloaded only for layers that report
				    			// attachment support; any other layer is settled at once in the
				    			// else branch.
				    			if(fLayer.hasAttachments()) {
				    				/*********************PRIPENJANJE PRIPONK ************************************/
				    				Log.i("Feature count skupno:", KartaPridobivanjePodatkov.this.featureCount + "");
				    				Log.i("TEST " + layersDoneCounter, "Sloj " + layerName + " ima attachmente omogočene");

				    				// The layer folder is keyed by the short name found for the
				    				// layer URL, the same key deleteAllAttachmentsForSrvFeatures
				    				// used.
				    				File attachmentFolder = new File(PobudeActivity.appDir + "/Attachments/" + KartaPridobivanjePodatkov.this.getShortNameForLayerUrl(fLayer.getUrl()) + "/");
				    				if (!attachmentFolder.exists()) {
				    					attachmentFolder.mkdirs();
				    				}
									Log.i("TEST " + layersDoneCounter, "sloj " + layerName + " ima " + result.getObjectIds().length + " objektov");
				    				if (result.getObjectIds().length > 0) {
					    				// Sends one attachment-info request per object; atInfo
					    				// keeps the loop index for the callback, where it selects
					    				// the object id.
					    				for(int i=0; i < result.getObjectIds().length; i++) {
					        				final int atInfo = i;
					        				fLayer.queryAttachmentInfos(result.getObjectIds()[i],
					        						new CallbackListener<AttachmentInfo[]>() {
					        					@Override
					        					public void onError(Throwable e) {
					        						Log.d(TAG, "Get attachment info error" + e.getLocalizedMessage());
					        						// as when saving attachments fails: the dialog is closed and the download ends
					        						pd.dismiss();
					        						KartaPridobivanjePodatkov.this.downloadInProgress = false;
					        					}
					        					@Override
					        					public void onCallback(AttachmentInfo[] objs) {

					        							Log.i("LAYER CURRENT OBJECT ITERATION/VSI, layerName ", atInfo  + "/" + result.getObjectIds().length + "," + layerName);
					        							// zadnji objekt sloja zakljuci sloj
					        							if(atInfo+1 == result.getObjectIds().length) {
					        								// Reaching the last index counts the layer as done
					        								// even if other objects of the layer are still
					        								// waiting, so completion also needs featureCount to
					        								// reach zero.
					        								layersDoneCounter++;
					        								Log.i("TEST " + layersDoneCounter, "Sloj " + layerName + " z attachmenti je končan!");
					        								Log.i("LAYERSDONE v CALLBACK ATTACH", layerName);
					        							}

					        						// Counts down as each attachment is saved, and the
					        						// object is taken off featureCount when it reaches
					        						// zero; an object with two attachments is counted
					        						// off after the second one.
					        						int currentFeatureAttachmentCount = objs.length;
					        						Log.i("FEATURE " + atInfo + " ima " + objs.length + " priponk", "FEATURE " + atInfo + " ima " + objs.length + " priponk");
					        						Log.d(TAG, "Attachments found: " + objs.length);
					        							if(objs.length>0){
					        							try {
						        							for (int attachmentData = 0; attachmentData < objs.length; attachmentData++) {
						        								/****Save the attachment on to a file on the disk******/
						        								File attachmentFolder = new File(PobudeActivity.appDir + "/Attachments/" + KartaPridobivanjePodatkov.this.getShortNameForLayerUrl(fLayer.getUrl()) + "/" + result.getObjectIds()[atInfo]);
						        								if (!attachmentFolder.exists()) {
						        									attachmentFolder.mkdirs();
						        								}
						        								// Files are named <object id>_<attachment name> in a
						        								// folder per object, for example 17_photo.jpg under
						        								// .../Attachments/<short name>/17.
						        								File file = new File(attachmentFolder, result.getObjectIds()[atInfo] + "_" + attachmentFileName(objs[attachmentData].getName()));
						        								// The stream from retrieveAttachment is copied in
						        								// 1024-byte chunks, and both streams are closed even
						        								// if copying fails.
						        								try (OutputStream fOut = new FileOutputStream(file);
						        										InputStream priponka = fLayer.retrieveAttachment(result.getObjectIds()[atInfo], objs[attachmentData].getId())) {
							        								int count = 0;
							        								byte sBuffer[] = new byte[1024];
							        								while ((count = priponka.read(sBuffer)) != -1) {
							        									fOut.write(sBuffer, 0, count);
							        								}
							        								fOut.flush();
						        								}
						        								currentFeatureAttachmentCount--;
						        								if(currentFeatureAttachmentCount==0) {
						        									KartaPridobivanjePodatkov.this.featureCount -= 1;
						        								}
						        								Log.i("TEST featureCount,layersdone v attach", KartaPridobivanjePodatkov.this.featureCount + ","+ layersDoneCounter);
						        								// Completion is checked after every saved
						        								// attachment, so whichever callback brings the
						        								// counters to their final values closes the dialog
						        								// and shows the toast.
						        								if(layersDoneCounter == NUMBER_OF_FEATURELAYERS && featureCount == 0) {
						        									Log.i("layersDoneCounter, featureCount", layersDoneCounter + "," + featureCount);
						    										pd.dismiss();
						    										KartaPridobivanjePodatkov.this.downloadInProgress = false;
						    										String toastText = (KartaPridobivanjePodatkov.this.hasChanceOfExcess) ? "Prenos podatkov zaključen! \n" + "Verjetno obstaja več objektov kot je bilo vrnjenih, preverite nastavitve na sloju!" : "Prenos podatkov zaključen!" ;
						    										KartaPridobivanjePodatkov.this.showToast(toastText);
						    									}
						        							}
					        							} catch(Exception exception) {
					        								// Any failure while saving ends the whole download
					        								// for all layers, not only for this object.
					        								pd.dismiss();
					        								KartaPridobivanjePodatkov.this.downloadInProgress = false;
					        								Log.i("ERROR@callback attachment", "PD.DISSMISS");
					        							}
					        							}
					        								else {
					        									// An object without attachments is counted off
					        									// straight away.
					        									KartaPridobivanjePodatkov.this.featureCount -= 1;
					        									Log.i("Feature count nima priponke: ", KartaPridobivanjePodatkov.this.featureCount + "");

					        									Log.i(atInfo + " nima Priponke", atInfo + " nima Priponke");
					        									if(layersDoneCounter == NUMBER_OF_FEATURELAYERS && featureCount == 0) {
					        										Log.i("layersDoneCounter, featureCount", layersDoneCounter + "," + featureCount);
					        										pd.dismiss();
					        										KartaPridobivanjePodatkov.this.downloadInProgress = false;

					        										String toastText = (KartaPridobivanjePodatkov.this.hasChanceOfExcess) ? "Prenos podatkov zaključen! \n" + "Verjetno obstaja več objektov kot je bilo vrnjenih, preverite nastavitve na sloju!" : "Prenos podatkov zaključen!" ;
					        										KartaPridobivanjePodatkov.this.showToast(toastText);
					        									}
					        								}
					        					}
					        				});
					    				}
				    				} else {
					    				// A layer with attachments enabled but no objects in the
					    				// selection is marked done at once, and may end the download,
					    				// because no attachment callback will run for it.
					    				KartaPridobivanjePodatkov.this.layersDoneCounter++;
					    				Log.i("TEST " + layersDoneCounter, "Sloj " + layerName + " z attachmenti omogočeni a brez objektov je končan!");
					    				if(layersDoneCounter == NUMBER_OF_FEATURELAYERS && featureCount == 0) {
					    					pd.dismiss();
					    					KartaPridobivanjePodatkov.this.downloadInProgress = false;
					    					String toastText = (KartaPridobivanjePodatkov.this.hasChanceOfExcess) ? "Prenos podatkov zaključen! \n" + "Verjetno obstaja več objektov kot je bilo vrnjenih, preverite nastavitve na sloju!" : "Prenos podatkov zaključen!" ;
					    					KartaPridobivanjePodatkov.this.showToast(toastText);
					    				}
				    				}
				    			} else {
				    				KartaPridobivanjePodatkov.this.layersDoneCounter++;
				    				Log.i("TEST " + layersDoneCounter, "Sloj " + layerName + " nima omogočenih attachmentov in je zaključen");
				    				// The whole layer's object count is removed at once, as no
				    				// attachment callbacks will run for it.
				    				KartaPridobivanjePodatkov.this.featureCount -= result.getObjectIds().length;
				    				// objects of other layers may still wait for their attachments
				    				if(layersDoneCounter == NUMBER_OF_FEATURELAYERS && featureCount == 0) {
				    					Log.i("layersDoneCounter", layersDoneCounter + "");
				    					pd.dismiss();
				    					KartaPridobivanjePodatkov.this.downloadInProgress = false;
				    					String toastText = (KartaPridobivanjePodatkov.this.hasChanceOfExcess) ? "Prenos podatkov zaključen! \n" + "Verjetno obstaja več objektov kot je bilo vrnjenih, preverite nastavitve na sloju!" : "Prenos podatkov zaključen!" ;
				    					KartaPridobivanjePodatkov.this.showToast(toastText);

				    					Log.i("PD.DISSMISS@callback NI BILO NIČ ATTACHMENTOV", "PD.DISSMISS");
				    				}
				    			}

		    				  // The data file is written right after the attachment requests are
		    				  // sent, without waiting for them, and also when the merged list is
		    				  // empty.
		    				  String preparedJson = "";
		    				  if (combinedFeatures.length > 0) {
		    					  Log.i("ZAPISUJEM JSON", "ZAPISUJEM " + layerName);
										preparedJson = prepareJson(fsstring);
								  }

							  System.out.println("STATUS: layersDoneCounter - " + layersDoneCounter + " -- NUMBER_OF_FEATURELAYERS: " + NUMBER_OF_FEATURELAYERS);

							  writeFeatureToFile(layerName,preparedJson);

		    			  } catch(Exception e) {
		    				  e.printStackTrace();
		    			  	}
		    		  }
        }
     };
     // Results arrive in queryResultListener; this method returns at once.
     fLayer.queryFeatures(query, queryResultListener);
	}

	/**
	 * Sets hasChanceOfExcess when the number of objects returned equals the limit stored in the
	 * layer definition, for example 1000 returned with a maxRecordCount of 1000. The flag is reset
	 * on every call, so it reflects the layer whose query answered last. Names are matched exactly
	 * here, and a missing limit reads as 0, so an empty result also sets the flag.
	 */
	private void checkMaxServerResponseCount(String layerName, int returnedItemCount){
		this.hasChanceOfExcess = false;
		for (LokalnaDefinicijaSloja lokDef : PobudeActivity.lokalneDefinicije) {
			if (lokDef.getIme().equals(layerName)) {
				Log.i("PREVERJAM", getMaxServerResponseItemCount(layerName) + "/" + returnedItemCount);
				if (getMaxServerResponseItemCount(layerName) == returnedItemCount) {
					this.hasChanceOfExcess = true;
					break;
				}
			}
		}
	}

	/**
	 * runOnUiThread shows the toast at once when called on the UI thread and posts it there from
	 * any other thread, so callbacks on any thread can use this.
	 */
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
          @Override
          public void run() {
        	  Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
          } });
	}

	/**
	 * Per-layer download task that differs from fetchDataMS. It uses a snapshot layer without
	 * credentials and with no spatial relationship, and keeps every server feature after the
	 * device-only ones, with no edit or delete filtering. It leaves featureCount and
	 * layersDoneCounter untouched, and its attachment errors are ignored.
	 */
	private class DownloadData2 extends AsyncTask<String, Void, String> {

		 String layerName;
		 String url;
		 Layer layer;
		 DownloadData2(Layer layer) {
			 this.layer = layer;
			 layerName = layer.getName();
			 url = layer.getUrl();
		 }

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Only starts the query and returns at once, so onPostExecute runs before the query's
		 * results are handled.
		 */
		@Override
		protected String doInBackground(String... params) {

			 Query query = new Query();
		    final SpatialReference sr = SpatialReference.create(WKID);
		    query.setGeometry(KartaPridobivanjePodatkov.this.selection);
		    query.setInSpatialReference(sr);
		    query.setOutSpatialReference(sr);
		    //We will get all fields
		    query.setOutFields(new String[] { "*" });
		    //We want the geometry back
		    query.setReturnGeometry(true);

		    ArrayList<Graphic> featuresFromDevice = new ArrayList<Graphic>();
		    if (PobudeActivity.lokalneDefinicije.size() > 0) {
		    	for (LokalnaDefinicijaSloja lokDef : PobudeActivity.lokalneDefinicije) {
		    		if (lokDef.getIme().toLowerCase().equals(layerName.toLowerCase())) {
		    			featuresFromDevice = lokDef.graphicLocalArrayList;
		    		}
		    	}
		    }
		    final ArrayList<Graphic> featuresFromDeviceFinal = featuresFromDevice;

		    final ArcGISFeatureLayer fLayer = new ArcGISFeatureLayer(url,ArcGISFeatureLayer.MODE.SNAPSHOT);
		    final CallbackListener<FeatureSet> queryResultListener = new CallbackListener<FeatureSet>() {
		         @Override
		         public void onError(Throwable e) {
		             Log.e("Test", "Unable to perform query", e);
		             if (dialog != null && dialog.isShowing()) {
		     		    dialog.dismiss();
		     		}
		     		if (dialog1 != null && dialog1.isShowing()) {
		     			dialog1.dismiss();
		     		}
		         }
		         @Override
		         public void onCallback(final FeatureSet result) {

		        	  if (result != null) {

		        		  FileOutputStream outstream = null;
			    		  try {
		        			  String fsstring;
		        			  ArrayList<Graphic> newArrayListOfFeatures = new ArrayList<Graphic>();
		        			  // najprej lokalni objekti, nato objekti s streznika
		        			  for (Graphic g : featuresFromDeviceFinal) {
				    				  newArrayListOfFeatures.add(g);
				    			  }
		        			  for (Graphic g : result.getGraphics()) {
				    				  newArrayListOfFeatures.add(g);
				    			  }

		        			  Graphic[] combined = new Graphic[newArrayListOfFeatures.size()];
		        			  Graphic[] combinedFeatures = newArrayListOfFeatures.toArray(combined);
		        			  fsstring = "";

		        			  FeatureSet newFeatureSet = new FeatureSet();
		        			  newFeatureSet.setGraphics(combinedFeatures);

								  Log.d("COUNT", "Skupno stevilo grafik je " + combinedFeatures.length);
				    		   	  if (combinedFeatures.length > 0) {
				    		   		  fsstring = FeatureSet.toJson(newFeatureSet);
				    		   	  }


									//************************************************* IZBRIŠE VSE PRENEŠENE ATTACHMENTE, KI NISO LOKALNE
									deleteAllAttachmentsForSrvFeatures(layerName);
									//*************************************************

					    			createJsonFileWithName("data", layerName);
					    			if(fLayer.hasAttachments()) {
					    				/*********************PRIPENJANJE PRIPONK ************************************/
					    				File attachmentFolder = new File(PobudeActivity.appDir + "/Attachments/" + KartaPridobivanjePodatkov.this.getShortNameForLayerUrl(fLayer.getUrl()) + "/");
					    				if (!attachmentFolder.exists()) {
					    					attachmentFolder.mkdirs();
					    				}
					    				// Sends the same per-object attachment requests as
					    				// fetchDataMS, but a failed attachment-info request is
					    				// only logged.
					    				for(int i=0; i < result.getObjectIds().length; i++) {
					        				final int atInfo = i;
					        				fLayer.queryAttachmentInfos(result.getObjectIds()[i],
					        						new CallbackListener<AttachmentInfo[]>() {
					        					@Override
					        					public void onError(Throwable e) {
					        						Log.d(TAG, "Get attachment info error" + e.getLocalizedMessage());
					        					}
					        					@Override
					        					public void onCallback(AttachmentInfo[] objs) {
					        						//The array contains information about the attachments
					        						Log.d(TAG, "Attachments found: " + objs.length);
					        						int length = objs.length;
					        						try {
					        							if(length>0){
					        							for (int attachmentData = 0; attachmentData < objs.length; attachmentData++) {
					        								/****Save the attachment on to a file on the disk******/
					        								File attachmentFolder = new File(PobudeActivity.appDir + "/Attachments/" + KartaPridobivanjePodatkov.this.getShortNameForLayerUrl(fLayer.getUrl()) + "/" + result.getObjectIds()[atInfo]);
					        								if (!attachmentFolder.exists()) {
					        									attachmentFolder.mkdirs();
					        								}
					        								File file = new File(attachmentFolder, result.getObjectIds()[atInfo] + "_" + attachmentFileName(objs[attachmentData].getName()));
					        								try (OutputStream fOut = new FileOutputStream(file);
					        										InputStream priponka = fLayer.retrieveAttachment(result.getObjectIds()[atInfo], objs[attachmentData].getId())) {
						        								int count = 0;
						        								byte sBuffer[] = new byte[1024];
						        								while ((count = priponka.read(sBuffer)) != -1) {
						        									fOut.write(sBuffer, 0, count);
						        								}
						        								fOut.flush();
					        								}
					        								}
					        							}
					        						} catch(Exception exception) {
					        						}
					        					}
					        				});
					    				}
					    			}
					    			String preparedJson = "";
					    			if (combinedFeatures.length > 0) {
					    				preparedJson = prepareJson(fsstring);
					    			}
					    			writeFeatureToFile(layerName, preparedJson);
		        			  } catch(Exception e) {
				    			  e.printStackTrace();
				    			  if(outstream!=null)
			      						try {
			    						outstream.close();
			    					} catch (IOException e1) {
			    						e1.printStackTrace();
			    					}
				    		  }
		        	  }
		          }
		     };
		 fLayer.queryFeatures(query, queryResultListener);

		     		return "go";
		}

		@Override
		protected void onPostExecute(String results) {

			// Counts finished tasks and closes the schema dialog once their number equals the
			// loaded layer count.
			KartaPridobivanjePodatkov.downloadedDataLayers += 1;
			if(KartaPridobivanjePodatkov.schemaProgressDialog !=null && KartaPridobivanjePodatkov.schemaProgressDialog.isShowing()) {
				if(KartaPridobivanjePodatkov.downloadedDataLayers==KartaPridobivanjePodatkov.numberOfLayersLoaded) {
					KartaPridobivanjePodatkov.schemaProgressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Dismisses whatever ProgressDialog the static dialog field holds when it runs.
	 */
	public static class MyRunnable implements Runnable
	 {
		 @Override
		 public void run()
			{
			KartaPridobivanjePodatkov.dialog.dismiss();
			}
	 }

	/**
	 * Downloads the definition of every feature layer on the map before any data query, since
	 * writeFeatureToFile and the record-limit check read these files. Its dialog is shown on the
	 * UI thread before the work starts and dismissed after shraniPodatkeMS has started.
	 */
	private class DownloadSchema extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			KartaPridobivanjePodatkov.schemaProgressDialog = new ProgressDialog(KartaPridobivanjePodatkov.this);
			KartaPridobivanjePodatkov.schemaProgressDialog.setMessage(getResources().getString(R.string.KartaPridobivanjePodatkovPridobivamPodatke));
			KartaPridobivanjePodatkov.schemaProgressDialog.show();
		}

		// prenese definicijo (shemo) vsakega feature sloja in jo shrani na kartico
		@Override
		protected String doInBackground(String... params) {

			Log.d("FieldMap", "Downloading schema 2.....");
			Layer[] mapLayers = KartaPridobivanjePodatkov.this.map.getLayers();
			for (Layer l : mapLayers) {
				if (l instanceof ArcGISFeatureLayer) {
        			// The definition URL is the layer URL with ?f=pjson appended, for example
        			// .../FeatureServer/0?f=pjson.
        			String schemaUrl  = l.getUrl() + "?f=pjson";
        			// The definition is saved under the layer's configured name, the same name
        			// used later to find it again.
        			String path = KartaPridobivanjePodatkov.this.createJsonFileWithName("schema", l.getName());

        			File outfile = new File(path);
        			DefaultHttpClient client = new DefaultHttpClient();
        			// The stored name and password are offered for any host and port, even when
        			// they are empty.
        			Credentials creds = new UsernamePasswordCredentials(PobudeActivity.checkPreferencesIme, PobudeActivity.checkPreferencesGeslo);
        			client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), creds);

        			try {
        				HttpPost post = new HttpPost(schemaUrl);
        				HttpResponse response = client.execute(post);
        				HttpEntity entity = response.getEntity();
        				// The body is read before the status check, so a failed request still has
        				// its response consumed.
        				String result= EntityUtils.toString(entity);

	        			// Per-layer failures, including a non-200 status, are swallowed before
	        			// anything is saved, and the loop moves on to the next layer.
	        			int statusCode = response.getStatusLine().getStatusCode();
	        			if (statusCode!=HttpStatus.SC_OK) {
	        				throw new Exception();
	        			}

	        			// Parent folders are created on first use; the text is written with the
	        			// platform default charset, and the try block closes the stream.
	        			outfile.getParentFile().mkdirs();
	        			try (FileOutputStream outstream = new FileOutputStream(outfile)) {
	        				outstream.write(result.getBytes());
	        			}
					}
					catch (UnsupportedEncodingException e) {
					       }
					catch (IOException e) {   }
					catch (Exception e) { }
				}
	   		}
			return "go";
		 }

		@Override
		protected void onPostExecute(String results) {
			// shraniPodatkeMS opens its own progress dialog before the schema dialog is closed, so
			// a dialog stays visible throughout.
			shraniPodatkeMS();
			if(KartaPridobivanjePodatkov.schemaProgressDialog !=null && KartaPridobivanjePodatkov.schemaProgressDialog.isShowing()) {
				KartaPridobivanjePodatkov.schemaProgressDialog.dismiss();
			}
		}
	}

	/**
	 * One configuration entry, with each value kept as the raw JSON text read by getMapInfo.
	 */
	private class MapLayers {
		private String brisanje;
		private String ime;
		private String sinhronizacija;
		private String url;
		private String vrsta;

		public String getIme() {
			return ime;
		}

		public void setIme(String ime) {
			this.ime = ime;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getVrsta() {
			return vrsta;
		}

		public void setVrsta(String vrsta) {
			this.vrsta = vrsta;
		}

		public String getSinhronizacija() {
			return sinhronizacija;
		}

		public void setSinhronizacija(String sinhronizacija) {
			this.sinhronizacija = sinhronizacija;
		}

		public String getBrisanje() {
			return brisanje;
		}

		public void setBrisanje(String brisanje) {
			this.brisanje = brisanje;
		}
	}
}
