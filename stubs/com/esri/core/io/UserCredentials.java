// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.core.io;

public class UserCredentials {
	private String userName;
	private String password;

	public UserCredentials() {
	}

	public void setUserAccount(String user, String password) {
		this.userName = user;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
