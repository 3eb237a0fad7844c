package gisdata.FieldMap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the user name and password that the get-data screen sends to the services.
 */
public class NastavitveActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.PreferencesDialogTitle);
		addPreferencesFromResource(R.xml.preferences);
	}
}
