// Stand-in for an ArcGIS REST feature/map service (the real server can't be had here): serves a data folder on 127.0.0.1.
package featureservice;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.OperatorContains;
import com.esri.core.geometry.OperatorIntersects;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Data layout: the URL path under dataDir, e.g. arcgis/rest/services/Pobude/FeatureServer/0/ holds layer.json
 * (the description), features.json ({"features":[...]}) and attachments/<oid>/<files>; a MapServer folder holds
 * only layer.json. Attachment ids are 1 + the index in the folder's sorted file list.
 */
public class FeatureService {
	private static final Pattern ATTACHMENTS = Pattern.compile("(.+)/(\\d+)/attachments(?:/(\\d+))?");

	private final File dataDir;
	private final int port;
	private final String authorization;
	private final ObjectMapper mapper = new ObjectMapper();
	private HttpServer server;

	public FeatureService(File dataDir, int port, String user, String password) {
		this.dataDir = dataDir;
		this.port = port;
		this.authorization = user == null || password == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
			// Only one fixed Basic header is accepted and no token parameter is read, unlike
			// ArcGIS Server, which secures services with tokens.
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"FeatureService\"");
				sendJson(ex, 401, error(401, "Unauthorized access"), false);
				return;
			}
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			File dir = new File(dataDir, path);
			Matcher m = ATTACHMENTS.matcher(path);
			if (path.contains("..")) {
				sendJson(ex, 200, notFound(path), false);
			} else if (new File(dir, "layer.json").isFile()) {
				sendJson(ex, 200, mapper.readTree(new File(dir, "layer.json")), "pjson".equals(params.get("f")));
			} else if (path.endsWith("/query") && new File(dir.getParentFile(), "features.json").isFile()) {
				sendJson(ex, 200, query(dir.getParentFile(), params), "pjson".equals(params.get("f")));
			} else if (m.matches() && new File(dataDir, m.group(1) + "/layer.json").isFile()) {
				attachments(ex, new File(dataDir, m.group(1) + "/attachments/" + m.group(2)), m.group(3));
			} else {
				sendJson(ex, 200, notFound(path), false);
			}
		} catch (Exception e) {
			sendJson(ex, 200, error(400, "Unable to complete operation: " + e), false);
		} finally {
			ex.close();
		}
	}

	/**
	 * Only geometry, spatialRel and the layer's maxRecordCount shape the answer: where, outFields,
	 * returnGeometry and outSR are ignored, so every feature comes back whole with its stored
	 * geometry, unlike ArcGIS Server, which applies them.
	 */
	private JsonNode query(File layerDir, Map<String, String> params) throws IOException {
		JsonNode layer = mapper.readTree(new File(layerDir, "layer.json"));
		JsonNode features = mapper.readTree(new File(layerDir, "features.json")).path("features");
		String geometryText = params.get("geometry");
		Geometry area = geometryText == null || geometryText.isEmpty() ? null
				: GeometryEngine.jsonToGeometry(geometryText).getGeometry();
		// Any other spatialRel, including none, is tested as contains here, whereas ArcGIS Server
		// defaults to intersects.
		boolean intersects = "esriSpatialRelIntersects".equals(params.get("spatialRel"));
		int max = layer.path("maxRecordCount").asInt(Integer.MAX_VALUE);

		ObjectNode out = mapper.createObjectNode();
		out.put("objectIdFieldName", layer.path("objectIdField").getTextValue());
		out.put("geometryType", layer.path("geometryType").getTextValue());
		out.put("spatialReference", layer.path("extent").path("spatialReference"));
		out.put("fields", layer.path("fields"));
		ArrayNode list = out.putArray("features");
		for (JsonNode feature : features) {
			if (area != null) {
				Geometry g = GeometryEngine.jsonToGeometry(feature.path("geometry").toString()).getGeometry();
				boolean hit = intersects ? OperatorIntersects.local().execute(area, g, null, null)
						: OperatorContains.local().execute(area, g, null, null);
				if (!hit) {
					continue;
				}
			}
			if (list.size() == max) {
				out.put("exceededTransferLimit", true);
				break;
			}
			list.add(feature);
		}
		return out;
	}

	private void attachments(HttpExchange ex, File folder, String id) throws IOException {
		File[] files = folder.listFiles(File::isFile);
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		if (id == null) {
			ObjectNode out = mapper.createObjectNode();
			ArrayNode infos = out.putArray("attachmentInfos");
			for (int i = 0; i < files.length; i++) {
				ObjectNode info = infos.addObject();
				// These ids follow the sorted file list, so adding or removing a file can renumber
				// the others, unlike ArcGIS Server, where an attachment keeps its id.
				info.put("id", i + 1);
				info.put("name", files[i].getName());
				info.put("contentType", contentType(files[i]));
				info.put("size", files[i].length());
			}
			sendJson(ex, 200, out, false);
			return;
		}
		int index = Integer.parseInt(id) - 1;
		if (index < 0 || index >= files.length) {
			sendJson(ex, 200, notFound(ex.getRequestURI().getPath()), false);
			return;
		}
		send(ex, 200, contentType(files[index]), Files.readAllBytes(files[index].toPath()));
	}

	private static String contentType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}

	private JsonNode notFound(String path) {
		return error(404, "Requested resource not found: " + path);
	}

	private JsonNode error(int code, String message) {
		ObjectNode out = mapper.createObjectNode();
		ObjectNode error = out.putObject("error");
		error.put("code", code);
		error.put("message", message);
		error.putArray("details");
		return out;
	}

	private void sendJson(HttpExchange ex, int status, JsonNode node, boolean pretty) throws IOException {
		byte[] body = pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(node) : mapper.writeValueAsBytes(node);
		send(ex, status, "application/json; charset=UTF-8", body);
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static void parseForm(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		FeatureService service = new FeatureService(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0,
				args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println(service.start());
	}
}
