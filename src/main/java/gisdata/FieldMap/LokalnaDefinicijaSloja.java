/*
 * Holds one layer's local definition: its name, JSON text, geometry type, field list, attribute
 * names and aliases, domains, symbol and renderer. It also exposes public graphic arrays and
 * lists, grouped as server, local, edited, deleted and full sets, which other code reads and fills
 * directly. Local object ids come from a counter that only moves downward from zero, so they stay
 * negative.
 */
package gisdata.FieldMap;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class LokalnaDefinicijaSloja {
	private String ime;
	private String jsonText;
	private String tipGeometrije;
	private List<Field> vsiAtributi;
	private ArrayList<String> atributi = new ArrayList<String>();
	private ArrayList<String> aliasi = new ArrayList<String>();
	private ArrayList<Domena> domene  = new ArrayList<Domena>();
	private Symbol singleSymbol;
	public JsonNode layerRenderer;
	public ArcGISFeatureLayer featureLayer;
	public Graphic[] graphicServer;
	public Graphic[] graphicServerEdited;
	public Graphic[] graphicServerDeleted;
	public Graphic[] graphicLocal;
	public FeatureSet featureSetVsi;
	public Graphic[] graphicVsi;
	public ArrayList<Graphic> graphicServerArrayList = new ArrayList<Graphic>();
	public ArrayList<Graphic> graphicLocalArrayList = new ArrayList<Graphic>();
	public ArrayList<Graphic> graphicVsiArrayList = new ArrayList<Graphic>();		
	public ArrayList<Graphic> graphicServerEditedArrayList = new ArrayList<Graphic>();	
	public ArrayList<Graphic> graphicServerDeletedArrayList = new ArrayList<Graphic>();	
	/**
	 * Lowest local object id handed out or seen so far; it starts at 0, and only
	 * getNewMinLocalObjId and setMinLocalObjId change it, always downward.
	 */
	public int minLocalObjId=0;
	public ArrayList<Symbol> layerSymbols = new ArrayList<Symbol>();
	
	public void setLayerRenderer(JsonNode renderer){
		this.layerRenderer = renderer;
	}
	
	public JsonNode getLayerRenderer(){
		return this.layerRenderer;
	}
	/**
	 * Decrements before returning, so starting from 0 the calls yield -1, then -2, then -3, and no
	 * id is handed out twice.
	 */
	public int getNewMinLocalObjId(){
		this.minLocalObjId--;
		return minLocalObjId;
	}
	public int getMinLocalObjId(){
		return this.minLocalObjId;
	}	
	
	/**
	 * Only lowers the counter: with the counter at -3, passing -5 sets it to -5, but passing -1 or
	 * any positive id leaves it at -3, so later new ids stay below every id already seen.
	 */
	public void setMinLocalObjId(int objid){
		if (this.minLocalObjId>objid){
			this.minLocalObjId=objid;
		}
	}
	
	public void addDomain(Domena pDomena){
		domene.add(pDomena);
	}
	
	public void setSingleSymbol(Symbol pSymbol){
		this.singleSymbol = pSymbol;
	}
	
	public Symbol getSingleSymbol(){
		return singleSymbol ;
	}
	
	public void setJsonText(final String pJsonText){
		this.jsonText = pJsonText;
	}
	
	public String getJsonText(){
		return jsonText;
	}
	
	public ArcGISFeatureLayer getLocalFeatureLayer(){
		return this.featureLayer;
	}
	
	public void setVsiAtributi(List<Field> pAtributi){
		this.vsiAtributi = pAtributi;
	}
	
	public List<Field> getVsiAtributi(){
		return vsiAtributi;
	}
	public void setIme(String pIme){
		this.ime=pIme;
	}
	
	public String getIme(){
		return this.ime;
	}
	
	public void setTipGeometrije(String pTipGeometrije){
		this.tipGeometrije = pTipGeometrije;
	}
	
	public String getTipGeometrije(){
		return this.tipGeometrije;
	}
	
	/**
	 * Appends to the names already held rather than replacing them, so calling it twice keeps both
	 * sets, duplicates included.
	 */
	public void setAtributi(String[] pAtributi){
		for (int x=0;x<pAtributi.length;x++){
			atributi.add(pAtributi[x]);
		}
	}
	
	/**
	 * Returns a new array filled from the list in insertion order; it is empty when no names were
	 * added.
	 */
	public String[] getAtributiAsArray(){
		String[] naborAtributov = new String[atributi.size()];
		naborAtributov = atributi.toArray(naborAtributov);
		return naborAtributov;
	}
	
	public void setAliasi(String[] pAliasi){
		for (int x=0;x<pAliasi.length;x++){
			aliasi.add(pAliasi[x]);
		}
	}
	
	public String[] getAliasi(){
		String[] naborAliasov = new String[aliasi.size()];
		naborAliasov = aliasi.toArray(naborAliasov);
		return naborAliasov;
	}	
}
