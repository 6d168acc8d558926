package com.bellera.android.myvideos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.Api;
import com.bellera.android.R;
import com.bellera.android.adapter.VideoAdapter;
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
 * Videos of one album, opened from MyVideoAlbumFragment with "albumId" and "selectedItemPosition".
 * The videos are kept in Constant.listVideos, which MyVideoViewActivity plays from; the upload
 * button opens UploadVideoActivity with this album preselected.
 */
public class MyVideosActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private GridView gridVideos;
	private TextView txtEmptyList;
	private View loadingPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_videos);
		setActionBar(getString(R.string.title_videos), R.drawable.ic_back, true);
		mContext = this;
		findViews();
		new FetchAlbumVideosTask(mContext).execute(getIntent().getIntExtra("albumId", 0));
	}

	@Override
	public void findViews() {
		gridVideos = (GridView) findViewById(R.id.grid_view);
		gridVideos.setOnItemClickListener(this);
		loadingPanel = findViewById(R.id.loadingPanel);
		txtEmptyList = (TextView) findViewById(R.id.emptyView);
		txtEmptyList.setText(R.string.empty_videos);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, MyVideoViewActivity.class);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	public void btnUploadVideosClick(View v) {
		Intent intent = new Intent(this, UploadVideoActivity.class);
		intent.putExtra("selectedItemPosition", getIntent().getIntExtra("selectedItemPosition", 0));
		startActivity(intent);
	}

	/**
	 * Loads every page of the album's videos into Constant.listVideos, asking for the next page
	 * while the answer's current page is below its total. Code -1 only means an empty album.
	 */
	private class FetchAlbumVideosTask extends BaseTask<Integer, Void, Void> {

		protected FetchAlbumVideosTask(Context context) {
			super(context, null, null, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Constant.listVideos = new ArrayList<JSONObject>();
			loadingPanel.setVisibility(View.VISIBLE);
			txtEmptyList.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Integer... albumIds) {
			int page = 0;
			int totalPages = 1;
			String userID = Constant.db.getCustomData(Constant.KEY_USER_ID);
			while (!hasError() && page < totalPages) {
				try {
					JSONObject para = new JSONObject();
					para.put("token", getString(R.string.web_token));
					para.put("userid", userID);
					para.put("album_id", String.valueOf(albumIds[0]));
					para.put("page", String.valueOf(page + 1));
					JSONObject objRequest = new JSONObject();
					objRequest.put("request", "get/getAlbumVideos");
					objRequest.put("para", para);
					Logger.LOG("ALBUM-VIDEOS-REQUEST: %s", objRequest.toString());
					HttpResponse response = JSONUtil.getInstance().request(getString(R.string.web_url), objRequest);
					JSONObject jsonRes = new JSONObject(Util.inputStreamToString(response.getEntity().getContent()));
					Logger.LOG("ALBUM-VIDEOS-RESPONSE: %s", jsonRes.toString());
					JSONObject error = jsonRes.optJSONObject("error");
					if (error == null) {
						JSONArray jsonVideos = jsonRes.getJSONArray(Api.DATA);
						for (int i = 0; i < jsonVideos.length(); i++) {
							Constant.listVideos.add(jsonVideos.getJSONObject(i));
						}
						page = jsonRes.getInt(Api.CURRENT_PAGE);
						totalPages = jsonRes.getInt(Api.TOTAL_PAGES);
					} else if (error.getInt("code") == -1) {
						// No videos in this album: nothing to report.
						break;
					} else {
						setError(JSONUtil.getError(error));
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
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingPanel.setVisibility(View.GONE);
			if (hasError()) {
				Util.errorbox(mContext, getError());
			} else if (Constant.listVideos.size() > 0) {
				gridVideos.setAdapter(new VideoAdapter(MyVideosActivity.this, Constant.listVideos));
			}
			txtEmptyList.setVisibility(gridVideos.getAdapter() == null ? View.VISIBLE : View.GONE);
		}
	}
}
