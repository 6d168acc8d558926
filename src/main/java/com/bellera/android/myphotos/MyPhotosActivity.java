package com.bellera.android.myphotos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.adapter.PhotoAdapter;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.BaseTask;
import com.bellera.android.base.Errors;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.JSONUtil;
import com.bellera.android.utils.Logger;
import com.bellera.android.utils.Util;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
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
			title = Constant.objCurrentPhotoAlbum.optString("photo_album_title", title);
		}
		setActionBar(title, R.drawable.ic_back, true);
		mContext = this;
		albumId = getIntent().getIntExtra("albumId", 0);
		selectedItemPosition = getIntent().getIntExtra("selectedItemPosition", 0);
		findViews();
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
		intent.putExtra("selectedItemPosition", selectedItemPosition);
		startActivity(intent);
	}

	/**
	 * Requests page after page of the album's photos until the server's current page reaches its
	 * total pages. Error code -1 means the album has no photos and is not reported.
	 */
	private class FetchAlbumPhotosTask extends BaseTask<Void, Void, ArrayList<JSONObject>> {

		protected FetchAlbumPhotosTask(Context context) {
			super(context, null, null, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			txtEmptyList.setVisibility(View.GONE);
			loadingPanel.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<JSONObject> doInBackground(Void... params) {
			ArrayList<JSONObject> photos = new ArrayList<JSONObject>();
			int currentPage = 0;
			int totalPages = 1;
			try {
				while (!hasError() && currentPage < totalPages) {
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/getAlbumPhotos");
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", Constant.db.getCustomData(Constant.KEY_USER_ID));
					para.put("album_id", String.valueOf(albumId));
					para.put("page", String.valueOf(currentPage + 1));
					objRequest.put("para", para);
					Logger.LOG("ALBUM-PHOTOS-REQUEST: %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("ALBUM-PHOTOS-RESPONSE: %s", jsonRes.toString());
					if (jsonRes.has("error")) {
						JSONObject error = jsonRes.getJSONObject("error");
						if (error.getInt("code") != -1) {
							setError(JSONUtil.getError(error));
						}
						break;
					}
					JSONArray jsonPhotos = jsonRes.getJSONArray(Api.DATA);
					for (int i = 0; i < jsonPhotos.length(); i++) {
						photos.add(jsonPhotos.getJSONObject(i));
					}
					currentPage = jsonRes.getInt(Api.CURRENT_PAGE);
					totalPages = jsonRes.getInt(Api.TOTAL_PAGES);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				setError(Errors.HTTP_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				setError(Errors.HTTP_ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
				setError(Errors.HTTP_ERROR);
			}
			return photos;
		}

		@Override
		protected void onPostExecute(ArrayList<JSONObject> photos) {
			super.onPostExecute(photos);
			loadingPanel.setVisibility(View.GONE);
			if (!hasError()) {
				// PhotoAdapter casts its context to an Activity to load the images.
				mGridView.setAdapter(new PhotoAdapter(MyPhotosActivity.this, photos));
			} else {
				Util.errorbox(mContext, getError());
			}
			txtEmptyList.setVisibility(mGridView.getCount() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
