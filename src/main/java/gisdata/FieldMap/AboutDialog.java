/*
 * Shows an about dialog whose text views are filled from raw HTML resources, with the osm section
 * filled only when the osm flag is set, and sizes its window from the width and height passed in.
 * The context and flag are static fields, so readRawTextFile works only after a dialog has been
 * constructed, and it reads through the newest dialog's context. A display wider than 800 and
 * taller than 600 gets half its width, e.g. 1280 gives 640; otherwise six sevenths, e.g. 720 gives
 * 4320 / 7 = 617, multiplying first so integer division loses less.
 */
package gisdata.FieldMap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog {

	private static Context mContext = null;
	private static boolean mOsm = false;
	private int w = 0, h = 0;

	public AboutDialog(Context context, boolean osm, int width, int height) {
		super(context);
		mContext = context;
		mOsm = osm;
		w = width;
		h = height;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before the findViewById calls, or they find nothing.
		setContentView(R.layout.about_app2);

		TextView tvInfo = findViewById(R.id.info_text);
		tvInfo.setText(Html.fromHtml(readRawTextFile(R.raw.info)));
		tvInfo.setLinkTextColor(Color.WHITE);
		// fromHtml styles the resource's markup, then Linkify also makes plain web addresses,
		// emails and phone numbers in the text clickable.
		Linkify.addLinks(tvInfo, Linkify.ALL);
		
		if (mOsm) {
			TextView tvOsm = findViewById(R.id.osm_text);
			tvOsm.setText(Html.fromHtml(readRawTextFile(R.raw.osm)));
			tvOsm.setLinkTextColor(Color.WHITE);
			Linkify.addLinks(tvOsm, Linkify.ALL);
		}

		TextView tvLegal = findViewById(R.id.legal_text);
		tvLegal.setText(R.string.aboutDialogLegalText);
		// LinkMovementMethod is what makes taps on links in the legal string act.
		tvLegal.setMovementMethod(LinkMovementMethod.getInstance());

		// resize the dialog according to the display size
		if (w > 800 && h > 600) {
			// tablet
			getWindow().setLayout(w / 2, LayoutParams.WRAP_CONTENT);
		} else {
			// phone
			getWindow().setLayout(w * 6 / 7, LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Read the given raw text resource and return its lines joined into one
	 * string, or null if reading fails.
	 */
	public static String readRawTextFile(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		// closing the reader closes the resource stream too
		try (buf) {
			// readLine drops line ends and no separator is added, so the last word of one line
			// runs straight into the first word of the next.
			while ((line = buf.readLine()) != null)
				text.append(line);
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
}
