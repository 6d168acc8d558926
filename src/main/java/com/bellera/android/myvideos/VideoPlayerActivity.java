/*
 * Plays one video. Its URL is the "video" field of a JSON string passed in the "video" extra, and
 * its "disp_caption" field is the action bar title. The action bar shows in portrait and hides in
 * landscape, both at start and on configuration changes. The progress bar stays until the player
 * is prepared, and then playback starts.
 */
package com.bellera.android.myvideos;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;

import org.json.JSONObject;

public class VideoPlayerActivity extends BaseActivity {

	public VideoView videoView;
	public ProgressBar progressBar;
	
	boolean isActionBarVisible;
	
	JSONObject objVideo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.row_myvideos_viewer);
		
		videoView= (VideoView)findViewById(R.id.videoView);
		progressBar= (ProgressBar)findViewById(R.id.progressBar1);
		mContext = this;
		String videoURL = null;
		
		try {
			// -- Get intent object and set value to objVideo
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// A missing extra or bad JSON leaves objVideo or videoURL null; the screen still
			// opens, just without a video source.
			objVideo = new JSONObject(bundle.getString("video"));
			videoURL = objVideo.getString("video");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			
			int orientation = getResources().getConfiguration().orientation;
			
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isActionBarVisible = false;
			}else{
				isActionBarVisible = true;
			}
			
			setActionBar(objVideo != null ? objVideo.optString("disp_caption") : "", R.drawable.ic_back,
					isActionBarVisible);
		} catch (Exception jsonEx) {

		}
		// Only a non-empty URL is set as the source.
		if(videoURL!=null && !videoURL.equals(""))
			videoView.setVideoURI(Uri.parse(videoURL));
		
		videoView.setMediaController(new MediaController(mContext));
		videoView.requestFocus();
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.INVISIBLE);
				
				videoView.start();
			}
		});
	}
	
	/**
	 * Runs only for changes the activity handles itself, and applies the same orientation rule for
	 * the action bar as onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			try {
				setActionBar(objVideo != null ? objVideo.optString("disp_caption") : "", R.drawable.ic_back,
						false);
			} catch (Exception jsonEx) {

			}
		}else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			try {
				setActionBar(objVideo != null ? objVideo.optString("disp_caption") : "", R.drawable.ic_back,
						true);
			} catch (Exception jsonEx) {

			}
		}
	}

}
