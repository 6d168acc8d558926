/*
 * Opens MyVideoViewActivity at a given position over three fake entries in Constant.listVideos,
 * then sends synthetic swipes to its ViewFlow. Each result is read back as the viewflowindic text
 * plus the file name of the VideoView's URI.
 */
package com.bellera.android.myvideos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;
import com.bellera.android.utils.Constant;
import com.bellera.view.ViewFlow;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** Swiping through Constant.listVideos from a position. */
public class MyVideoViewActivityTest extends AppTestCase {

	/**
	 * Only the last path segment of each URI is compared, so these files need not exist.
	 */
	private static final String URL = "http://127.0.0.1:18089/files/%d.mp4";
	private ViewFlow flow;

	private String open(int position) throws Exception {
		Constant.listVideos = new ArrayList<JSONObject>();
		for (int i = 0; i < 3; i++) {
			// Entries are named 0.mp4 to 2.mp4 while the indicator counts from 1, so position 1
			// reads "2 of 3 1.mp4".
			Constant.listVideos.add(new JSONObject().put("video", String.format(URL, i)));
		}
		flow = (ViewFlow) start(MyVideoViewActivity.class, new Intent().putExtra("position", position)).findViewById(R.id.viewflow);
		return shown();
	}

	private String swipe(int dx, int dy) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// Four events 10 ms apart start at (160, 200) and move by thirds of (dx, dy); dx of
			// -150 gives x = 160, 110, 60, 10.
			flow.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, actions[i], 160 + dx * i / 3, 200 + dy * i / 3, 0));
		}
		return shown();
	}

	private String shown() {
		String url = shadowOf((VideoView) flow.findViewById(R.id.videoView)).getVideoURIString();
		return ((TextView) flow.getRootView().findViewById(R.id.viewflowindic)).getText() + " " + url.substring(url.lastIndexOf('/') + 1);
	}

	@Test
	public void startsAtPositionAndSwipesToNext() throws Exception {
		assertEquals("2 of 3 1.mp4", open(1));
		// A negative dx drags the finger leftward, which advances to the next video.
		assertEquals("3 of 3 2.mp4", swipe(-150, 0));
	}

	@Test
	public void staysAtLastOnLeftSwipeOrVerticalDragThenSwipesBack() throws Exception {
		open(2);
		assertEquals("3 of 3 2.mp4", swipe(-150, 0));
		// A mostly vertical drag of (20, 200) keeps the current video.
		assertEquals("3 of 3 2.mp4", swipe(20, 200));
		assertEquals("2 of 3 1.mp4", swipe(150, 0));
	}
}
