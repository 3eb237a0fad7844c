/*
 * Holds five string properties, each written and read as is through a getter and setter pair with
 * no checks or conversion; every property stays null until its setter is called.
 */
package gisdata.FieldMap;

public class MapLayers {
	private String ime;
	private String url;
	private String vrsta;
	private String sinhronizacija;
	private String brisanje;
	
	public String getIme() {
		return ime;
	}
	
	public void setIme(String ime) {
		this.ime = ime;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getVrsta() {
		return vrsta;
	}
	
	public void setVrsta(String vrsta) {
		this.vrsta = vrsta;
	}
	
	public String getSinhronizacija() {
		return sinhronizacija;
	}
	
	public void setSinhronizacija(String sinhronizacija) {
		this.sinhronizacija = sinhronizacija;
	}
	
	public String getBrisanje() {
		return brisanje;
	}
	
	public void setBrisanje(String brisanje) {
		this.brisanje = brisanje;
	}
}
