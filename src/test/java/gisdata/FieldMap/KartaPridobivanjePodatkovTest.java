/*
 * Robolectric tests of the get-data screen against the feature service that the Naprava rule runs:
 * loading layers from LayerConf.json, dropping bad entries, errors, credentials, lost connections
 * and downloads. Each test writes its configuration first, starts the main map with Naprava.main
 * and opens the get-data screen through the main map's button. The network work runs on background
 * threads, so Naprava.await runs the main looper until a dialog closes or a toast appears.
 */
package gisdata.FieldMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.esri.android.map.MapView;

import featureservice.FeatureService;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KartaPridobivanjePodatkovTest {
	/**
	 * The rule starts the service and mounts storage before each test, and releases held and stops
	 * the service after it.
	 */
	@Rule
	public Naprava naprava = new Naprava();
	/**
	 * Kept so a test can pause and resume the main map after a download.
	 */
	ActivityController<PobudeActivity> main;

	private ActivityController<KartaPridobivanjePodatkov> karta(String... imena) throws Exception {
		// LayerConf.json is written before either screen starts, because the get-data screen reads
		// it when it opens; with no names every sample layer is kept.
		naprava.layerConf(imena);
		main = Naprava.main();
		return Naprava.karta(main.get());
	}

	private static int layers(KartaPridobivanjePodatkov karta) {
		// Counts the layers on the get-data screen's own map.
		return ((MapView) karta.findViewById(R.id.getDataMap)).getLayers().length;
	}

	private static void loseConnection(KartaPridobivanjePodatkov karta) {
		// The shadow marks the network inactive, the broadcast tells the screen about the change,
		// and idle delivers it.
		shadowOf((ConnectivityManager) karta.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		karta.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		Naprava.idle();
	}

	/** Presses the download button; returns its progress dialog, shown after the schema dialog. */
	private static Dialog startDownload(KartaPridobivanjePodatkov karta) {
		int shown = ShadowDialog.getShownDialogs().size();
		karta.findViewById(R.id.pridobiPodatkeButton).performClick();
		// The download shows two new dialogs, the schema dialog and then the progress dialog, so
		// the wait counts two past the earlier total.
		Naprava.await(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void layersOfLayerConfReachTheMapAndLoadingEnds() throws Exception {
		KartaPridobivanjePodatkov karta = karta().get();
		// The sample configuration gives three layers, and a screen that finished loading stays
		// open.
		assertEquals(3, layers(karta));
		assertFalse(karta.isFinishing());
	}

	@Test
	public void withoutTheConfigFolderTheScreenOpensWithNoLayers() throws Exception {
		main = Naprava.main();
		// Naprava.main's onCreate makes the Config folder, so it is deleted afterwards; the
		// get-data screen then finds no configuration and shows no layers.
		naprava.file("Config").delete();
		assertEquals(0, layers(Naprava.karta(main.get()).get()));
	}

	@Test
	public void aLayerThatFailsShowsTheErrorWhoseButtonClosesTheScreen() throws Exception {
		// A single entry whose service does not answer; the alert names its address, and its
		// positive button closes the screen.
		naprava.write("Config/LayerConf.json", "[{\"ime\":\"Ni\",\"url\":\"" + naprava.url
				+ "/arcgis/rest/services/Ni/FeatureServer/0\",\"vrsta\":\"ArcGISFeatureLayer\",\"sinhronizacija\":\"1\"}]");
		main = Naprava.main();
		KartaPridobivanjePodatkov karta = Naprava.karta(main.get()).get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("Ni/FeatureServer"));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Naprava.idle();
		assertTrue(karta.isFinishing());
	}

	@Test
	public void configEntriesWithoutNameKindOrSynchronisationAreDropped() throws Exception {
		String url = naprava.url + "/arcgis/rest/services/Pobude/FeatureServer/0";
		// Only the first entry has ime, vrsta and sinhronizacija all set; the others lack ime,
		// have a null vrsta, a null sinhronizacija or no sinhronizacija, so one layer is left.
		naprava.write("Config/LayerConf.json", "[{\"ime\":\"Pobude\",\"url\":\"" + url
				+ "\",\"vrsta\":\"ArcGISFeatureLayer\",\"sinhronizacija\":\"1\"},"
				+ "{\"url\":\"" + url + "\",\"vrsta\":\"ArcGISFeatureLayer\",\"sinhronizacija\":\"1\"},"
				+ "{\"ime\":\"A\",\"url\":\"" + url + "\",\"vrsta\":null,\"sinhronizacija\":\"1\"},"
				+ "{\"ime\":\"B\",\"url\":\"" + url + "\",\"vrsta\":\"ArcGISFeatureLayer\",\"sinhronizacija\":null},"
				+ "{\"ime\":\"C\",\"url\":\"" + url + "\",\"vrsta\":\"ArcGISFeatureLayer\"}]");
		main = Naprava.main();
		assertEquals(1, layers(Naprava.karta(main.get()).get()));
	}

	@Test
	public void downloadSavesSchemaDataAndAttachmentsAndTheMainMapReloads() throws Exception {
		KartaPridobivanjePodatkov karta = karta().get();
		// a missing definitions folder is made again
		naprava.file("LayerDefinitions").delete();
		Naprava.download(karta);
		ObjectMapper json = new ObjectMapper();
		JsonNode pobude = json.readTree(naprava.file("OfflineData/Pobude.json"));
		// With maxRecordCount 5, five Pobude features and three Obmocja features are saved, and
		// the definition is also saved under LayerDefinitions.
		assertEquals(5, pobude.path("maxRecordCount").asInt());
		assertEquals(5, pobude.path("features").size());
		assertEquals(3, json.readTree(naprava.file("OfflineData/Obmocja.json")).path("features").size());
		assertEquals(5, json.readTree(naprava.file("LayerDefinitions/Pobude.json")).path("maxRecordCount").asInt());
		assertEquals("stand-in photo 1a\n", Naprava.read(naprava.file("Attachments/Pobude/1/1_foto1.jpg")));
		assertTrue(naprava.file("Attachments/Pobude/2/2_foto2.jpg").exists());
		// After the download, resuming the main map reloads it from the two saved files.
		main.pause().resume();
		assertEquals(2, PobudeActivity.lokalneDefinicije.size());
	}

	@Test
	public void aProtectedServiceIsRefusedWithoutAndDownloadedWithSavedCredentials() throws Exception {
		// This service asks for a user name and password, and its address replaces the rule's so
		// the next layerConf points at it.
		FeatureService zasciten = new FeatureService(Naprava.PODATKI, 0, "janez", "skrivno");
		naprava.url = zasciten.start();
		try {
			// the refused layer still ends the loading, and the screen stays
			assertFalse(karta("Pobude").get().isFinishing());
			// Saved under the keys that the main map's onResume reads, so the next karta call,
			// which starts a new main map, sends them.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("uporabniskoIme", "janez").putString("geslo", "skrivno").commit();
			Naprava.download(karta("Pobude").get());
			JsonNode pobude = new ObjectMapper().readTree(naprava.file("OfflineData/Pobude.json"));
			assertEquals(5, pobude.path("maxRecordCount").asInt());
			assertEquals(5, pobude.path("features").size());
		} finally {
			zasciten.stop();
		}
	}

	@Test
	public void lostConnectionWhileIdleGivesAToast() throws Exception {
		KartaPridobivanjePodatkov karta = karta().get();
		loseConnection(karta);
		assertEquals(karta.getString(R.string.GenericCheckConnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void excessWarningFollowsALayerThatReturnedItsMaxRecordCount() throws Exception {
		// A Pobude file with no features already exists before the download.
		naprava.offline("Pobude", "[]");
		String toast = Naprava.download(karta("Pobude").get());
		assertTrue(toast, toast.contains("Verjetno obstaja"));
	}

	@Test
	public void anExtentWithoutFeaturesEndsTheDownload() throws Exception {
		naprava.layerConf("Pobude");
		main = Naprava.main();
		// The main map shows 200 m around 0,0 and the get-data screen opens on that extent, where
		// the query finds no features, so the download ends with the end toast.
		Naprava.centerOn((MapView) main.get().findViewById(R.id.map), 0, 0);
		assertEquals("Prenos podatkov zaključen!", Naprava.download(Naprava.karta(main.get()).get()));
	}

	@Test
	public void redownloadRemovesOldServerAttachmentsAndKeepsLocalOnes() throws Exception {
		// An old server attachment folder (id 99) and a device-made one (id -1) exist before the
		// download.
		naprava.write("Attachments/Pobude/99/99_staro.txt", "staro");
		naprava.write("Attachments/Pobude/-1/-1_lokalno.txt", "lokalno");
		Naprava.download(karta("Pobude").get());
		assertFalse(naprava.file("Attachments/Pobude/99").exists());
		assertTrue(naprava.file("Attachments/Pobude/-1/-1_lokalno.txt").exists());
	}

	@Test
	public void aFailedAttachmentListOrFeatureQueryEndsTheDownload() throws Exception {
		KartaPridobivanjePodatkov karta = karta("Pobude").get();
		// The callback thread stays blocked until held is released, so the progress dialog is
		// still showing when it is captured.
		naprava.holdCallbacks();
		Dialog progress = startDownload(karta);
		// the service goes away after the feature query, so each attachment list fails
		naprava.onCallbackThread(naprava.service::stop);
		naprava.held.release();
		Naprava.await(() -> !progress.isShowing());
		// The service is still stopped, so the second download fails and ends as well.
		Dialog again = startDownload(karta);
		Naprava.await(() -> !again.isShowing());
	}

	@Test
	public void closingAfterAConnectionLostDuringADownloadDoesNotThrow() throws Exception {
		ActivityController<KartaPridobivanjePodatkov> karta = karta("Pobude");
		// With the service stopped and the callbacks held, the feature query waits, and the lost
		// connection arrives mid-download.
		naprava.service.stop();
		// the feature query waits, so the download is still going on
		naprava.holdCallbacks();
		startDownload(karta.get());
		loseConnection(karta.get());
		// The alert's positive button closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Naprava.idle();
		assertTrue(karta.get().isFinishing());
		// Taking the screen to destroy must not throw while the download is still in progress.
		karta.pause().stop().destroy();
	}
}
