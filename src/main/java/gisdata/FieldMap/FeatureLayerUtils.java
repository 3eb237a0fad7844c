package gisdata.FieldMap;

import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers that turn a layer's fields and feature types into what AttributeListAdapter shows.
 */
public class FeatureLayerUtils {

	public enum FieldType {
		STRING, NUMBER, DECIMAL, DATE;

		/**
		 * Maps the service's field type to the form row that shows it; null for a type the form
		 * can't show (object id, global id, geometry, blob, ...).
		 */
		public static FieldType determineFieldType(Field field) {
			String type = field.getType();
			if ("esriFieldTypeString".equals(type)) {
				return STRING;
			} else if ("esriFieldTypeSmallInteger".equals(type) || "esriFieldTypeInteger".equals(type)) {
				return NUMBER;
			} else if ("esriFieldTypeSingle".equals(type) || "esriFieldTypeDouble".equals(type)) {
				return DECIMAL;
			} else if ("esriFieldTypeDate".equals(type)) {
				return DATE;
			}
			return null;
		}
	}

	/**
	 * Indexes of the editable fields whose type the form can show.
	 */
	public static int[] createArrayOfFieldIndexes(Field[] fields) {
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		for (int x = 0; x < fields.length; x++) {
			if (fields[x].isEditable() && FieldType.determineFieldType(fields[x]) != null) {
				indexes.add(x);
			}
		}
		int[] fieldIndexes = new int[indexes.size()];
		for (int x = 0; x < fieldIndexes.length; x++) {
			fieldIndexes[x] = indexes.get(x);
		}
		return fieldIndexes;
	}

	public static String[] createTypeNameArray(FeatureType[] types) {
		String[] typeNames = new String[types.length];
		for (int x = 0; x < types.length; x++) {
			typeNames[x] = types[x].getName();
		}
		return typeNames;
	}

	public static HashMap<String, FeatureType> createTypeMapByValue(FeatureType[] types) {
		HashMap<String, FeatureType> typeMap = new HashMap<String, FeatureType>();
		for (FeatureType type : types) {
			typeMap.put(type.getId(), type);
		}
		return typeMap;
	}
}
