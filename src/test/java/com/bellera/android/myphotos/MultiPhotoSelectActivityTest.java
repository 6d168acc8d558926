/*
 * Checks that the multi-photo picker returns only the paths left ticked. Two files are written to
 * external storage and their paths stored in mediaFiles. MediaProvider is then registered under
 * the media authority, after which the picker's grid is expected to list exactly those two. Ticks
 * are toggled by item clicks, and the done button must finish the screen with RESULT_OK and the
 * ticked paths.
 */
package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Picking several photos from the media store. */
public class MultiPhotoSelectActivityTest extends AppTestCase {

	@Test
	public void doneReturnsTheTickedPaths() throws Exception {
		// The grid count and the path that comes back are both checked against this array.
		mediaFiles = new String[2];
		for (int i = 0; i < 2; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), "p" + i + ".png");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			out.close();
			mediaFiles[i] = file.getPath();
		}
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		MultiPhotoSelectActivity select = start(MultiPhotoSelectActivity.class, new Intent());
		GridView grid = (GridView) select.findViewById(R.id.gridPhotos);
		assertEquals(2, grid.getAdapter().getCount());
		// Clicking 0, then 1, then 0 again ticks and then unticks the first photo, so only the
		// second path must come back.
		for (int position : new int[] { 0, 1, 0 }) {
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
		select.btnDoneClick(null);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(Arrays.asList(mediaFiles[1]), shadowOf(select).getResultIntent().getStringArrayListExtra("IMAGE_FILES"));
	}
}
