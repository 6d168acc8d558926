/*
 * Binds photo entries, held as JSON objects, to rows that each show one image loaded by URL
 * through a shared ImageLoader. Every position, including 0, loads its image. The loader's
 * listener hides the row's spinner, which getView stores on the image view under the imgAlbum key.
 * A second list, originalData, is kept alongside the adapter's own list.
 */
package com.bellera.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bellera.android.R;
import com.bellera.android.utils.ImageLoader;

import java.util.ArrayList;

import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAdapter extends ArrayAdapter<JSONObject> {

	private Context context;
	private ArrayList<JSONObject> originalData;
	private LayoutInflater inflater;
	private ImageLoader loader;

	public PhotoAdapter(Context context, ArrayList<JSONObject> data) {
		super(context, R.layout.row_myphotos, data);
		this.context = context;
		// A separate list holding the same entry objects; add appends to both so they stay the
		// same length.
		this.originalData = new ArrayList<JSONObject>(data);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		loader = new ImageLoader(context, ImageLoader.Quality.HIGH);
		loader.setManageBitmapListener(new ImageLoader.ManageBitmap() {

			@Override
			public void onImageSet(ImageView imageView, Bitmap bitmap) {
				ProgressBar pb = (ProgressBar) imageView.getTag(R.id.imgAlbum);
				pb.setVisibility(View.GONE);

			}
		});
	}

	private class ViewHolder {
		public ImageView imgView;
		public ProgressBar pbImageLoading;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater
					.inflate(R.layout.row_myphotos, parent, false);
			viewHolder.imgView = (ImageView) convertView
					.findViewById(R.id.imgView);
			viewHolder.pbImageLoading = (ProgressBar) convertView
					.findViewById(R.id.pbImageLoading);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		JSONObject data = getItem(position);

		try {
			String imageURL = data.getString("image");
			// The URL goes in the plain tag and the spinner under the imgAlbum key before the load
			// starts, so the listener can reach the spinner.
			viewHolder.imgView.setTag(imageURL);
			viewHolder.imgView.setTag(R.id.imgAlbum, viewHolder.pbImageLoading);
			// Requires the adapter's context to be an Activity, or this cast throws.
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
		originalData.add(object);
	}
	
}
