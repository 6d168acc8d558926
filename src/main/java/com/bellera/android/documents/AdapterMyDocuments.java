/*
 * List adapter that turns JSON document objects into rows of `row_mydiary`, showing title, HTML
 * description, a reformatted creation date and a remote image. A `ViewHolder` stored in each row's
 * tag lets recycled rows skip view lookups. The row's progress bar is stored on its image view
 * under the key `R.id.imgMyDiary`, and the image loader's callback reads it back to hide the
 * spinner once the bitmap is set. The list given to the constructor backs the adapter, so callers
 * add to it and call `notifyDataSetChanged` to show new rows.
 */
package com.bellera.android.documents;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.utils.DateUtils;
import com.bellera.android.utils.ImageLoader;

import java.util.ArrayList;

import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMyDocuments extends ArrayAdapter<JSONObject> {
	private LayoutInflater inflater;
	private ImageLoader loader;
	private ArrayList<JSONObject> originalData;
	private Context context;

	public AdapterMyDocuments(Context context, ArrayList<JSONObject> data) {
		super(context, R.layout.row_mydiary, data);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each adapter has its own high-quality loader with a bitmap callback.
		loader = new ImageLoader(context, ImageLoader.Quality.HIGH);
		loader.setManageBitmapListener(new ImageLoader.ManageBitmap() {

			@Override
			public void onImageSet(ImageView imageView, Bitmap bitmap) {
				// Reads the progress bar that `getView` attached to this image view and hides it
				// once the image is set.
				ProgressBar progressBar = (ProgressBar) imageView
						.getTag(R.id.imgMyDiary);
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		// A null view means a new row: inflate it and cache its children; otherwise reuse the
		// recycled row's holder.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.row_mydiary, null);
			holder.imgDiaryImage = (ImageView) view
					.findViewById(R.id.imgMyDiary);
			holder.txtDiaryTitle = (TextView) view
					.findViewById(R.id.txtMyDiaryTitle);
			holder.txtDiaryDate = (TextView) view
					.findViewById(R.id.txtMyDiaryDate);
			holder.txtDiaryDesc = (TextView) view
					.findViewById(R.id.txtMyDiaryDescription);

			holder.pbImageLoading = (ProgressBar) view
					.findViewById(R.id.pbImageLoading);
			holder.layoutRowDiary = view
					.findViewById(R.id.layoutRowDiary);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		JSONObject obj = getItem(position);
		// Each field sits in its own try, so a missing key leaves only that view with whatever a
		// recycled row showed.
		try {
			holder.txtDiaryTitle.setText(obj.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String desc = obj.getString("description");
			holder.txtDiaryDesc.setText(Html.fromHtml(desc));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String diaryDate = obj.getString("created");
			// A `yyyy-MM-dd HH:mm:ss` value from the server is shown as two-digit day, short month
			// name and four-digit year.
			holder.txtDiaryDate.setText(DateUtils.formatDate("dd MMM yyyy",
					DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", diaryDate)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The selector background is reapplied on every bind.
			holder.layoutRowDiary.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.listview_selector));

			String imageURL = obj.getString("document_image");
			holder.imgDiaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The plain tag holds the URL; the keyed tag holds the progress bar that `onImageSet`
			// hides.
			holder.imgDiaryImage.setTag(imageURL);
			holder.imgDiaryImage.setTag(R.id.imgMyDiary, holder.pbImageLoading);
			// The cast requires the adapter to be built with an `Activity` context.
			loader.DisplayImage(imageURL, (Activity) context,
					holder.imgDiaryImage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Holds one row's child views so a recycled row is bound without calling `findViewById` again.
	 */
	public static class ViewHolder {
		TextView txtDiaryTitle, txtDiaryDesc, txtDiaryDate;
		View layoutRowDiary;
		ImageView imgDiaryImage;
		ProgressBar pbImageLoading;
	}

}
