/*
 * Unit checks, run under Robolectric, of the model classes and of the form's field choice. Each
 * test builds a Domena, a LokalnaDefinicijaSloja, an Area or the sample Pobude layer's fields
 * directly and checks one rule on it.
 */
package gisdata.FieldMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the model classes and of the form's field choice.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void domainFindsTheCodeOfAValueOrNothing() {
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("1", "Ambrozija");
		values.put("2", "Drugo");
		Domena domena = new Domena();
		domena.setCodedValues(values);
		assertEquals("2", domena.getCodeByValue("Drugo"));
		// A value with no match gives no code.
		assertEquals("", domena.getCodeByValue("Ni"));
	}

	@Test
	public void localIdsOnlyGoDownAndNamesAreAppended() {
		LokalnaDefinicijaSloja lokDef = new LokalnaDefinicijaSloja();
		// The lowest id is kept, so -2 after -5 changes nothing, and a new id is one below it,
		// which is -6.
		lokDef.setMinLocalObjId(-5);
		lokDef.setMinLocalObjId(-2);
		assertEquals(-6, lokDef.getNewMinLocalObjId());
		// setAtributi appends to the names already set instead of replacing them.
		lokDef.setAtributi(new String[] { "OPIS" });
		lokDef.setAtributi(new String[] { "VRSTA" });
		assertArrayEquals(new String[] { "OPIS", "VRSTA" }, lokDef.getAtributiAsArray());
	}

	@Test
	public void theFormShowsEditableFieldsOfKnownTypesOnly() throws Exception {
		String definition = Naprava.read(new File(Naprava.PODATKI, Naprava.SLOJI + "Pobude/FeatureServer/0/layer.json"));
		Field[] fields = new ArcGISFeatureLayer(definition, new FeatureSet()).getFields();
		// OBJECTID is neither editable nor of a type the form shows
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, FeatureLayerUtils.createArrayOfFieldIndexes(fields));
		assertNull(FeatureLayerUtils.FieldType.determineFieldType(fields[0]));
		assertEquals(FeatureLayerUtils.FieldType.NUMBER, FeatureLayerUtils.FieldType.determineFieldType(fields[2]));
		assertEquals(FeatureLayerUtils.FieldType.DECIMAL, FeatureLayerUtils.FieldType.determineFieldType(fields[4]));
		assertEquals(FeatureLayerUtils.FieldType.DATE, FeatureLayerUtils.FieldType.determineFieldType(fields[5]));
	}

	@Test
	public void areaLabelIsTeamLineBreakAndIndex() {
		Area area = new Area(3);
		// Without a team the label is null; with team "A" it is "A", the line separator, then the
		// index 3.
		assertNull(area.getLabel());
		area.setTeam("A");
		assertEquals("A" + PobudeActivity.LINE_SEPARATOR + "3", area.getLabel());
	}
}
