/*
 * Lets the user pick several device images. findViews reads every image path from the media store
 * into imagePaths, and the grid's adapter shows one decoded thumbnail and checkbox per path. Taps
 * flip a position in checkedPositions. Done walks imagePaths in order and returns the ticked ones.
 * The two collections share grid positions as their index.
 */
package com.bellera.android.myphotos;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;

import java.util.ArrayList;

/**
 * Gallery screen that shows the device's images in a grid. A tap on a cell ticks or unticks it,
 * and Done returns the ticked file paths as the string list extra "IMAGE_FILES".
 */
public class MultiPhotoSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Smallest thumbnail side, in pixels, that decodeThumbnail keeps when choosing a sample size.
	 */
	private static final int THUMB_SIZE = 100;

	private ArrayList<String> imagePaths = new ArrayList<String>();
	/**
	 * Keyed by grid position. Missing keys read as false, so every cell starts unticked.
	 */
	private SparseBooleanArray checkedPositions = new SparseBooleanArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_photo_select);
		setActionBar(getString(R.string.title_selectPhotos), R.drawable.ic_back, true);
		mContext = this;
		findViews();
	}

	@Override
	public void findViews() {
		super.findViews();
		// A null cursor means there is no media store to read, and the grid stays empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// Rows come in the media store's default order, which becomes the grid order and the
			// order of the result.
			while (cursor.moveToNext()) {
				imagePaths.add(cursor.getString(column));
			}
			cursor.close();
		}
		GridView gridPhotos = (GridView) findViewById(R.id.gridPhotos);
		gridPhotos.setAdapter(new PhotoAdapter());
		gridPhotos.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips the stored state and updates the visible checkbox in place. getView restores the
		// tick from checkedPositions whenever the cell is redrawn.
		boolean checked = !checkedPositions.get(position);
		checkedPositions.put(position, checked);
		((CheckBox) view.findViewById(R.id.checkPhoto)).setChecked(checked);
	}

	/**
	 * Done button: returns the ticked paths in grid order. An empty list is returned when nothing
	 * is ticked.
	 */
	public void btnDoneClick(View v) {
		ArrayList<String> selected = new ArrayList<String>();
		// Walking imagePaths rather than the taps keeps the result in grid order, whatever order
		// the cells were ticked in.
		for (int i = 0; i < imagePaths.size(); i++) {
			if (checkedPositions.get(i)) {
				selected.add(imagePaths.get(i));
			}
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("IMAGE_FILES", selected);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps both sides at least
	 * THUMB_SIZE pixels. Returns null when the file cannot be decoded.
	 */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// The first pass only reads the image size and does not allocate pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int scale = 1;
		// Example: for 1600x1200, scale doubles to 2 (800x600), 4 (400x300) and 8 (200x150). At 16
		// the height would be 75, under 100, so it stops at 8. When the bounds cannot be read,
		// outWidth and outHeight are -1, so scale stays 1.
		while (bounds.outWidth / (scale * 2) >= THUMB_SIZE && bounds.outHeight / (scale * 2) >= THUMB_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}

	private class PhotoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// A new row is inflated only when no recycled view is offered.
				view = LayoutInflater.from(mContext).inflate(R.layout.row_multi_photo, parent, false);
			}
			ImageView imageThumb = (ImageView) view.findViewById(R.id.imageThumb);
			CheckBox checkPhoto = (CheckBox) view.findViewById(R.id.checkPhoto);
			// The thumbnail is decoded on the UI thread every time a cell is bound. A null from
			// decodeThumbnail clears the image.
			imageThumb.setImageBitmap(decodeThumbnail(imagePaths.get(position)));
			// A recycled row still shows the previous cell's tick, so it is always reset from
			// checkedPositions.
			checkPhoto.setChecked(checkedPositions.get(position));
			return view;
		}
	}
}
