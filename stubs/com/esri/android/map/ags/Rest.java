// Stand-in for the ArcGIS Runtime SDK for Android: only the members this app calls.
package com.esri.android.map.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/** HTTP and JSON helpers shared by the service layers. */
final class Rest {
	static final ObjectMapper MAPPER = new ObjectMapper();

	private Rest() {
	}

	/** GET (form null) or POST a form; 401/403 or an error response become EsriSecurityException / EsriServiceException. */
	static InputStream open(String url, String form, UserCredentials creds) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Credentials go out only as an HTTP Basic header on each request, unlike the ArcGIS
		// Runtime, which can also obtain and send a token for token-secured services.
		if (creds != null && creds.getUserName() != null) {
			String pair = creds.getUserName() + ":" + (creds.getPassword() == null ? "" : creds.getPassword());
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int code = con.getResponseCode();
		if (code == 401 || code == 403) {
			throw security(creds);
		}
		if (code >= 400) {
			InputStream err = con.getErrorStream();
			JsonNode node = null;
			try {
				node = err == null ? null : MAPPER.readTree(err);
			} catch (Exception e) {
				// not JSON
			}
			if (node != null) {
				check(node, creds);
			}
			throw new EsriServiceException(code, "HTTP " + code + " " + con.getResponseMessage() + ": " + url);
		}
		return con.getInputStream();
	}

	/** The JSON answer of a request, after checking it for {"error":{...}}. */
	static JsonNode json(String url, String form, UserCredentials creds) throws Exception {
		InputStream in = open(url, form, creds);
		try {
			return check(MAPPER.readTree(in), creds);
		} finally {
			in.close();
		}
	}

	private static JsonNode check(JsonNode node, UserCredentials creds) throws EsriServiceException {
		JsonNode error = node.path("error");
		if (!error.isObject()) {
			return node;
		}
		int code = error.path("code").asInt();
		if (code == 401 || code == 403 || code == 498 || code == 499) {
			throw security(creds);
		}
		throw new EsriServiceException(code, error.path("message").asText());
	}

	private static EsriSecurityException security(UserCredentials creds) {
		return creds == null ? new EsriSecurityException(-10001, "Unauthorized access: credentials are required")
				: new EsriSecurityException(-10002, "Unauthorized access: the credentials were refused");
	}

	/** An {xmin,ymin,xmax,ymax} node as an Envelope, or null. */
	static Envelope envelope(JsonNode n) {
		if (!n.path("xmin").isNumber()) {
			return null;
		}
		// The node's spatialReference is not read, so the envelope holds only the four numbers.
		return new Envelope(n.path("xmin").asDouble(), n.path("ymin").asDouble(), n.path("xmax").asDouble(), n.path("ymax").asDouble());
	}
}
