/*
 * Robolectric tests of the main screen's start-up and its menus: loading the downloaded layer
 * files, taking credentials from settings, the layer manager, the legend, help and about. Each
 * test builds the activity through Naprava.main(). The results are read from static fields of
 * PobudeActivity (lokalneDefinicije, activeLayerName, checkPreferencesIme, checkPreferencesGeslo).
 */
package gisdata.FieldMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.EditTextPreference;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PobudeActivityTest {
	@Rule
	public Naprava naprava = new Naprava();

	@Test
	public void downloadedFilesBecomeLayersWithTheirLocalIds() throws Exception {
		// Turns feature 7 into local id -3, so one loaded graphic counts as local and sets the
		// layer's lowest local id.
		naprava.offline("Pobude", Naprava.features("Pobude").replace("\"OBJECTID\":7", "\"OBJECTID\":-3"));
		naprava.offline("Obmocja", Naprava.features("Obmocja"));
		// A file that is not valid JSON; with only two layers on the map afterwards, it must add
		// no layer.
		naprava.write("OfflineData/Pokvarjen.json", "{ni json");
		PobudeActivity main = Naprava.main().get();
		MapView map = (MapView) main.findViewById(R.id.map);
		assertTrue(naprava.file("LayerDefinitions").isDirectory() && naprava.file("Config").isDirectory());
		assertEquals(2, map.getLayers().length);
		// Obmocja, written second, is expected as the active layer, and Pobude sits at index 1 of
		// the definition list.
		assertEquals("Obmocja", PobudeActivity.activeLayerName);
		LokalnaDefinicijaSloja pobude = PobudeActivity.lokalneDefinicije.get(1);
		assertEquals(-3, pobude.getMinLocalObjId());
		assertEquals(1, pobude.graphicLocalArrayList.size());
	}

	private static Dialog menu(PobudeActivity main, int item) {
		shadowOf(main).clickMenuItem(item);
		// Idling runs the work the menu click posted, so the dialog it opens is the latest one.
		Naprava.idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void savedSettingsBecomeTheCredentials() {
		ActivityController<PobudeActivity> main = Naprava.main();
		shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
		// Robolectric does not start the settings screen by itself, so it is built from the intent
		// the main activity sent.
		NastavitveActivity nastavitve = Robolectric
				.buildActivity(NastavitveActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		((EditTextPreference) nastavitve.findPreference("uporabniskoIme")).setText("janez");
		((EditTextPreference) nastavitve.findPreference("geslo")).setText("skrivno");
		// Pausing and resuming makes the activity read the preferences again into its static
		// credential fields.
		main.pause().resume();
		assertEquals("janez", PobudeActivity.checkPreferencesIme);
		assertEquals("skrivno", PobudeActivity.checkPreferencesGeslo);
	}

	@Test
	public void layerManagerSetsTheOnlyActiveLayerVisibilityAndOpacity() throws Exception {
		naprava.offline("Obmocja", "[]");
		naprava.offline("Pobude", "[]");
		PobudeActivity main = Naprava.main().get();
		ListView list = (ListView) menu(main, R.id.vsiSloji).findViewById(R.id.list_view);
		assertFalse(((manageLayersAdapter) list.getAdapter()).isNoneSelected(list));
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		Naprava.idle();
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox1)).performClick();
		assertEquals("Pobude", PobudeActivity.activeLayerName);
		// Checking Pobude active unchecks row 0, so only one layer can be active at a time.
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkBox1)).isChecked());
		((CheckBox) list.getChildAt(1).findViewById(R.id.checkBox2)).performClick();
		((EditText) list.getChildAt(1).findViewById(R.id.editTextOpacity)).setText("40");
		LokalnaDefinicijaSloja pobude = PobudeActivity.lokalneDefinicije.get(1);
		assertFalse(pobude.featureLayer.isVisible());
		// The opacity is typed as a percentage: "40" becomes 0.4.
		assertEquals(0.4f, pobude.featureLayer.getOpacity(), 0.001);
	}

	@Test
	public void legendHasARowPerTemplateOfTheActiveLayer() throws Exception {
		naprava.offline("Pobude", "[]");
		PobudeActivity main = Naprava.main().get();
		ListView list = (ListView) menu(main, R.id.menu_legenda).findViewById(R.id.list_view);
		// Three rows, one for each template of the Pobude layer, which is the active layer.
		assertEquals(3, list.getAdapter().getCount());
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		Naprava.idle();
		assertEquals("Ambrozija", ((TextView) list.getChildAt(0).findViewById(R.id.field_alias_txt)).getText().toString());
	}

	@Test
	public void helpShowsTheHelpText() {
		Dialog help = menu(Naprava.main().get(), R.id.menu_help);
		assertTrue(help instanceof HelpDialog);
		assertTrue(((TextView) help.findViewById(R.id.helpTextView)).getText().toString().contains("Pridobi podatke"));
	}

	@Test
	public void aboutShowsTheOsmTextOnlyWithAnOsmLayer() throws Exception {
		naprava.layerConf("Pobude");
		PobudeActivity main = Naprava.main().get();
		Dialog about = menu(main, R.id.about);
		assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().toString().contains("1.0"));
		assertEquals("", ((TextView) about.findViewById(R.id.osm_text)).getText().toString());
		// The about dialog is opened again on the same activity, so it must read the layer
		// configuration each time it opens. With this configuration the OpenStreetMap notice
		// appears; with the Pobude one it stays empty.
		naprava.layerConf();
		about = menu(main, R.id.about);
		assertTrue(((TextView) about.findViewById(R.id.osm_text)).getText().toString().contains("OpenStreetMap"));
	}
}
