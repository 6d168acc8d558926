/*
 * Shows one album's videos. onCreate starts FetchAlbumVideosTask with the intent's albumId, and
 * the task loads every page of "get/getAlbumVideos". On completion the list is stored in
 * Constant.listVideos and bound to the grid. A tap sends only the tapped position to
 * MyVideoViewActivity, which reads the video from that shared list.
 */
package com.bellera.android.myvideos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.adapter.VideoAdapter;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.base.FetchAlbumItemsTask;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.Util;

import java.util.ArrayList;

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
		// A missing albumId extra gives 0.
		new FetchAlbumVideosTask(mContext, getIntent().getIntExtra("albumId", 0)).execute();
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
		// Only the index is sent, so Constant.listVideos must still hold this grid's items in the
		// same order when the player reads it.
		intent.putExtra("position", position);
		startActivity(intent);
	}

	public void btnUploadVideosClick(View v) {
		Intent intent = new Intent(this, UploadVideoActivity.class);
		// Forwards the grid position received from MyVideoAlbumFragment unchanged.
		intent.putExtra("selectedItemPosition", getIntent().getIntExtra("selectedItemPosition", 0));
		startActivity(intent);
	}

	/**
	 * Keeps the album's videos in Constant.listVideos and shows them once all pages are loaded.
	 */
	private class FetchAlbumVideosTask extends FetchAlbumItemsTask {

		protected FetchAlbumVideosTask(Context context, int albumId) {
			super(context, "get/getAlbumVideos", albumId);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingPanel.setVisibility(View.VISIBLE);
			txtEmptyList.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(ArrayList<JSONObject> videos) {
			super.onPostExecute(videos);
			// Assigned before any check, so listVideos is replaced even on error, with whatever
			// pages were loaded before it.
			Constant.listVideos = videos;
			loadingPanel.setVisibility(View.GONE);
			if (hasError()) {
				Util.errorbox(mContext, getError());
			} else if (Constant.listVideos.size() > 0) {
				gridVideos.setAdapter(new VideoAdapter(MyVideosActivity.this, Constant.listVideos));
			}
			// A null adapter means an error or an empty album, and either case shows the empty
			// text.
			txtEmptyList.setVisibility(gridVideos.getAdapter() == null ? View.VISIBLE : View.GONE);
		}
	}
}
