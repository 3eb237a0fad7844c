package gisdata.FieldMap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;

import featureservice.FeatureService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device and the server side of the tests and the start, as a rule: the stand-in service on a
 * free loopback port, mounted storage with LayerConf.json and downloaded layer files, and the gestures.
 */
final class Naprava extends ExternalResource {
	static final File PODATKI = new File("stubs/featureservice/data");
	static final String SLOJI = "arcgis/rest/services/";

	FeatureService service;
	String url;
	File appDir;
	/** While no permit is given, the callbacks queued after holdCallbacks wait; the end of a test gives one. */
	final Semaphore held = new Semaphore(0);

	@Override
	protected void before() throws IOException {
		service = new FeatureService(PODATKI, 0, null, null);
		url = service.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		appDir = new File(Environment.getExternalStorageDirectory(), PobudeActivity.dataSDCardDirRootName);
		PobudeActivity.activeLayerName = null;
		PobudeActivity.FROM_GET_DATA_ACTIVITY = 0;
	}

	@Override
	protected void after() {
		held.release();
		service.stop();
	}

	/** Runs the action on the feature layers' callback thread, after the callbacks queued there before it. */
	void onCallbackThread(Runnable action) {
		new ArcGISFeatureLayer(url + "/" + SLOJI + "Pobude/FeatureServer/0", ArcGISFeatureLayer.MODE.ONDEMAND)
				.queryAttachmentInfos(1, new CallbackListener<AttachmentInfo[]>() {
					@Override
					public void onCallback(AttachmentInfo[] infos) {
						action.run();
					}

					@Override
					public void onError(Throwable e) {
						action.run();
					}
				});
	}

	void holdCallbacks() {
		onCallbackThread(held::acquireUninterruptibly);
	}

	/** LayerConf.json from the sample, with the service's address; only the named layers when given. */
	void layerConf(String... imena) throws IOException {
		String text = read(new File(PODATKI, "LayerConf.json")).replace("{URL}", url);
		ArrayNode conf = (ArrayNode) new ObjectMapper().readTree(text);
		ArrayNode izbrani = conf.arrayNode();
		for (JsonNode sloj : conf) {
			if (imena.length == 0 || Arrays.asList(imena).contains(sloj.path("ime").asText())) {
				izbrani.add(sloj);
			}
		}
		write(PobudeActivity.appConfigSDCardDirName + "/LayerConf.json", izbrani.toString());
	}

	/** A downloaded layer file: the sample layer's definition with the given features. */
	void offline(String ime, String features) throws IOException {
		String definition = read(new File(PODATKI, SLOJI + ime + "/FeatureServer/0/layer.json")).trim();
		write(PobudeActivity.offlineDataSDCardDirName + "/" + ime + ".json",
				definition.substring(0, definition.length() - 1) + ",\"features\":" + features + "}");
	}

	/** The sample layer's features as served. */
	static String features(String ime) throws IOException {
		return new ObjectMapper().readTree(new File(PODATKI, SLOJI + ime + "/FeatureServer/0/features.json"))
				.path("features").toString();
	}

	File file(String path) {
		return new File(appDir, path);
	}

	void write(String path, String text) throws IOException {
		File file = file(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static ActivityController<PobudeActivity> main() {
		ActivityController<PobudeActivity> main = Robolectric.buildActivity(PobudeActivity.class).setup();
		idle();
		return main;
	}

	/** The get-data screen as the main map's button starts it, once its layers have reported. */
	static ActivityController<KartaPridobivanjePodatkov> karta(PobudeActivity main) {
		main.findViewById(R.id.button1).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		ActivityController<KartaPridobivanjePodatkov> karta = Robolectric
				.buildActivity(KartaPridobivanjePodatkov.class, shadowOf(main).getNextStartedActivity()).setup();
		Dialog loading = ShadowDialog.getShownDialogs().get(shown);
		await(() -> !loading.isShowing());
		return karta;
	}

	/** Presses the download button and waits for the end toast. */
	static String download(KartaPridobivanjePodatkov karta) {
		ShadowToast.reset();
		karta.findViewById(R.id.pridobiPodatkeButton).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper until the condition holds, while the background threads work. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			SystemClock.sleep(10);
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the map's middle the given point, with 200 m across. */
	static void centerOn(MapView map, double x, double y) {
		map.setExtent(new Envelope(x - 100, y - 100, x + 100, y + 100));
	}

	/** A tap apart from the one before, so that the two make no double tap. */
	static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		idle();
	}

	static void longPress(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(view, MotionEvent.ACTION_UP);
		idle();
	}

	/** A touch in the middle of the view. */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}
}
