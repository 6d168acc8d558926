/*
 * Binds album entries, held as JSON objects, to rows showing a title and a cover image. Position 0
 * is shown as an add-album tile with a fixed centred icon. Every other row loads its cover URL
 * through one shared ImageLoader and shows a spinner until the loader's listener hides it.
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
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.utils.ImageLoader;
import com.bellera.android.utils.Logger;

import java.util.ArrayList;

import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsAdapter extends ArrayAdapter<JSONObject> {

	private Context context;
	private LayoutInflater inflater;
	private ImageLoader loader;

	public AlbumsAdapter(Context context, ArrayList<JSONObject> data) {
		super(context, R.layout.row_albums, data);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The listener finds the row's spinner through the imgAlbum-keyed tag that getView sets
		// before each load.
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
		public TextView txtAlbumTitle;
		public ProgressBar pbImageLoading;
		public ImageView imgAlbum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// New rows are inflated with the parent for layout but not attached; recycled rows return
		// their holder from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_albums, parent, false);
			viewHolder.imgAlbum = (ImageView) convertView
					.findViewById(R.id.imgAlbum);
			viewHolder.txtAlbumTitle = (TextView) convertView
					.findViewById(R.id.txtTitle);
			viewHolder.pbImageLoading = (ProgressBar) convertView
					.findViewById(R.id.pbImageLoading);
			convertView.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		JSONObject data = getItem(position);

		// Row 0 also reads photo_album_title; a missing key only skips the title.
		try {
			viewHolder.txtAlbumTitle.setText(data
					.getString("photo_album_title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Row 0 hides the spinner and shows the add icon centred instead of a cover, starting
			// no load.
			if (position == 0) {
				Logger.LOG("=====> Position => %d ====> Size => %d",
						position, getCount());
				viewHolder.pbImageLoading.setVisibility(View.GONE);
				viewHolder.imgAlbum.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.add_album));
				viewHolder.imgAlbum.setScaleType(ImageView.ScaleType.CENTER);
			} else {
				String imageURL = data.getString("album_image_mobile");
				// A recycled row-0 view comes with the spinner hidden and CENTER scale, so both are
				// reset; the listener hides the spinner once the image is set.
				viewHolder.pbImageLoading.setVisibility(View.VISIBLE);
				viewHolder.imgAlbum.setScaleType(ImageView.ScaleType.CENTER_CROP);
				System.out.println("Album photo url => " + imageURL);
				viewHolder.imgAlbum.setTag(imageURL);
				// The spinner must be tagged before DisplayImage so the listener can hide it once
				// the image is set.
				viewHolder.imgAlbum.setTag(R.id.imgAlbum,
						viewHolder.pbImageLoading);

				// Requires the adapter's context to be an Activity.
				loader.DisplayImage(imageURL, (Activity) context,
						viewHolder.imgAlbum);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
