/*
 * Starts VideoPlayerActivity with a JSON string extra "video" that holds a URL and a disp_caption.
 * It checks that the URL is the one set on the VideoView and that the caption becomes the action
 * bar title, and that under the landscape qualifier the bar is hidden.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellera.android.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** One video played, its caption in the bar. */
public class VideoPlayerActivityTest extends AppTestCase {

	/**
	 * The URL is only compared as a string, so no file is needed behind it.
	 */
	private static final String URL = "http://127.0.0.1:18089/files/7.mp4";

	private static VideoPlayerActivity play() throws Exception {
		// The activity receives the entry as serialized JSON text, not as separate extras.
		String video = new JSONObject().put("video", URL).put("disp_caption", "Beach").toString();
		return start(VideoPlayerActivity.class, new Intent().putExtra("video", video));
	}

	@Test
	public void playsUrlWithCaption() throws Exception {
		VideoPlayerActivity a = play();
		assertEquals(URL, shadowOf(a.videoView).getVideoURIString());
		assertEquals("Beach", a.getSupportActionBar().getTitle().toString());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeHidesTheBar() throws Exception {
		assertFalse(play().getSupportActionBar().isShowing());
	}
}
