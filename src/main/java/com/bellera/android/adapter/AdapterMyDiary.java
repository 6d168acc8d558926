/*
 * Binds diary entries, held as JSON objects, to list rows. getView reuses inflated rows through a
 * ViewHolder and fills title, HTML description and a reformatted event date from each entry.
 * Position 0 is then turned into an add-entry row with a fixed icon, hint text and today's date.
 * Other rows load their tagged image through a shared ImageLoader, whose listener hides the
 * spinner that getView stored on the image view under a keyed tag.
 */
package com.bellera.android.adapter;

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
import java.util.Calendar;

import org.holoeverywhere.widget.ProgressBar;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMyDiary extends ArrayAdapter<JSONObject> {

	private Context context;
	private ArrayList<JSONObject> originalData;
	private LayoutInflater inflater;
	private ImageLoader loader;

	public AdapterMyDiary(Context context, ArrayList<JSONObject> data) {
		super(context, R.layout.row_mydiary, data);
		this.context = context;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One loader serves all rows. Its listener looks up the spinner by the imgMyDiary key, so
		// each image view must carry that tag before DisplayImage is called.
		loader = new ImageLoader(context, ImageLoader.Quality.HIGH);
		loader.setManageBitmapListener(new ImageLoader.ManageBitmap() {

			@Override
			public void onImageSet(ImageView imageView, Bitmap bitmap) {
				ProgressBar pb = (ProgressBar) imageView
						.getTag(R.id.imgMyDiary);
				pb.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Fresh rows are inflated and their child views looked up once; recycled rows bring their
		// holder back from the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_mydiary, null);
			holder.imgDiaryImage = (ImageView) convertView
					.findViewById(R.id.imgMyDiary);
			holder.txtDiaryTitle = (TextView) convertView
					.findViewById(R.id.txtMyDiaryTitle);
			holder.txtDiaryDate = (TextView) convertView
					.findViewById(R.id.txtMyDiaryDate);
			holder.txtDiaryDesc = (TextView) convertView
					.findViewById(R.id.txtMyDiaryDescription);
			holder.pbImageLoading = (ProgressBar) convertView
					.findViewById(R.id.pbImageLoading);
			holder.layoutRowDiary = convertView
					.findViewById(R.id.layoutRowDiary);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JSONObject data = getItem(position);

		// Each field has its own try, so a missing key skips only that field and the rest still
		// bind.
		try {
			holder.txtDiaryTitle.setText(data.getString("title"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String desc = data.getString("desc");
			holder.txtDiaryDesc.setText(Html.fromHtml(desc));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The server value is parsed with the full date-time pattern and shown as day, short
			// month and year.
			String diaryDate = data.getString("diary_event_date");
			// date
			holder.txtDiaryDate.setText(DateUtils.formatDate(
					"dd MMM yyyy",
					DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", diaryDate)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Row 0 is the add-entry row: its title still comes from the data, but its description
			// and date are overwritten with the hint and today's date.
			if (position == 0) {
				holder.imgDiaryImage.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.add_album));
				holder.imgDiaryImage.setScaleType(ImageView.ScaleType.CENTER);
				holder.pbImageLoading.setVisibility(View.GONE);
				holder.layoutRowDiary.setBackgroundColor(context.getResources()
						.getColor(R.color.lavender));

				holder.txtDiaryDesc.setText(context
						.getString(R.string.hint_description));

				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DATE);

				// Calendar.MONTH is zero-based, hence +1. For the fifth day of the third month the
				// string ends in -3-5, unpadded, before it is parsed with yyyy-MM-dd.
				String curDate = year + "-" + (month + 1) + "-" + day;
				holder.txtDiaryDate.setText(DateUtils.formatDate(
						"dd MMM yyyy",
						DateUtils.parseDate("yyyy-MM-dd", curDate)));

			} else {
				// Other rows restore the selector background that row 0 replaces with a flat
				// colour.
				holder.layoutRowDiary.setBackgroundDrawable(context
						.getResources().getDrawable(
								R.drawable.listview_selector));
				String imageURL = data.getString("tagged_image_url");
				holder.imgDiaryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The URL goes in the plain tag and the spinner under the imgMyDiary key, both
				// before DisplayImage, so the listener can find the spinner.
				holder.imgDiaryImage.setTag(imageURL);
				holder.imgDiaryImage.setTag(R.id.imgMyDiary,
						holder.pbImageLoading);

				// The adapter's context must be an Activity, or this cast throws.
				loader.DisplayImage(imageURL, (Activity) context,
						holder.imgDiaryImage);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgDiaryImage;
		TextView txtDiaryTitle, txtDiaryDate, txtDiaryDesc;
		ProgressBar pbImageLoading;
		View layoutRowDiary;
	}

}
