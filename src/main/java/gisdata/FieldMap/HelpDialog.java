package gisdata.FieldMap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class HelpDialog extends Dialog {
	// Application's context, used to read raw resources.
	private static Context mContext = null;
	private int w=0;
	private int h=0;
	// Class constructor.
	// Inputs:
	// Context context - A reference to application's context.
	// int w, int h - The display width and height.
	public HelpDialog(Context context, int w, int h) {
		super(context);
		mContext = context;
		this.w=w;
		this.h=h;
	}

	// Basic Dialog class method.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.help_app);
		TextView tvHelp = findViewById(R.id.helpTextView);
		tvHelp.setText(Html.fromHtml(readRawTextFile(R.raw.help)));
		tvHelp.setLinkTextColor(Color.WHITE);
		// The dialog takes 6/7 of each display size, e.g. 700x1400 gives 600x1200.
		getWindow().setLayout(w*6/7, h*6/7);
	}

	/**
	 * Line breaks are dropped, so the HTML must not rely on them. Returns null on a read error.
	 */
	public static String readRawTextFile(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);
		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in);
		String line;
		StringBuilder text = new StringBuilder();
		// closing the reader closes the resource stream too
		try (buf) {
			while ((line = buf.readLine()) != null)
				text.append(line);
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}
}
