/*
 * Keeps a named domain as a map from code to value and offers lookups in both directions. getCodes
 * and getValues each build an array by walking the map's entries in its iteration order, and
 * getCodeByValue does a linear reverse search over the same entries.
 */
package gisdata.FieldMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Domena {
	private String domainName;
	private Map<String,String> codeValue = new HashMap<String,String>();
	
	public void setDomainName(String pDomainName){
		domainName= pDomainName;
	}
	
	public String getDomainName(){
		return domainName;
	}

	/**
	 * The given map is stored as it is, not copied, so later changes made by the caller show up in
	 * this domain.
	 */
	public void setCodedValues(Map<String, String> pCodedValues){
		codeValue=pCodedValues;
	}
	
	public Map<String, String> getCodedValues(){
		return codeValue;
	}
	
	/**
	 * Copies each key into a list and then into an exactly sized array; an empty map gives an
	 * empty array.
	 */
	public String[] getCodes() {
		Iterator<Map.Entry<String, String>> entries = codeValue.entrySet().iterator();
		ArrayList<String> codesList = new ArrayList<String>();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			codesList.add(entry.getKey());
		}
		String[] codesArray = new String[codesList.size()];
		return codesList.toArray(codesArray);
	}
	
	public String[] getValues() {
		Iterator<Map.Entry<String, String>> entries = codeValue.entrySet().iterator();
		ArrayList<String> valuesList = new ArrayList<String>();
		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			valuesList.add(entry.getValue());
		}
		String[] valuesArray = new String[valuesList.size()];
		return valuesList.toArray(valuesArray);
	}
	
	public String getCodeByValue(final String pValue){
		// The empty string doubles as the "not found" result and as the loop's keep-searching
		// flag.
		String key = "";
		Iterator<Map.Entry<String, String>> entries = codeValue.entrySet().iterator();
		// Stop at the first matching code or when all entries are checked.
		while (entries.hasNext() && key.equals("")) {
			Map.Entry<String, String> entry = entries.next();
			if (entry.getValue().equals(pValue)) {
				key = entry.getKey(); 
			}	
		}
		return key;
	}
}
