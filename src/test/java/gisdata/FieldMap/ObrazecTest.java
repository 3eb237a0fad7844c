/*
 * Robolectric tests that drive PobudeActivity the way a user would: they centre the map on map
 * coordinates, tap or long-press, press dialog buttons, and then check the dialog views, toasts
 * and the lists of the loaded LokalnaDefinicijaSloja. Every test calls start first, because start
 * fills the main and map fields that the other helpers use. The point 451000,96000 hits no sample
 * feature, so a long press there adds a new point. The points 452500,97800 and 455300,101200 each
 * land on a downloaded sample feature.
 */
package gisdata.FieldMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Identify, edit, delete and add features on the main map through the attribute form.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrazecTest {
	/**
	 * A JUnit rule, so a fresh instance wraps each test; the tests write, read and download files
	 * through it.
	 */
	@Rule
	public Naprava naprava = new Naprava();
	/**
	 * This field and map stay null until start runs, so edit and newPoint must only be called
	 * after start.
	 */
	PobudeActivity main;
	MapView map;

	/** Opens the main map on a downloaded layer file of these features; with null, on the file already written. */
	private LokalnaDefinicijaSloja start(String ime, String features) throws Exception {
		// With null the layer file is not written again, so a file a test has already prepared and
		// edited is kept as it is.
		if (features != null) {
			naprava.offline(ime, features);
		}
		main = Naprava.main().get();
		map = (MapView) main.findViewById(R.id.map);
		// Returns element 0 of the static definition list, which these tests treat as the only
		// layer they loaded.
		return PobudeActivity.lokalneDefinicije.get(0);
	}

	/** Taps the feature at the given place and opens it in the edit form. */
	private Dialog edit(double x, double y) {
		Naprava.centerOn(map, x, y);
		Naprava.tap(map);
		// The tap opens the read-only dialog; its apply button switches to editing, and the form
		// that results is returned as the latest dialog.
		return click(ShadowDialog.getLatestDialog(), R.id.btn_edit_apply);
	}

	private static Dialog click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		// Idling runs the work the click posted, so any dialog it opens exists before the latest
		// one is read; if no new dialog opens, the same dialog comes back.
		Naprava.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static EditText text(Dialog form, int row) {
		// getChildAt only returns rows the ListView has laid out, so row must be one already on
		// screen.
		return (EditText) ((ListView) form.findViewById(R.id.list_view)).getChildAt(row).findViewById(R.id.field_value_txt);
	}

	private Dialog newPoint(String opis) {
		Naprava.centerOn(map, 451000, 96000);
		Naprava.longPress(map);
		Dialog form = ShadowDialog.getLatestDialog();
		// Row 0 is the OPIS text field, as the later asserts on OPIS show.
		text(form, 0).setText(opis);
		click(form, R.id.btn_edit_apply);
		return form;
	}

	@Test
	public void tapShowsTheFeatureReadOnlyWithTheCodedValuesName() throws Exception {
		start("Pobude", Naprava.features("Pobude"));
		Naprava.centerOn(map, 451000, 96000);
		Naprava.tap(map);
		// Nothing lies at the first point, so the tap must open no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		Naprava.centerOn(map, 452500, 97800);
		Naprava.tap(map);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
		EditText opis = (EditText) list.getChildAt(0).findViewById(R.id.field_value_txt);
		assertEquals("Ambrozija ob kolesarski poti", opis.getText().toString());
		// Read-only is checked through disabled widgets: both the text field and the spinner must
		// be disabled.
		assertFalse(opis.isEnabled());
		Spinner vrsta = (Spinner) list.getChildAt(1).findViewById(R.id.field_value_spinner);
		assertEquals("Ambrozija", vrsta.getSelectedItem());
		assertFalse(vrsta.isEnabled());
	}

	@Test
	public void editWritesTextAndChosenCodeIntoTheFeatureAndTheEditedList() throws Exception {
		LokalnaDefinicijaSloja pobude = start("Pobude", Naprava.features("Pobude"));
		Dialog form = edit(452500, 97800);
		text(form, 0).setText("Pregledano");
		Spinner vrsta = (Spinner) ((ListView) form.findViewById(R.id.list_view)).getChildAt(1)
				.findViewById(R.id.field_value_spinner);
		// Spinner position 2 is stored as code 3 (asserted below), so the form writes the coded
		// value, not the position.
		vrsta.setSelection(2);
		Naprava.idle();
		click(form, R.id.btn_edit_apply);
		assertFalse(form.isShowing());
		Graphic edited = pobude.graphicServerEditedArrayList.get(0);
		assertEquals("Pregledano", edited.getAttributeValue("OPIS"));
		assertEquals(3, edited.getAttributeValue("VRSTA"));
		// STEVILO was not touched, so it must keep its downloaded value of 12.
		assertEquals(12, edited.getAttributeValue("STEVILO"));
		// edit centred the map on the feature, so the graphic found at the view centre is the
		// edited one, and the layer itself must also show the new text.
		int[] ids = pobude.featureLayer.getGraphicIDs(map.getWidth() / 2f, map.getHeight() / 2f, 10);
		assertEquals("Pregledano", pobude.featureLayer.getGraphic(ids[0]).getAttributeValue("OPIS"));
	}

	@Test
	public void anEmptyRequiredFieldIsRefused() throws Exception {
		LokalnaDefinicijaSloja pobude = start("Pobude", Naprava.features("Pobude"));
		Dialog form = edit(452500, 97800);
		text(form, 0).setText("");
		click(form, R.id.btn_edit_apply);
		// A refused apply leaves the form open, shows the required-fields toast and records
		// nothing.
		assertTrue(form.isShowing());
		assertEquals(main.getString(R.string.PobudeActivityObveznaPolja), ShadowToast.getTextOfLatestToast());
		assertTrue(pobude.graphicServerEditedArrayList.isEmpty());
	}

	@Test
	public void newPointsGetDescendingLocalIds() throws Exception {
		// With "[]" the layer starts with no features, so the first two new points get ids -1 and
		// then -2, in the order they were made.
		LokalnaDefinicijaSloja pobude = start("Pobude", "[]");
		newPoint("Prva");
		newPoint("Druga");
		assertEquals(-1, pobude.graphicLocalArrayList.get(0).getAttributeValue("OBJECTID"));
		assertEquals(-2, pobude.graphicLocalArrayList.get(1).getAttributeValue("OBJECTID"));
		assertEquals("Druga", pobude.graphicLocalArrayList.get(1).getAttributeValue("OPIS"));
	}

	@Test
	public void aNewFeatureWithoutACodeGetsTheFirstCodeNotItsName() throws Exception {
		naprava.offline("Pobude", "[]");
		String definition = Naprava.read(naprava.file("OfflineData/Pobude.json"));
		// Sets VRSTA to null in the written definition, so the new feature has no code to start
		// from; start(null) then reuses this file.
		naprava.write("OfflineData/Pobude.json", definition.replace("\"VRSTA\":1,", "\"VRSTA\":null,"));
		LokalnaDefinicijaSloja pobude = start("Pobude", null);
		Naprava.centerOn(map, 451000, 96000);
		Naprava.longPress(map);
		Dialog form = ShadowDialog.getLatestDialog();
		ListView list = (ListView) form.findViewById(R.id.list_view);
		AttributeListAdapter adapter = (AttributeListAdapter) list.getAdapter();
		adapter.getView(1, null, list);
		// Both getView overloads must leave the item value as the first code "1", not a display
		// name such as "Ambrozija".
		assertEquals("1", ((AttributeItem) adapter.getItem(1)).getValue());
		adapter.getView(1);
		assertEquals("1", ((AttributeItem) adapter.getItem(1)).getValue());
		text(form, 0).setText("Nova");
		click(form, R.id.btn_edit_apply);
		assertEquals(1, pobude.graphicLocalArrayList.get(0).getAttributeValue("VRSTA"));
	}

	@Test
	public void deletingRecordsAServerFeatureAndDropsALocalOne() throws Exception {
		LokalnaDefinicijaSloja pobude = start("Pobude",
				Naprava.features("Pobude").replace("\"OBJECTID\":2,", "\"OBJECTID\":-1,"));
		assertEquals(1, pobude.graphicLocalArrayList.size());
		for (double[] place : new double[][] { { 452500, 97800 }, { 455300, 101200 } }) {
			// The first place holds server feature 1 and the second holds the local one:
			// afterwards only id 1 is in the deleted list and the local list is empty.
			click(edit(place[0], place[1]), R.id.btn_del_feat);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Naprava.idle();
		}
		assertEquals(1, pobude.graphicServerDeletedArrayList.size());
		assertEquals(1, pobude.graphicServerDeletedArrayList.get(0).getAttributeValue("OBJECTID"));
		assertTrue(pobude.graphicLocalArrayList.isEmpty());
		// The map is still centred on the last deleted place, so the layer must have no graphic
		// left there.
		assertEquals(0, pobude.featureLayer.getGraphicIDs(map.getWidth() / 2f, map.getHeight() / 2f, 10).length);
	}

	@Test
	public void aPolygonNeedsThreeVertices() throws Exception {
		start("Obmocja", "[]");
		Naprava.longPress(map);
		// The first long press on a polygon layer starts a polygon. Two taps add two vertices, a
		// long press then gives the not-closed toast, and after a third vertex the long press
		// finishes the shape and opens the form.
		assertEquals(main.getString(R.string.PobudeActivityStartPoly), ShadowToast.getTextOfLatestToast());
		Naprava.tap(map);
		Naprava.tap(map);
		Naprava.longPress(map);
		assertEquals(main.getString(R.string.PobudeActivityPoligonNiZakljucen), ShadowToast.getTextOfLatestToast());
		Naprava.tap(map);
		Naprava.longPress(map);
		assertEquals(main.getString(R.string.PobudeActivityStopPoly), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit_apply) != null);
	}

	@Test
	public void redownloadKeepsNewAndEditedFeaturesAndLeavesOutDeletedOnes() throws Exception {
		start("Pobude", Naprava.features("Pobude"));
		newPoint("Nova");
		Dialog form = edit(452500, 97800);
		text(form, 0).setText("Urejeno");
		click(form, R.id.btn_edit_apply);
		click(edit(455300, 101200), R.id.btn_del_feat);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Naprava.idle();
		// Sets up the layer configuration that the download step reads, with the extent below
		// covering the sample features.
		naprava.layerConf("Pobude");
		map.setExtent(new Envelope(450000, 95000, 470000, 110000));
		Naprava.download(Naprava.karta(main).get());
		StringBuilder ids = new StringBuilder();
		for (JsonNode feature : new ObjectMapper().readTree(naprava.file("OfflineData/Pobude.json")).path("features")) {
			// Each feature adds its OBJECTID and its OPIS as JSON text (the string keeps its
			// quotes), followed by a space.
			ids.append(feature.path("attributes").path("OBJECTID")).append(feature.path("attributes").path("OPIS")).append(' ');
		}
		// The new point -1 comes first, then edited feature 1 and server features 3 to 5. Feature
		// 2, deleted at the second place, is left out.
		assertEquals("-1\"Nova\" 1\"Urejeno\" 3\"Ambrozija na travniku\" 4\"Kosovni odpadki v gozdu\" 5\"Poškodovana klop\" ",
				ids.toString());
	}
}
