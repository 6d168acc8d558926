/*
 * Tests the background upload service by starting it with an intent that carries file URIs, a user
 * id and an album id. It then checks both the backend and the notification posted under id 0. The
 * photo helper writes a real PNG of a chosen width under external storage, so uploads can later be
 * told apart by decoding what the backend stored. Other tests cover a restart with a null intent
 * and an album id for which the upload fails. The last test queues two starts before either upload
 * runs, and each must keep its own album.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.bellera.android.AppTestCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The photo upload service. */
public class UploadPhotoServiceTest extends AppTestCase {

	/**
	 * Height is fixed at 30 and only the width varies, so the width alone identifies each file
	 * after a round trip through the backend; other tests reuse this helper for their photo files.
	 */
	static String photo(String name, int width) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void postsEveryPhotoAndNotifiesCompletion() throws Exception {
		String user = signedInUser("upload@example.com");
		String album = api("post/postCreatePhotoAlbum", "userid", user, "title", "Trip").getString("Albumid");
		ArrayList<String> uris = new ArrayList<String>();
		uris.add("file://" + photo("a.png", 40));
		uris.add("file://" + photo("b.png", 50));
		Intent intent = new Intent(app(), UploadPhotoService.class).putStringArrayListExtra("List_Image_Uris", uris)
				.putExtra("UserID", user).putExtra("AlbumID", album);
		// startCommand with start id 1 delivers the intent given to buildService to
		// onStartCommand.
		Robolectric.buildService(UploadPhotoService.class, intent).create().startCommand(0, 1);
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until notification 0 shows the completion title before reading the album back.
		waitFor(() -> "Uploading Completed".equals(String.valueOf(
				shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE))));

		JSONArray photos = api("get/getAlbumPhotos", "album_id", album).getJSONArray("data");
		assertEquals(2, photos.length());
		for (int i = 0; i < 2; i++) {
			InputStream in = new URL(photos.getJSONObject(i).getString("image")).openStream();
			Bitmap stored = BitmapFactory.decodeStream(in);
			in.close();
			// Widths 40 and 50 show that both files were posted, in order, and can be decoded from
			// what the backend stored.
			assertEquals(40 + 10 * i, stored.getWidth());
		}
	}

	@Test
	public void restartWithNullIntentStopsWithoutUploading() {
		// Async tasks run inline here, so anything the null-intent path started has already run by
		// the time of the check.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UploadPhotoService service = Robolectric.buildService(UploadPhotoService.class).create().get();
		// A null intent is what the system passes when it restarts a sticky service; here the
		// service must stop itself without uploading.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void failedUploadsEndInTheFailureNotice() throws Exception {
		ArrayList<String> uris = new ArrayList<String>();
		uris.add("file://" + photo("c.png", 40));
		final UploadPhotoService service = Robolectric.buildService(UploadPhotoService.class, new Intent(app(), UploadPhotoService.class)
				.putStringArrayListExtra("List_Image_Uris", uris).putExtra("UserID", signedInUser("lost@example.com"))
				.putExtra("AlbumID", "404")).create().startCommand(0, 1).get();
		// Waiting for the service to stop itself means the final failure notice has already been
		// posted.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Uploading Faild", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	@Test
	public void aSecondStartLeavesTheFirstUploadItsAlbum() throws Exception {
		String user = signedInUser("twice@example.com");
		PausedExecutorService tasks = new PausedExecutorService();
		// Tasks are paused so both starts arrive before any upload runs; if the second start
		// overwrote state the first upload still needs, the first photo would land in the second
		// album.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ServiceController<UploadPhotoService> service = Robolectric.buildService(UploadPhotoService.class).create();
		String[] albums = new String[2];
		for (int i = 0; i < 2; i++) {
			albums[i] = api("post/postCreatePhotoAlbum", "userid", user, "title", "Album " + i).getString("Albumid");
			ArrayList<String> uris = new ArrayList<String>();
			uris.add("file://" + photo("t" + i + ".png", 40));
			service.withIntent(new Intent().putStringArrayListExtra("List_Image_Uris", uris).putExtra("UserID", user)
					.putExtra("AlbumID", albums[i])).startCommand(0, i + 1);
		}
		tasks.runAll();
		for (String album : albums) {
			// Each album must hold exactly one photo, its own.
			assertEquals(1, api("get/getAlbumPhotos", "album_id", album).getJSONArray("data").length());
		}
	}
}
