package com.bellera.android.myphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: picking several photos from the media store. */
public class MultiPhotoSelectActivityTest extends AppTestCase {

	static String[] paths;

	/** The media store's images: the files in paths; a scanned file keeps its Uri. */
	public static class Media extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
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

	@Test
	public void doneReturnsTheTickedPaths() throws Exception {
		paths = new String[2];
		for (int i = 0; i < 2; i++) {
			File file = new File(Environment.getExternalStorageDirectory(), "p" + i + ".png");
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			out.close();
			paths[i] = file.getPath();
		}
		Robolectric.setupContentProvider(Media.class, "media");
		MultiPhotoSelectActivity select = start(MultiPhotoSelectActivity.class, new Intent());
		GridView grid = (GridView) select.findViewById(R.id.gridPhotos);
		assertEquals(2, grid.getAdapter().getCount());
		for (int position : new int[] { 0, 1, 0 }) {
			grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		}
		select.btnDoneClick(null);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(Arrays.asList(paths[1]), shadowOf(select).getResultIntent().getStringArrayListExtra("IMAGE_FILES"));
	}
}
