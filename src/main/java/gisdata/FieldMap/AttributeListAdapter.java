/*
 * Builds one row view per editable field of the first graphic in a feature set: a spinner for a
 * coded-value domain, a date button for date fields, and a text box for string, number and decimal
 * fields. The items array caches one AttributeItem per row, filled lazily by getItem from the
 * feature set; text watchers, spinner listeners and date pickers write user changes back through
 * updateItem. The mode string, "Identify", "Edit" or "New", decides whether widgets are enabled
 * and listening. Callers must set the feature set and call notifyDataSetChanged before rows are
 * requested, since items is only allocated by the data set observer.
 */
package gisdata.FieldMap;

import android.app.DatePickerDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.RangeDomain;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * An adapter that represents the attributes and values for the identified
 * feature. Unlike the container of key/value pairs the attributes are stored in
 * an array which allows them to be modified vs. the originally retrieved
 * feature attributes object.
 */

public class AttributeListAdapter extends BaseAdapter {

	Field[] fields;
	AttributeItem[] items;
	LayoutInflater lInflator;
	String[] typeNames;
	/**
	 * Maps each adapter position to an index into fields, so position 0 may be any field.
	 */
	int[] editableFieldIndexes;
	FeatureType[] types;
	String typeIdFieldName;
	HashMap<String, FeatureType> typeMap;
	Context context;
	FeatureSet featureSet;
	/**
	 * Compared against the exact strings "Identify", "Edit" and "New".
	 */
	String editOrIdentifyOrNew;

	// some basic formatting for the date fields
	DateFormat formatter = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);

	public AttributeListAdapter(Context c, Field[] f, FeatureType[] t,
			String idField, String pEditOrIdentifyOrNew) {

		context = c;
		lInflator = LayoutInflater.from(context);
		fields = f;
		types = t;
		typeIdFieldName = idField;
		editOrIdentifyOrNew = pEditOrIdentifyOrNew;

		editableFieldIndexes = FeatureLayerUtils
				.createArrayOfFieldIndexes(fields);
		typeNames = FeatureLayerUtils.createTypeNameArray(types);
		typeMap = FeatureLayerUtils.createTypeMapByValue(types);

		// clear attribute items whenever the data set changes
		registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Dropping the cached items makes the next getItem re-read values from the current
				// feature set.
				items = new AttributeItem[editableFieldIndexes.length];
			}
		});
	}

	@Override
	public int getCount() {

		// the count of fields will always be the the size of the editable field
		// index array

		return editableFieldIndexes.length;
	}

	@Override
	public Object getItem(int position) {
		AttributeItem item;

		// Position is an adapter row; fieldIndex is where that row's field sits in fields.
		int fieldIndex = editableFieldIndexes[position];

		// populate the items array
		if (items[position] == null) {
			item = new AttributeItem();

			// set this as the field
			item.setField(fields[fieldIndex]);

			// set this as the value from the feature set
			Object value = featureSet.getGraphics()[0]
					.getAttributeValue(fields[fieldIndex].getName());
			item.setValue(value);

			items[position] = item;

		} else {
			// item was already viewable
			item = items[position];
		}

		return item;
	}

	public void updateItem(int position, Object newValue) {
		AttributeItem item;

		// Called by the row listeners; a row not yet cached is created without reading the feature
		// set, so the new value is its first value.
		int fieldIndex = editableFieldIndexes[position];

		// populate the items array
		if (items[position] == null) {
			item = new AttributeItem();

			// set this as the field
			item.setField(fields[fieldIndex]);
			// set the new value
			item.setValue(newValue);
			items[position] = item;

		} else {
			// item was already viewable
			items[position].setValue(newValue);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.d("FieldMap", "**********Get view being called*********");
		
		View inflatedView = null;

		// Builds a fresh view on every call and ignores convertView.
		AttributeItem item = (AttributeItem) getItem(position);

		String[] domainValues = null;

		if (item.getField().getDomain() != null) {
			Domain domain = item.getField().getDomain();

			if (domain instanceof CodedValueDomain) {
				CodedValueDomain cvd = (CodedValueDomain) domain;
				Map<String, String> values = cvd.getCodedValues();
				String value, key;
				inflatedView = lInflator.inflate(R.layout.item_spinner, null);
				Spinner view = null;

				if (editOrIdentifyOrNew.equals("Identify")) {
					// A null value is treated as an empty key that selects the first domain value.
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					// Turns the stored domain code into the display text; e.g. codes {"1": "Oak",
					// "2": "Pine"} and value 2 give key "2" and display "Pine", which the spinner
					// then preselects.
					value = getValueForKeyIndomain(values, key);

					domainValues = getDomainValues(values);
					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setEnabled(false);
					view.setClickable(true);
				} else if (editOrIdentifyOrNew.equals("Edit")) {
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					value = getValueForKeyIndomain(values, key);
					domainValues = getDomainValues(values);

					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setEnabled(true);
					view.setClickable(true);
					// In Edit mode the listener turns each pick back into its code, e.g. "Pine"
					// into "2", and stores it.
					view.setOnItemSelectedListener(new itemSelectedUpdateValue(
							position, values));
				} else if (editOrIdentifyOrNew.equals("New")) {
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					value = getValueForKeyIndomain(values, key);
					domainValues = getDomainValues(values);

					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setOnItemSelectedListener(new itemSelectedUpdateValue(
							position, values));
					if (value == null) {
						view.setSelection(0);
						value = (String) view.getSelectedItem();
					}
					// the item keeps the domain code, as the spinner's listener stores it
					item.setValue(getKeyForValueIndomain(values, value));
				}

				item.setView(view);
			}

			// These results are discarded, so a range domain leaves domainValues null and the row
			// falls through to the type-based widgets below.
			if (domain instanceof RangeDomain) {
				((RangeDomain) domain).getMinValue();
				((RangeDomain) domain).getMaxValue();
			}

		}
		// Reached when there is no domain, a non-coded domain, or a mode string outside the three
		// known ones.
		if (domainValues == null) {
			// create a text field for the string type if no domain exists
			if (FeatureLayerUtils.FieldType
					.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DATE) {
				inflatedView = lInflator.inflate(R.layout.item_date, null);

				long date = 0;

				// An empty or null date shows the current time; any other value must be a Long of
				// milliseconds, as ListOnDateSetListener stores, or the cast throws.
				if (item.getValue() == null || item.getValue().equals("")) {
					Calendar currentDate = Calendar.getInstance();
					date = currentDate.getTimeInMillis();
				} else {
					if (editOrIdentifyOrNew.equals("Identify")) {
						Long utcDate = (Long) item.getValue();
						date = utcDate;
					} else if (editOrIdentifyOrNew.equals("Edit")) {
						Long utcDate = (Long) item.getValue();
						date = utcDate;
					} else if (editOrIdentifyOrNew.equals("New")) {
						date = (Long) item.getValue();
					}
				}

				Button b = createDateButtonFromLongValue(position,
						inflatedView, item.getField(), date);
				item.setView(b);
				if (editOrIdentifyOrNew.equals("Identify")) {
					b.setClickable(false);
					b.setEnabled(false);
				}
			} else {

				View view = null;
				if ((FeatureLayerUtils.FieldType.determineFieldType(item
						.getField()) == FeatureLayerUtils.FieldType.STRING)) {
					inflatedView = lInflator.inflate(R.layout.item_text, null);

					view = createAttributeRow(inflatedView, position,
							item.getField(), item.getValue());
				} else if (FeatureLayerUtils.FieldType
						.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.NUMBER) {
					inflatedView = lInflator.inflate(R.layout.item_number, null);

					view = createAttributeRow(inflatedView, position,
							item.getField(), item.getValue());
				} else if (FeatureLayerUtils.FieldType
						.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DECIMAL) {
					inflatedView = lInflator.inflate(R.layout.item_decimal,
							null);

					Object decimalVal = item.getValue();
					// Only the shown value becomes 0.0; createAttributeRow's setText then fires
					// its watcher, which stores "0.0" as a String in the item.
					if ("".equals(decimalVal)) {
						decimalVal = 0.0;
					}

					view = createAttributeRow(inflatedView, position,
							item.getField(), decimalVal);
				}
				item.setView(view);
			}
		}

		// The inflated root is returned, while the item keeps the inner widget that holds the
		// value.
		return inflatedView;

	}

	public long dateWithTimeZoneOffset(long utcDate) {
		TimeZone tz = TimeZone.getDefault();
		// Only the raw offset is added, so daylight saving is not counted; e.g. a raw offset of
		// one hour adds 3600000 ms.
		long dateWithTZOffset = utcDate + tz.getRawOffset();
		return dateWithTZOffset;
	}

	public void setFeatureSet(FeatureSet fSet) {
		try {
			// Storing the set does not clear cached items; call notifyDataSetChanged afterwards so
			// getItem reads the new set.
			featureSet = fSet;
		} catch (Exception e) {

		}
	}

	Spinner createSpinnerViewFromArray(View inflatedView, Field field,
			String value, String[] values) {
		View view = inflatedView;

		TextView tvFieldAlias = view.findViewById(R.id.field_alias_txt);
		Spinner tvFieldValue = view.findViewById(R.id.field_value_spinner);

		tvFieldAlias.setText(field.getAlias());
		tvFieldValue.setPrompt(field.getAlias());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this.context, android.R.layout.simple_spinner_item, values);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tvFieldValue.setAdapter(spinnerArrayAdapter);
		if (value != null) {
			// getPosition matches on display text, so two domain entries sharing one text always
			// select the first.
			tvFieldValue.setSelection(spinnerArrayAdapter.getPosition(value
					.toString()));
		}
		return tvFieldValue;
	}

	Button createDateButtonFromLongValue(int pos, View view, Field field,
			long date) {
		TextView tvFieldAlias = view.findViewById(R.id.field_alias_txt);
		Button btnFieldValue = view.findViewById(R.id.field_date_btn);

		tvFieldAlias.setText(field.getAlias());

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		// The short date-time text written here is parsed back by the click listener, so both must
		// use this same formatter.
		btnFieldValue.setText(formatter.format(c.getTime()));
		addListenersToDatebutton(pos, btnFieldValue);
		return btnFieldValue;
	}

	View createAttributeRow(View view, int pos, Field field, Object value) {
		View inflatedView = view;

		TextView tvFieldAlias = ((TextView) inflatedView
				.findViewById(R.id.field_alias_txt));
		EditText tvFieldValue = ((EditText) inflatedView
				.findViewById(R.id.field_value_txt));

		tvFieldAlias.setText(field.getAlias());
		// Added before setText below, so filling the box also fires the watcher and stores the
		// shown text, as a String, into the item.
		tvFieldValue.addTextChangedListener(new MyTextWatcher(pos));

		if (!field.isNullable()) {

			// Non-nullable fields are marked with a trailing star and red text.
			tvFieldAlias.setText(field.getAlias() + " *");
			tvFieldAlias.setTextColor(Color.RED);
		}

		if (editOrIdentifyOrNew.equals("Identify") == false) {
			tvFieldValue.setHint(field.getAlias());
		}

		if (field.getLength() > 0) {
			InputFilter.LengthFilter filter = new InputFilter.LengthFilter(
					field.getLength());
			InputFilter[] filters = new InputFilter[1];
			filters[0] = filter;
			tvFieldValue.setFilters(filters);
		}

		Log.d("FieldMap", "value is null? =" + Boolean.toString(value == null));
		
		Log.d("FieldMap", "value="+value);
		
		if (value != null) {
			tvFieldValue.setText(value.toString(),
					TextView.BufferType.EDITABLE);
			if (editOrIdentifyOrNew.equals("Identify")) {
				tvFieldValue.setClickable(true);
				tvFieldValue.setEnabled(false);
				// Removing the key listener keeps the box read-only even if it gets focus.
				tvFieldValue.setKeyListener(null);
			}
		} else {
			tvFieldValue.setText("", TextView.BufferType.EDITABLE);
			if (editOrIdentifyOrNew.equals("Identify")) {
				tvFieldValue.setClickable(false);
				tvFieldValue.setEnabled(false);
				tvFieldValue.setKeyListener(null);
			}
		}

		return tvFieldValue;
	}

	void addListenersToDatebutton(int pos, Button butt) {

		// open a date picker preset to the button's date when clicked
		final Button button = butt;
		// One listener per button, so each picked date updates only this row.
		ListOnDateSetListener listener = new ListOnDateSetListener(pos, button);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				// The shared formatter is given the fresh calendar before parsing the button text.
				formatter.setCalendar(c);

				try {
					Button b = (Button) v;
					// On a parse failure the calendar stays at the current time, so the picker
					// opens on today.
					Date d = formatter.parse(b.getText().toString());
					c.setTime(d);
				} catch (ParseException e) {
				}

				int yy = c.get(Calendar.YEAR);
				// Calendar months run 0 to 11, the same range DatePickerDialog expects, so no
				// adjustment is needed.
				int mm = c.get(Calendar.MONTH);
				int dd = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpDialog = new DatePickerDialog(context,
						listener, yy, mm, dd);

				dpDialog.show();

			}
		});
	}

	class ListOnDateSetListener implements DatePickerDialog.OnDateSetListener {

		Button b;
		int position;

		public ListOnDateSetListener(int pos, Button button) {
			b = button;
			position = pos;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar c = Calendar.getInstance();
			// set keeps the current time of day from getInstance and changes only the date.
			c.set(year, monthOfYear, dayOfMonth);
			b.setText(formatter.format(c.getTime()));
			// Stored as a Long of milliseconds, matching what getView casts date values to.
			Long date = c.getTimeInMillis();
			updateItem(position, date);
		}
	}

	private class MyTextWatcher implements TextWatcher {
		private int mKey;

		public MyTextWatcher(int pos) {
			mKey = pos;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void afterTextChanged(Editable s) {
			// Stores text as a String for every row type, so number and decimal rows also end up
			// holding Strings.
			updateItem(mKey, s.toString());
		}
	};

	private class itemSelectedUpdateValue implements AdapterView.OnItemSelectedListener {
		private int mKey;
		private Map<String, String> domainValues;

		public itemSelectedUpdateValue(int pos, Map<String, String> domainVals) {
			mKey = pos;
			domainValues = domainVals;
		}

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The spinner shows display text; this turns it back into the domain code before
			// storing.
			String domainKey = getKeyForValueIndomain(domainValues, arg0
					.getItemAtPosition(arg2).toString());
			updateItem(mKey, domainKey);

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	private String[] getDomainValues(Map<String, String> valuesMap) {
		Iterator<Map.Entry<String, String>> entries = null;

		// An empty domain gives an empty array and so a spinner with no entries.
		String[] valuesArray = new String[valuesMap.size()];
		int index = 0;
		entries = valuesMap.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			valuesArray[index] = entry.getValue();
			index++;
		}
		return valuesArray;
	}

	private String getKeyForValueIndomain(Map<String, String> values,
			String lookupValue) {
		String key = "";
		Iterator<Map.Entry<String, String>> entries = values.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();

			// Returns the first match in iteration order, or "" when no entry has this value.
			if (entry.getValue().equals(lookupValue)) {
				key = entry.getKey();
				break;
			}
		}
		return key;
	}

	private String getValueForKeyIndomain(Map<String, String> values,
			String lookupKey) {
		String value = "";
		Iterator<Map.Entry<String, String>> entries = values.entrySet().iterator();

		// A key with no entry gives "", which matches no spinner position.
		if (lookupKey.length() != 0) {
			while (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				if (entry.getKey().equals(lookupKey) == true) {
					value = entry.getValue();
					break;
				}
			}
		} else {
			// an empty key selects the first domain value
			Map.Entry<String, String> entry = entries.next();
			// With an empty key the map must have at least one entry, or next throws
			// NoSuchElementException.
			value = entry.getValue();
		}

		return value;
	}

	/**
	 * Mirrors getView(int, View, ViewGroup) step by step, without a convertView or parent, so any
	 * change to one row rule needs the same change in both.
	 */
	public View getView(int position) {

		Log.d("FieldMap", "**********Empty get view being called*********");
		
		View inflatedView = null;

		AttributeItem item = (AttributeItem) getItem(position);

		String[] domainValues = null;

		if (item.getField().getDomain() != null) {
			Domain domain = item.getField().getDomain();

			if (domain instanceof CodedValueDomain) {
				CodedValueDomain cvd = (CodedValueDomain) domain;
				Map<String, String> values = cvd.getCodedValues();
				String value, key;
				inflatedView = lInflator.inflate(R.layout.item_spinner, null);
				Spinner view = null;

				if (editOrIdentifyOrNew.equals("Identify")) {
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					value = getValueForKeyIndomain(values, key);

					domainValues = getDomainValues(values);
					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setEnabled(false);
					view.setClickable(true);
				} else if (editOrIdentifyOrNew.equals("Edit")) {
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					value = getValueForKeyIndomain(values, key);
					domainValues = getDomainValues(values);

					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setEnabled(true);
					view.setClickable(true);
					view.setOnItemSelectedListener(new itemSelectedUpdateValue(
							position, values));
				} else if (editOrIdentifyOrNew.equals("New")) {
					key = (item.getValue() == null) ? "" : item.getValue()
							.toString();
					value = getValueForKeyIndomain(values, key);
					domainValues = getDomainValues(values);

					view = createSpinnerViewFromArray(inflatedView,
							item.getField(), value, domainValues);
					view.setOnItemSelectedListener(new itemSelectedUpdateValue(
							position, values));
					if (value == null) {
						view.setSelection(0);
						value = (String) view.getSelectedItem();
					}
					// the item keeps the domain code, as the spinner's listener stores it
					item.setValue(getKeyForValueIndomain(values, value));
				}

				item.setView(view);
			}

			if (domain instanceof RangeDomain) {
				((RangeDomain) domain).getMinValue();
				((RangeDomain) domain).getMaxValue();
			}

		}
		if (domainValues == null) {
			// create a text field for the string type if no domain exists
			if (FeatureLayerUtils.FieldType
					.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DATE) {
				inflatedView = lInflator.inflate(R.layout.item_date, null);

				long date = 0;

				if (item.getValue() == null || item.getValue().equals("")) {
					Calendar currentDate = Calendar.getInstance();
					date = currentDate.getTimeInMillis();
				} else {
					if (editOrIdentifyOrNew.equals("Identify")) {
						Long utcDate = (Long) item.getValue();
						date = utcDate;
					} else if (editOrIdentifyOrNew.equals("Edit")) {
						Long utcDate = (Long) item.getValue();
						date = utcDate;
					} else if (editOrIdentifyOrNew.equals("New")) {
						// As above, a non-empty date value must be a Long of milliseconds.
						date = (Long) item.getValue();
					}
				}

				Button b = createDateButtonFromLongValue(position,
						inflatedView, item.getField(), date);
				item.setView(b);
				if (editOrIdentifyOrNew.equals("Identify")) {
					b.setClickable(false);
					b.setEnabled(false);
				}
			} else {

				View view = null;
				if ((FeatureLayerUtils.FieldType.determineFieldType(item
						.getField()) == FeatureLayerUtils.FieldType.STRING)) {
					inflatedView = lInflator.inflate(R.layout.item_text, null);

					view = createAttributeRow(inflatedView, position,
							item.getField(), item.getValue());
				} else if (FeatureLayerUtils.FieldType
						.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.NUMBER) {
					inflatedView = lInflator.inflate(R.layout.item_number, null);

					view = createAttributeRow(inflatedView, position,
							item.getField(), item.getValue());
				} else if (FeatureLayerUtils.FieldType
						.determineFieldType(item.getField()) == FeatureLayerUtils.FieldType.DECIMAL) {
					inflatedView = lInflator.inflate(R.layout.item_decimal,
							null);

					Object decimalVal = item.getValue();
					// As above, an empty decimal shows as 0.0, and the watcher then stores "0.0".
					if ("".equals(decimalVal)) {
						decimalVal = 0.0;
					}

					view = createAttributeRow(inflatedView, position,
							item.getField(), decimalVal);
				}
				item.setView(view);
			}
		}

		// The inflated root is returned, while the item keeps the inner widget.
		return inflatedView;

	}

}
