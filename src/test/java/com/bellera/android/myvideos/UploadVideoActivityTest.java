/*
 * Drives UploadVideoActivity with an album list and size limits set up by open. A picked or given
 * file is checked against the local limit and then registered with the backend, which may refuse
 * it with its own limit message. Otherwise the file is cut into 1 MB part files in a folder under
 * external storage and uploaded, and the folder is removed once the result dialog is confirmed.
 * The static helpers video, holdBackgroundWork, runNext and partFolders are shared with
 * MainActivityTest.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.Util;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A video checked, registered and uploaded in 1 MB parts from UploadVideoActivity. */
public class UploadVideoActivityTest extends AppTestCase {

	static File video(String name, int size) throws Exception {
		byte[] bytes = new byte[size];
		// The random generator is seeded with the size, so files of the same size have the same
		// content from run to run.
		new Random(size).nextBytes(bytes);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/** Holds the app's background work back; runNext runs the next one and then its result. */
	static List<Runnable> holdBackgroundWork() {
		List<Runnable> background = new ArrayList<Runnable>();
		// AsyncTask executions are appended to the list instead of run, until runNext takes them
		// in order.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		return background;
	}

	static void runNext(List<Runnable> background) {
		// The oldest job runs first, then idling the main looper delivers its result and whatever
		// that result posts.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int partFolders() {
		// Counts only directories, which are the part folders; the video files themselves sit
		// beside them as plain files.
		return Environment.getExternalStorageDirectory().listFiles(File::isDirectory).length;
	}

	private static UploadVideoActivity open(String limit, File video, String album) throws Exception {
		// Index 0 mimics the Add Album tile and index 1 the album, matching the
		// selectedItemPosition of 1 below.
		Constant.listVideoAlbums = new ArrayList<JSONObject>(Arrays.asList(new JSONObject().put("video_album_title", "Add Album"),
				new JSONObject().put("video_album_id", album).put("video_album_title", "Trip")));
		HashMap<String, String> prefs = new HashMap<String, String>();
		prefs.put(Constant.KEY_VIDEO_LIMIT_SIZE, limit);
		prefs.put(Constant.KEY_VIDEO_LIMIT_MSG, "Too big");
		// The local size limit and its message are saved as preferences before the activity
		// starts.
		Util.savePreference(app(), prefs);
		Intent intent = new Intent().putExtra("selectedItemPosition", 1);
		// SelectedVideoFile is added only when a video is given, so a null video opens the
		// activity with nothing selected.
		return start(UploadVideoActivity.class, video == null ? intent : intent.putExtra("SelectedVideoFile", video.getPath()));
	}

	@Test
	public void uploadsVideoInPartsThenRemovesThem() throws Exception {
		String user = signedInUser("u@b.com");
		String id = MyVideoAlbumFragmentTest.album(user, "Trip");
		// 5 << 19 is 2,621,440 bytes, two and a half MB, which makes the three parts 0.mp4, 1.mp4
		// and 2.mp4 asserted below.
		File video = video("clip.mp4", 5 << 19);
		// 52428800 is 50 × 1,048,576, a 50 MB limit far above the file.
		UploadVideoActivity a = open("52428800", video, id);
		a.btnUploadVideosClick(null);
		waitFor(() -> "Video \"clip\" uploaded.".equals(String.valueOf(dialogMessage())));
		File[] folders = Environment.getExternalStorageDirectory().listFiles(File::isDirectory);
		assertEquals(1, folders.length);
		String[] parts = folders[0].list();
		Arrays.sort(parts);
		assertEquals("[0.mp4, 1.mp4, 2.mp4]", Arrays.toString(parts));
		String url = api("get/getAlbumVideos", "album_id", id).getJSONArray("data").getJSONObject(0).getString("video");
		// The URL points at the joined file in the backend's storage, which must equal the source
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(video.toPath()), new URL(url).openStream().readAllBytes());

		// Confirming the uploaded dialog removes the part folder and finishes the activity.
		MyVideoAlbumFragmentTest.ok();
		assertFalse(folders[0].exists());
		assertTrue(a.isFinishing());
	}

	@Test
	public void cutsPartsInTheBackgroundAndReportsAVideoGoneBeforeIt() throws Exception {
		String id = MyVideoAlbumFragmentTest.album(signedInUser("g@b.com"), "Trip");
		File video = video("clip.mp4", 5 << 19);
		UploadVideoActivity a = open("52428800", video, id);
		List<Runnable> background = holdBackgroundWork();
		a.btnUploadVideosClick(null);
		// The first held job leaves no part folder, and the second completes the whole upload.
		runNext(background);
		assertEquals(0, partFolders());
		runNext(background);
		assertEquals("Video \"clip\" uploaded.", String.valueOf(dialogMessage()));

		a.btnUploadVideosClick(null);
		// The second upload loses its file after the click but before its jobs run, so it ends in
		// the default error message.
		video.delete();
		runNext(background);
		runNext(background);
		assertEquals(app().getString(R.string.err_default_msg), String.valueOf(dialogMessage()));
	}

	@Test
	public void refusesNoVideoAndOneOverTheLimit() throws Exception {
		open("1000", null, "0").btnUploadVideosClick(null);
		assertEquals(app().getString(R.string.alert_select_video), dialogMessage().toString());
		// 1001 bytes is one over the local limit of 1000, which brings up the saved "Too big"
		// message.
		open("1000", video("big.mp4", 1001), "0").btnUploadVideosClick(null);
		assertEquals("Too big", dialogMessage().toString());
	}

	@Test
	public void pickWithoutFileLeavesNoVideo() throws Exception {
		UploadVideoActivity a = open("1000", null, "0");
		a.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/v.mp4")));
		mediaFiles = new String[0];
		// The same two no-file picks as in the other activity tests.
		a.onActivityResult(101, Activity.RESULT_OK, CreateVideoAlbumActivityTest.picked(new File("/v.mp4")));
		a.btnUploadVideosClick(null);
		assertEquals(app().getString(R.string.alert_select_video), dialogMessage().toString());
	}

	@Test
	public void showsServerLimitMessageThenCloses() throws Exception {
		// BackendServer reads its settings on every request, so these values apply to the next
		// upload_video call.
		settings.setProperty("video_limit", "1000");
		settings.setProperty("video_limit_message", "Server says no");
		try {
			signedInUser("s@b.com");
			// 2000 bytes passes the local 50 MB limit but is over the server's 1000, so the
			// backend answers only its limit message.
			UploadVideoActivity a = open("52428800", video("long.mp4", 2000), "0");
			a.btnUploadVideosClick(null);
			waitFor(() -> "Server says no".equals(String.valueOf(dialogMessage())));
			MyVideoAlbumFragmentTest.ok();
			assertTrue(a.isFinishing());
		} finally {
			settings.remove("video_limit");
			settings.remove("video_limit_message");
		}
	}

	@Test
	public void countsStartedMegabytesAsParts() throws Exception {
		UploadVideoActivity a = open("1000", null, "0");
		// Parts are size divided by 1,048,576, rounded up: 0 bytes gives 0, exactly 1 MB gives 1,
		// and one byte more gives 2.
		assertEquals(0, a.getFilePartsNo(video("a.mp4", 0)));
		assertEquals(1, a.getFilePartsNo(video("b.mp4", 1 << 20)));
		assertEquals(2, a.getFilePartsNo(video("c.mp4", (1 << 20) + 1)));
	}
}
