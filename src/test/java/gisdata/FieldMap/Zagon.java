package gisdata.FieldMap;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The app's start (README): Robolectric is the host. The stand-in service serves the sample data on
 * a free loopback port, the device's storage is mounted with LayerConf.json, PobudeActivity starts
 * and what its screen shows is printed. Run with: mvn -q test -Dtest=Zagon
 */
@RunWith(RobolectricTestRunner.class)
public class Zagon {
	@Rule
	public Naprava naprava = new Naprava();

	@Test
	public void zagon() throws Exception {
		naprava.layerConf();
		System.out.println("Storitev: " + naprava.url);
		PobudeActivity main = Naprava.main().get();
		System.out.println("Zaslon " + main.getTitle() + ":");
		izpisi(main.findViewById(android.R.id.content), "  ");
		System.out.println("Meni:");
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("  " + menu.getItem(i).getTitle());
		}
		System.out.println("Sloji na karti:");
		for (Layer layer : ((MapView) main.findViewById(R.id.map)).getLayers()) {
			System.out.println("  " + layer.getName());
		}
	}

	private static void izpisi(View view, String zamik) {
		String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(zamik + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				izpisi(((ViewGroup) view).getChildAt(i), zamik + "  ");
			}
		}
	}
}
