package com.bellera.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app's JSON web service. POST /api takes {"request": NAME, "para": {...}} and
 * answers one JSON object computed from the users, albums, photos, videos and campaigns sent
 * before (kept in memory), from the settings and from the data folder. Uploaded files go to the
 * storage folder; GET /files/&lt;name&gt; serves them, or else the data folder's file of that name.
 */
public class BackendServer {

	private static final String DEFAULT_PORT = "18089";
	private static final String DEFAULT_DATA = "stubs/backend/data";
	/** Data files shown for a photo album without photos, and for videos and video albums. */
	private static final String PHOTO_IMAGE = "image.png";
	private static final String VIDEO_IMAGE = "video.png";

	private final Properties settings;
	private final File storage;
	private final HttpServer server;
	private final ExecutorService executor;

	private final List<JSONObject> users = new ArrayList<JSONObject>();
	private final List<JSONObject> albums = new ArrayList<JSONObject>();
	private final List<JSONObject> photos = new ArrayList<JSONObject>();
	private final List<JSONObject> videos = new ArrayList<JSONObject>();
	private final List<JSONObject> campaigns = new ArrayList<JSONObject>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private int lastId = 0;

	/** A video being uploaded in parts, under its part_token. */
	private static class Upload {
		String userId;
		String albumId;
		String filename;
		String extension;
		int totalParts;
		TreeMap<Integer, byte[]> parts = new TreeMap<Integer, byte[]>();
	}

	private BackendServer(Properties settings) throws IOException {
		this.settings = settings;
		String folder = settings.getProperty("storage");
		if (folder == null) {
			storage = Files.createTempDirectory("backend-storage").toFile();
		} else {
			storage = new File(folder);
			storage.mkdirs();
		}
		int port = Integer.parseInt(settings.getProperty("port", DEFAULT_PORT));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answerApi(exchange);
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange);
			}
		});
		executor = Executors.newFixedThreadPool(4);
		server.setExecutor(executor);
	}

	/**
	 * Binds 127.0.0.1 and starts serving. The settings are read again on every request, so a
	 * changed value applies to the next one; port and storage apply at start only.
	 */
	public static BackendServer start(Properties settings) throws IOException {
		BackendServer backend = new BackendServer(settings);
		backend.server.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdown();
	}

	public static void main(String[] args) throws IOException {
		BackendServer backend = start(System.getProperties());
		System.out.println("Backend stand-in serving at http://127.0.0.1:" + backend.server.getAddress().getPort() + "/api");
	}

	// =======================================================
	// HTTP
	// =======================================================

	private void answerApi(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), "UTF-8"));
			JSONObject para = body.optJSONObject("para");
			answer = handle(body.optString("request"), para != null ? para : new JSONObject());
		} catch (Exception e) {
			System.err.println("BackendServer: " + e);
			answer = error(6, "HTTP error");
		}
		byte[] bytes = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Sends storage/name, else data/name, byte for byte. */
	private void serveFile(HttpExchange exchange) throws IOException {
		try {
			String name = exchange.getRequestURI().getPath().substring("/files/".length());
			File file = new File(storage, name);
			if (!file.isFile()) {
				file = new File(dataFolder(), name);
			}
			if (name.contains("/") || name.contains("\\") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", contentType(name));
			exchange.sendResponseHeaders(200, file.length());
			OutputStream out = exchange.getResponseBody();
			Files.copy(file.toPath(), out);
			out.close();
		} finally {
			exchange.close();
		}
	}

	private static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (extension.equals("jpg") || extension.equals("jpeg")) {
			return "image/jpeg";
		} else if (extension.equals("png")) {
			return "image/png";
		} else if (extension.equals("mp4")) {
			return "video/mp4";
		} else if (extension.equals("3gp")) {
			return "video/3gpp";
		} else if (extension.equals("pdf")) {
			return "application/pdf";
		} else if (extension.equals("html")) {
			return "text/html; charset=utf-8";
		}
		return "application/octet-stream";
	}

	// =======================================================
	// Requests
	// =======================================================

	private synchronized JSONObject handle(String request, JSONObject para) throws Exception {
		if (request.equals("get/validate_version")) {
			return validateVersion();
		} else if (request.equals("post/postUserRegister")) {
			return register(para);
		} else if (request.equals("get/validateLogin")) {
			return login(para.optString("username"), para.optString("password"));
		} else if (request.equals("post/postSyncAccounts")) {
			return syncAccounts(para);
		} else if (request.equals("post/MobileCampaigns")) {
			return campaign(para);
		} else if (request.equals("get/get_static_html")) {
			return staticHtml(para.optString("keyword"));
		} else if (request.equals("get/getPhotosAlbumList")) {
			return albumList(para.optString("userid"), "photo");
		} else if (request.equals("get/getVideoAlbumList")) {
			return albumList(para.optString("userid"), "video");
		} else if (request.equals("post/postCreatePhotoAlbum")) {
			return createAlbum(para, "photo");
		} else if (request.equals("post/postCreateVideoAlbum")) {
			return createAlbum(para, "video");
		} else if (request.equals("post/postEditAlbums")) {
			return editAlbum(para);
		} else if (request.equals("post/postUploadPhotos")) {
			return uploadPhoto(para);
		} else if (request.equals("post/upload_video")) {
			return uploadVideo(para);
		} else if (request.equals("post/upload_part")) {
			return uploadPart(para);
		} else if (request.equals("get/getDocumentList")) {
			return documentList(para);
		} else if (request.equals("get/getDiaryPhotos")) {
			return photoPage(para, "userid", para.optString("userid"));
		} else if (request.equals("get/getAlbumPhotos")) {
			return photoPage(para, "album_id", para.optString("album_id"));
		} else if (request.equals("get/getAlbumVideos")) {
			return videoPage(para);
		}
		return error(5, "No data found");
	}

	private JSONObject validateVersion() throws Exception {
		JSONObject answer = new JSONObject();
		answer.put("version", setting("version"));
		answer.put("video_limit", setting("video_limit"));
		answer.put("video_limit_message", setting("video_limit_message"));
		answer.put("notification_popup", setting("notification_popup"));
		answer.put("sms_popup_text", setting("sms_popup_text"));
		return answer;
	}

	/** Adds a user for a new e-mail; also the "NO" branch of postSyncAccounts. */
	private JSONObject register(JSONObject para) throws JSONException {
		String email = para.optString("email");
		if (findUser(email) != null) {
			return error(4, "E-mail already exists");
		}
		JSONObject user = new JSONObject();
		user.put("user_id", nextId());
		user.put("email", email);
		user.put("password", para.optString("password"));
		user.put("city", para.optString("city"));
		user.put("mobile", para.optString("mobile"));
		user.put("facebook_id", para.optString("facebook_id"));
		int at = email.indexOf('@');
		user.put("firstname", at >= 0 ? email.substring(0, at) : email);
		user.put("lastname", "");
		users.add(user);
		JSONObject answer = userAnswer(user);
		answer.put("first_login", "1");
		return answer;
	}

	private JSONObject login(String email, String password) throws JSONException {
		JSONObject user = findUser(email);
		if (user == null || !user.getString("password").equals(password)) {
			return error(2, "Invalid username or password");
		}
		return userAnswer(user);
	}

	private JSONObject syncAccounts(JSONObject para) throws JSONException {
		if (!para.optString("already").equals("YES")) {
			return register(para);
		}
		JSONObject answer = login(para.optString("email"), para.optString("password"));
		if (!answer.has("error")) {
			findUser(para.optString("email")).put("facebook_id", para.optString("facebook_id"));
		}
		return answer;
	}

	private JSONObject campaign(JSONObject para) throws JSONException {
		JSONObject answer = new JSONObject();
		String transactionId = para.optString("transaction_id");
		String referrer = para.optString("referrer");
		if (transactionId.length() == 0 || referrer.length() == 0) {
			answer.put("campaign_status", "0");
			return answer;
		}
		JSONObject campaign = new JSONObject();
		campaign.put("user_id", para.optString("user_id"));
		campaign.put("transaction_id", transactionId);
		campaign.put("referrer", referrer);
		campaigns.add(campaign);
		answer.put("campaign_status", "1");
		return answer;
	}

	private JSONObject staticHtml(String keyword) throws IOException, JSONException {
		File file = new File(dataFolder(), keyword + ".html");
		if (keyword.length() == 0 || keyword.contains("/") || keyword.contains("\\") || !file.isFile()) {
			return error(5, "No data found");
		}
		JSONObject answer = new JSONObject();
		answer.put("html", readText(file));
		return answer;
	}

	// =======================================================
	// Albums, photos and videos
	// =======================================================

	/** The keys of an album in answers start with its content, "photo" or "video". */
	private JSONObject albumList(String userId, String content) throws JSONException {
		JSONArray data = new JSONArray();
		for (JSONObject album : albums) {
			if (album.getString("content").equals(content) && album.getString("userid").equals(userId)) {
				JSONObject item = new JSONObject();
				item.put(content + "_album_id", album.getString("id"));
				item.put(content + "_album_title", album.getString("title"));
				item.put(content + "_album_desc", album.getString("desc"));
				item.put("album_image_mobile", url(albumImage(album)));
				data.put(item);
			}
		}
		if (data.length() == 0) {
			return error(-1, "No records found");
		}
		JSONObject answer = new JSONObject();
		answer.put("data", data);
		return answer;
	}

	/** The newest photo of a photo album, else the default image of its content. */
	private String albumImage(JSONObject album) throws JSONException {
		if (album.getString("content").equals("video")) {
			return VIDEO_IMAGE;
		}
		String image = PHOTO_IMAGE;
		for (JSONObject photo : photos) {
			if (photo.getString("album_id").equals(album.getString("id"))) {
				image = photo.getString("file");
			}
		}
		return image;
	}

	private JSONObject createAlbum(JSONObject para, String content) throws JSONException {
		String key = "add_" + content + "_album_successfully";
		JSONObject answer = new JSONObject();
		String title = para.optString("title").trim();
		if (title.length() == 0) {
			answer.put(key, "0");
			answer.put("msg", "Please enter an album title.");
			return answer;
		}
		JSONObject album = new JSONObject();
		album.put("id", nextId());
		album.put("userid", para.optString("userid"));
		album.put("content", content);
		album.put("title", title);
		album.put("desc", para.optString("description"));
		albums.add(album);
		answer.put(key, "1");
		answer.put("msg", "Album \"" + title + "\" created.");
		answer.put("Albumid", album.getString("id"));
		answer.put("default_album_image", url(albumImage(album)));
		return answer;
	}

	/** Deletes the album (with its photos or videos) when delete_flag is "YES", else renames it. */
	private JSONObject editAlbum(JSONObject para) throws JSONException {
		String content = para.optString("content");
		JSONObject album = findAlbum(para.optString("album_id"), content);
		if (album == null) {
			return error(-1, "No records found");
		}
		String key = "edit_" + content + "_album_successfully";
		JSONObject answer = new JSONObject();
		if (para.optString("delete_flag").equals("YES")) {
			albums.remove(album);
			Iterator<JSONObject> items = (content.equals("photo") ? photos : videos).iterator();
			while (items.hasNext()) {
				if (items.next().getString("album_id").equals(album.getString("id"))) {
					items.remove();
				}
			}
			answer.put(key, "2");
			answer.put("msg", "Album \"" + album.getString("title") + "\" deleted.");
		} else {
			album.put("title", para.optString("title"));
			answer.put(key, "1");
			answer.put("msg", "Album renamed to \"" + album.getString("title") + "\".");
		}
		return answer;
	}

	private JSONObject uploadPhoto(JSONObject para) throws IOException, JSONException {
		JSONObject album = findAlbum(para.optString("album_id"), "photo");
		if (album == null) {
			return error(-1, "No records found");
		}
		byte[] image = Base64.getMimeDecoder().decode(para.optString("image"));
		String id = nextId();
		String file = id + "." + para.optString("image_type");
		Files.write(new File(storage, file).toPath(), image);
		JSONObject photo = new JSONObject();
		photo.put("photo_id", id);
		photo.put("userid", para.optString("userid"));
		photo.put("album_id", album.getString("id"));
		photo.put("file", file);
		photos.add(photo);
		JSONObject answer = new JSONObject();
		answer.put("upload_photo_successfully", "1");
		answer.put("msg", "Photo uploaded to \"" + album.getString("title") + "\".");
		return answer;
	}

	/** Answers a part_token, or only the limit message when video_size is over video_limit. */
	private JSONObject uploadVideo(JSONObject para) throws Exception {
		JSONObject answer = new JSONObject();
		String size = para.optString("video_size");
		if (size.length() > 0 && Long.parseLong(size) > Long.parseLong(setting("video_limit"))) {
			answer.put("msg", setting("video_limit_message"));
			return answer;
		}
		Upload upload = new Upload();
		upload.userId = para.optString("userid");
		upload.albumId = para.optString("album_id");
		upload.filename = para.optString("filename");
		upload.extension = para.optString("extension");
		upload.totalParts = Integer.parseInt(para.optString("total_parts"));
		String token = UUID.randomUUID().toString().replace("-", "");
		uploads.put(token, upload);
		answer.put("part_token", token);
		return answer;
	}

	/** Stores one part; the last missing part joins all parts into the video file. */
	private JSONObject uploadPart(JSONObject para) throws IOException, JSONException {
		Upload upload = uploads.get(para.optString("part_token"));
		if (upload == null) {
			return error(5, "No data found");
		}
		int serial = Integer.parseInt(para.optString("serialnumber"));
		if (serial < 1 || serial > upload.totalParts) {
			return error(5, "No data found");
		}
		upload.parts.put(serial, Base64.getMimeDecoder().decode(para.optString("file")));
		JSONObject answer = new JSONObject();
		answer.put("saved", "1");
		if (upload.parts.size() == upload.totalParts) {
			uploads.remove(para.optString("part_token"));
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : upload.parts.values()) {
				joined.write(part);
			}
			String id = nextId();
			String file = id + "." + upload.extension;
			Files.write(new File(storage, file).toPath(), joined.toByteArray());
			JSONObject video = new JSONObject();
			video.put("video_id", id);
			video.put("userid", upload.userId);
			video.put("album_id", upload.albumId);
			video.put("file", file);
			video.put("caption", upload.filename);
			videos.add(video);
			answer.put("upload_video_successfully", "1");
			answer.put("msg", "Video \"" + upload.filename + "\" uploaded.");
		}
		return answer;
	}

	/** One page of the user's photos (key "userid") or of an album's photos (key "album_id"). */
	private JSONObject photoPage(JSONObject para, String key, String value) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject photo : photos) {
			if (photo.getString(key).equals(value)) {
				JSONObject item = new JSONObject();
				item.put("photo_id", photo.getString("photo_id"));
				item.put("image", url(photo.getString("file")));
				items.add(item);
			}
		}
		return page(items, para);
	}

	private JSONObject videoPage(JSONObject para) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject video : videos) {
			if (video.getString("album_id").equals(para.optString("album_id"))) {
				JSONObject item = new JSONObject();
				item.put("video_id", video.getString("video_id"));
				item.put("video", url(video.getString("file")));
				item.put("video_image", url(VIDEO_IMAGE));
				item.put("disp_caption", video.getString("caption"));
				items.add(item);
			}
		}
		return page(items, para);
	}

	/** The documents of data/documents.json, with their file names turned into URLs. */
	private JSONObject documentList(JSONObject para) throws Exception {
		JSONArray documents = new JSONArray(readText(new File(dataFolder(), "documents.json")));
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < documents.length(); i++) {
			JSONObject document = documents.getJSONObject(i);
			document.put("document_image", url(document.getString("document_image")));
			document.put("document_download", url(document.getString("document_download")));
			items.add(document);
		}
		return page(items, para);
	}

	/** Answers page "page" (from 1) of the items, page_size a page; a page past the end is -1. */
	private JSONObject page(List<JSONObject> items, JSONObject para) throws Exception {
		int size = Integer.parseInt(setting("page_size"));
		int page = Integer.parseInt(para.optString("page", "1"));
		int totalPages = (items.size() + size - 1) / size;
		if (page < 1 || page > totalPages) {
			return error(-1, "No records found");
		}
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(items.size(), page * size); i++) {
			data.put(items.get(i));
		}
		JSONObject answer = new JSONObject();
		answer.put("data", data);
		answer.put("current_page", page);
		answer.put("total_pages", totalPages);
		return answer;
	}

	// =======================================================
	// Helpers
	// =======================================================

	private JSONObject findUser(String email) throws JSONException {
		for (JSONObject user : users) {
			if (user.getString("email").equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject userAnswer(JSONObject user) throws JSONException {
		JSONObject answer = new JSONObject();
		answer.put("status", "ACTIVE");
		answer.put("user_id", user.getString("user_id"));
		answer.put("firstname", user.getString("firstname"));
		answer.put("lastname", user.getString("lastname"));
		return answer;
	}

	private JSONObject findAlbum(String id, String content) throws JSONException {
		for (JSONObject album : albums) {
			if (album.getString("id").equals(id) && album.getString("content").equals(content)) {
				return album;
			}
		}
		return null;
	}

	private String nextId() {
		lastId++;
		return String.valueOf(lastId);
	}

	private String url(String file) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + file;
	}

	private static JSONObject error(int code, String message) {
		JSONObject answer = new JSONObject();
		try {
			JSONObject error = new JSONObject();
			error.put("code", code);
			error.put("message", message);
			answer.put("error", error);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return answer;
	}

	private File dataFolder() {
		return new File(settings.getProperty("data", DEFAULT_DATA));
	}

	/** The settings' value of key, else the one in data/settings.properties, else "". */
	private String setting(String key) throws IOException {
		String value = settings.getProperty(key);
		if (value != null) {
			return value;
		}
		Properties defaults = new Properties();
		InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(dataFolder(), "settings.properties")), "UTF-8");
		try {
			defaults.load(reader);
		} finally {
			reader.close();
		}
		return defaults.getProperty(key, "");
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
}
