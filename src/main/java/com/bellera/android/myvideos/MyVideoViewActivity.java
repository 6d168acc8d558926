/*
 * Shows the videos held in the shared Constant.listVideos one per page in a swipeable ViewFlow,
 * starting at the index passed in the "position" extra. findViews binds VideoAdapter to the flow,
 * adds the page indicator and selects the start page. Each page loads its video URL into a
 * VideoView, which starts playing once prepared.
 */
package com.bellera.android.myvideos;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.utils.Constant;
import com.bellera.view.TextChangedCustom;
import com.bellera.view.ViewFlow;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyVideoViewActivity extends BaseActivity{

	private ViewFlow viewFlow;
	private ArrayList<JSONObject> listVideos;
	private int position;
	private VideoAdapter videoAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myphotos_viewer);
        setActionBar(getString(R.string.title_videos),R.drawable.ic_back,true);
        // mContext is set before findViews because VideoAdapter builds each page's MediaController
        // from it.
        mContext = this;
        findViews();
    }
	
	@Override
	public void findViews() {
		super.findViews();
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		Bundle bundle = getIntent().getExtras();
		// Without extras the list stays null and the flow gets no adapter, so the screen stays
		// empty.
		if (bundle != null) {
			listVideos = Constant.listVideos;
			position = bundle.getInt("position");
		}
		if (listVideos != null && listVideos.size() > 0) {
			videoAdapter = new VideoAdapter(this, listVideos);
			viewFlow.setAdapter(videoAdapter);
			TextChangedCustom indic = (TextChangedCustom) findViewById(R.id.viewflowindic);
			viewFlow.setFlowIndicator(indic);
			viewFlow.setSelection(position);
		}
	}
	
	public class VideoAdapter extends ArrayAdapter<JSONObject> {

		private LayoutInflater mInflater;
		private ArrayList<JSONObject> originalData = null;

		public VideoAdapter(Context context, ArrayList<JSONObject> data) {
			super(context, R.layout.row_myvideos_viewer, data);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// getView reads from this copy, taken once at construction.
			this.originalData = new ArrayList<JSONObject>(data);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder = null;

			// Pages are recycled through a ViewHolder stored in the view's tag, so the views are
			// looked up only when a page is first inflated.
			if (view == null) {
				view = mInflater.inflate(R.layout.row_myvideos_viewer, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.videoView = (VideoView) view.findViewById(R.id.videoView);
				viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			/*** Setting video here ******/
			try {
				final String url = originalData.get(position).getString("video");
				// The spinner is shown again on reuse because a recycled page may have hidden it
				// after its earlier video was prepared.
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				viewHolder.videoView.setVideoURI(Uri.parse(url));
				viewHolder.videoView.setMediaController(new MediaController(mContext));
				viewHolder.videoView.requestFocus();
				
				// A final copy of the holder is needed for the anonymous listener, which hides the
				// spinner and starts playback once the media is prepared.
				final ViewHolder holder = viewHolder;
				viewHolder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						holder.progressBar.setVisibility(View.INVISIBLE);
						holder.videoView.start();
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		private class ViewHolder {
			public VideoView videoView;
			public ProgressBar progressBar;
		}
	}
}
