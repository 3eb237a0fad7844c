package gisdata.FieldMap;

import android.view.View;

import com.esri.core.map.Field;

/**
 * One row of the attribute form: the field, its current value and the view that shows it.
 */
public class AttributeItem {
	private Field field;
	private Object value;
	private View view;

	public Field getField() {
		return field;
	}

	public void setField(Field pField) {
		field = pField;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object pValue) {
		value = pValue;
	}

	public View getView() {
		return view;
	}

	public void setView(View pView) {
		view = pView;
	}
}
