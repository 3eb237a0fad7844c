package gisdata.FieldMap;

import android.graphics.Bitmap;

import com.esri.core.symbol.Symbol;

/**
 * One legend row: the symbol's picture, the template name and the symbol itself.
 */
public class Legend {
	private Bitmap bitmap;
	private String name;
	private Symbol symbol;

	public Legend(Bitmap pBitmap, String pName, Symbol pSymbol) {
		bitmap = pBitmap;
		name = pName;
		symbol = pSymbol;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getName() {
		return name;
	}
}
