package gisdata.FieldMap;

import static org.junit.Assert.assertEquals;

import com.esri.android.map.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PobudeActivityTest {
	Naprava naprava;

	@Before
	public void setUp() throws Exception {
		naprava = new Naprava();
	}

	@After
	public void tearDown() {
		naprava.service.stop();
	}

	@Test
	public void downloadedFilesBecomeLayersWithTheirLocalIds() throws Exception {
		naprava.offline("Pobude", Naprava.features("Pobude").replace("\"OBJECTID\":7", "\"OBJECTID\":-3"));
		naprava.offline("Obmocja", Naprava.features("Obmocja"));
		naprava.write("OfflineData/Pokvarjen.json", "{ni json");
		PobudeActivity main = Naprava.main().get();
		MapView map = (MapView) main.findViewById(R.id.map);
		assertEquals(2, map.getLayers().length);
		assertEquals("Obmocja", PobudeActivity.activeLayerName);
		LokalnaDefinicijaSloja pobude = PobudeActivity.lokalneDefinicije.get(1);
		assertEquals(-3, pobude.getMinLocalObjId());
		assertEquals(1, pobude.graphicLocalArrayList.size());
	}
}
