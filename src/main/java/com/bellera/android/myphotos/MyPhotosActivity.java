/*
 * Shows one album's photos. onCreate takes the album id and grid position from the intent and the
 * title from Constant.objCurrentPhotoAlbum. It then starts FetchAlbumPhotosTask, which loads every
 * page of "get/getAlbumPhotos" in the background. onPostExecute sets the grid adapter or shows the
 * error. The empty text is shown whenever the grid ends up with no items.
 */
package com.bellera.android.myphotos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.adapter.PhotoAdapter;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.FetchAlbumItemsTask;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.Util;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Photos of one album, opened from MyAlbumsFragment with the album's "albumId" and its grid
 * position "selectedItemPosition". All pages are loaded at once; the upload button opens
 * UploadPhotoActivity with this album preselected.
 */
public class MyPhotosActivity extends BaseActivity {

	private GridView mGridView;
	private TextView txtEmptyList;
	private View loadingPanel;
	private int albumId;
	private int selectedItemPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_photos);
		// MyAlbumsFragment keeps the clicked album in Constant.objCurrentPhotoAlbum.
		String title = getString(R.string.title_photos);
		if (Constant.objCurrentPhotoAlbum != null) {
			// optString falls back to the generic title when the album has no photo_album_title.
			title = Constant.objCurrentPhotoAlbum.optString("photo_album_title", title);
		}
		setActionBar(title, R.drawable.ic_back, true);
		mContext = this;
		// A missing extra gives album id 0.
		albumId = getIntent().getIntExtra("albumId", 0);
		selectedItemPosition = getIntent().getIntExtra("selectedItemPosition", 0);
		findViews();
		// Started after findViews, because the task's onPreExecute and onPostExecute use these
		// views.
		new FetchAlbumPhotosTask(mContext).execute();
	}

	@Override
	public void findViews() {
		mGridView = (GridView) findViewById(R.id.grid_view);
		txtEmptyList = (TextView) findViewById(R.id.emptyView);
		txtEmptyList.setText(R.string.empty_photos);
		loadingPanel = findViewById(R.id.loadingPanel);
	}

	public void btnUploadPhotosClick(View v) {
		Intent intent = new Intent(this, UploadPhotoActivity.class);
		// The album is passed by its position in the albums grid, not by albumId.
		intent.putExtra("selectedItemPosition", selectedItemPosition);
		startActivity(intent);
	}

	/**
	 * Shows the album's photos once all pages are loaded.
	 */
	private class FetchAlbumPhotosTask extends FetchAlbumItemsTask {

		protected FetchAlbumPhotosTask(Context context) {
			super(context, "get/getAlbumPhotos", albumId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The empty text is hidden while loading so it does not show before the answer
			// arrives.
			txtEmptyList.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<JSONObject> photos) {
			super.onPostExecute(photos);
			loadingPanel.setVisibility(View.GONE);
			if (!hasError()) {
				// PhotoAdapter casts its context to an Activity to load the images.
				mGridView.setAdapter(new PhotoAdapter(MyPhotosActivity.this, photos));
			} else {
				// On error no adapter is set, so the grid stays empty.
				Util.errorbox(mContext, getError());
			}
			// An error or an empty album leaves getCount at 0 and shows the empty text. An error
			// therefore shows both the dialog and the empty text.
			txtEmptyList.setVisibility(mGridView.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
