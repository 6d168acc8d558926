/*
 * Binds video entries, held as JSON objects, to rows that show a thumbnail loaded from each
 * entry's video_image URL through one ImageLoader. No listener or spinner is involved. add keeps a
 * second list, originalData, in step with the adapter's own.
 */
package com.bellera.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bellera.android.R;
import com.bellera.android.utils.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdapter extends ArrayAdapter<JSONObject> {

	private Context context;
	private ArrayList<JSONObject> originalData;
	private LayoutInflater inflater;
	private ImageLoader loader;

	public VideoAdapter(Context context, ArrayList<JSONObject> data) {
		super(context, R.layout.row_videos, data);
		this.context = context;
		// Holds the same entry objects as the adapter list; only add writes to both.
		originalData = new ArrayList<JSONObject>(data);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loader = new ImageLoader(context, ImageLoader.Quality.HIGH);
	}

	private class ViewHolder {
		public ImageView imgView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_videos, parent, false);
			viewHolder.imgView = (ImageView) convertView
					.findViewById(R.id.imgView);

			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();
		JSONObject data = getItem(position);

		try {
			String imageURL = data.getString("video_image");
			viewHolder.imgView.setTag(imageURL);

			// The adapter's context must be an Activity, or this cast throws. Every position, 0
			// included, loads a thumbnail.
			loader.DisplayImage(imageURL, (Activity) context,
					viewHolder.imgView);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	@Override
	public void add(JSONObject object) {
		super.add(object);
		// Keeps originalData the same length as the adapter list after each append.
		originalData.add(object);
	}
}
