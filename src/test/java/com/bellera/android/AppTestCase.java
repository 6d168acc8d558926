/*
 * Base for the app's Robolectric tests. Each test class starts its own BackendServer on a fresh
 * temporary storage directory and stops it afterwards. Before each test the static state in
 * Constant, the Session user and mediaFiles are reset, so tests cannot see each other's data. The
 * helpers drive the app the way it drives itself: api sends a request/para JSON body through
 * JSONUtil to web_url, signedInUser writes the same rows and preference that sign-in writes, start
 * builds an activity through setup, and waitFor idles the main looper until a condition holds.
 */
package com.bellera.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.bellera.android.database.BelleraDB;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Util;
import com.bellera.backend.BackendServer;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs each test class against its own backend stand-in on 127.0.0.1 (the app's web_url), with
 * the app's shared state cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * The same object is passed to BackendServer.start; tests set keys such as version on it while
	 * the server runs and must remove them afterwards.
	 */
	protected static Properties settings;
	/**
	 * Replaced when a test stops and restarts the server, so stopBackend stops whichever instance
	 * is current.
	 */
	protected static BackendServer server;
	/** The files the media store lists; when null, a picked Uri's path is its file. */
	protected static String[] mediaFiles;

	/** The device's media store for the pickers and the camera's scan of its new file. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			// With mediaFiles null, the cursor has one row holding the queried Uri's own path;
			// otherwise it has one row per listed file, whatever the Uri.
			for (String path : mediaFiles != null ? mediaFiles : new String[] { uri.getPath() }) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Any call is answered by treating arg as a file path and returning its file Uri under
			// EXTRA_STREAM; method and extras are ignored.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		settings = new Properties();
		// A new temporary directory per test class keeps stored data from carrying over between
		// classes.
		settings.setProperty("storage", Files.createTempDirectory("backend").toString());
		server = BackendServer.start(settings);
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	@Before
	public void clearSharedState() {
		Constant.db = null;
		Constant.listPhotoAlbums = null;
		Constant.listVideoAlbums = null;
		Constant.listDocuments = null;
		Constant.listVideos = null;
		Constant.objCurrentPhotoAlbum = null;
		Constant.objCurrentDocument = null;
		Constant.objDiaryPhoto = null;
		Session.setStandInUser(null, null);
		mediaFiles = null;
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after 30 s of wall time; each round idles the looper, checks the condition, then
		// sleeps 10 ms so background threads can post their results.
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("condition not reached in time");
			}
			Thread.sleep(10);
		}
	}

	/** Sends one request to the backend stand-in, as the app does. */
	protected static JSONObject api(String request, String... keysAndValues) throws Exception {
		JSONObject para = new JSONObject();
		// Arguments pair up as key then value; an odd count throws on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			para.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		JSONObject body = new JSONObject().put("request", request).put("para", para);
		String url = app().getString(R.string.web_url);
		// The whole reply body is read and parsed as one JSON object, from which callers take
		// fields such as user_id.
		return new JSONObject(Util.inputStreamToString(JSONUtil.getInstance().request(url, body).getEntity().getContent()));
	}

	/** Registers a user on the backend and stores the session the way the sign-in screens do. */
	protected static String signedInUser(String email) throws Exception {
		String userID = api("post/postUserRegister", "email", email, "password", "secret", "city", "Pune", "mobile", "123")
				.getString("user_id");
		// Constant.db is what the tests later read back, so it is set here to a new database
		// object.
		Constant.db = new BelleraDB(app());
		Constant.db.insertCustomData(Constant.KEY_USER_ID, userID);
		Constant.db.insertCustomData(Constant.KEY_LOGIN, Constant.VALUE_LOGIN_YES);
		HashMap<String, String> session = new HashMap<String, String>();
		session.put(Constant.KEY_USER_ID, userID);
		// Also saves the user ID as a preference, as the sign-in screens do.
		Util.savePreference(app(), session);
		return userID;
	}

	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() takes the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected static Intent nextActivity(Activity activity) {
		// Pops the next started intent, or returns null when there is none; each call consumes
		// one.
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static CharSequence dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has been shown yet, which lets waitFor poll on it.
		return dialog == null ? null : shadowOf(dialog).getMessage();
	}
}
