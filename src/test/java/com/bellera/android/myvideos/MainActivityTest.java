/*
 * Covers MainActivity's quick upload: imgAddClick opens a video picker, the picked file is kept,
 * and btnUploadVideosClick sends it in parts. The first test checks the result as a single .mp4 in
 * the backend's storage folder that matches the source byte for byte. The other tests cover picks
 * that resolve to no file, and holding the background work so the video can be deleted between two
 * of its steps.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The quick upload of a picked video in parts. */
public class MainActivityTest extends AppTestCase {

	@Test
	public void pickedVideoIsPostedInParts() throws Exception {
		MainActivity a = start(MainActivity.class, new Intent());
		a.imgAddClick(null);
		Intent picker = nextActivity(a);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("video/*", picker.getType());
		// 3 << 19 is 1,572,864 bytes, one and a half MB, which needs two parts.
		File video = UploadVideoActivityTest.video("quick.mp4", 3 << 19);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, CreateVideoAlbumActivityTest.picked(video));

		a.btnUploadVideosClick(null);
		byte[] sent = Files.readAllBytes(video.toPath());
		// BackendServer writes a video into this folder only once all of its parts have arrived,
		// so exactly one matching file means the parts were joined in order.
		File storage = new File(settings.getProperty("storage"));
		waitFor(() -> {
			File[] stored = storage.listFiles();
			return stored.length == 1 && stored[0].getName().endsWith(".mp4") && Arrays.equals(sent, Files.readAllBytes(stored[0].toPath()));
		});
	}

	@Test
	public void pickWithoutFileLeavesNoVideoToUpload() throws Exception {
		MainActivity a = start(MainActivity.class, new Intent());
		a.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/v.mp4")));
		mediaFiles = new String[0];
		// The same two no-file picks as in CreateVideoAlbumActivityTest; afterwards no video is
		// selected, so the upload click only shows the select-video alert.
		a.onActivityResult(101, Activity.RESULT_OK, CreateVideoAlbumActivityTest.picked(new File("/v.mp4")));
		assertNull(a.selectedVideoFile);
		a.btnUploadVideosClick(null);
		assertEquals(app().getString(R.string.alert_select_video), String.valueOf(dialogMessage()));
	}

	@Test
	public void cutsPartsInTheBackgroundAndReportsAVideoGoneBeforeIt() throws Exception {
		MainActivity a = start(MainActivity.class, new Intent());
		File video = UploadVideoActivityTest.video("quick.mp4", 3 << 19);
		a.onActivityResult(101, Activity.RESULT_OK, CreateVideoAlbumActivityTest.picked(video));
		// The executor is held after the pick but before the click, so the upload's background
		// jobs queue up instead of running.
		List<Runnable> background = UploadVideoActivityTest.holdBackgroundWork();
		a.btnUploadVideosClick(null);
		UploadVideoActivityTest.runNext(background);
		// After the first held job and its result, no directory exists yet under external storage.
		assertEquals(0, UploadVideoActivityTest.partFolders());
		// Deleting the file before the next job makes that job report the default error message.
		video.delete();
		UploadVideoActivityTest.runNext(background);
		assertEquals(app().getString(R.string.err_default_msg), String.valueOf(dialogMessage()));
	}
}
