/*
 * Detail screen for the document stored in `Constant.objCurrentDocument` by the list's click
 * handler. `onCreate` sets the layout and action bar, replaces `mContext` with the activity, then
 * `findViews` looks up the views and immediately calls `loadData` to fill image, name, formatted
 * date and HTML description. `btnViewClick` opens the document's download URL: image file
 * extensions go to an image viewer, and anything else goes to an online viewer page.
 */
package com.bellera.android.documents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.android.R;
import com.bellera.android.base.BaseActivity;
import com.bellera.android.utils.Constant;
import com.bellera.android.utils.DateUtils;
import com.bellera.android.utils.ImageLoader;
import com.bellera.android.utils.Logger;

import org.json.JSONException;

/**
 * This class is the Activity for listing details of the document.
 * 
 */
public class MyDocumentDetailActivity extends BaseActivity {

	private TextView txtDiaryTitle, txtDiaryDate, txtDescription;
	private ImageView imgDiary;
	private ImageLoader imgLoader;
	private int clickedDocumentPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before `findViews` looks up its views.
		setContentView(R.layout.activity_mydocument_details);
		// Shows the red bar with the back icon; tapping it finishes the activity through
		// `BaseActivity`.
		setActionBar(getString(R.string.title_document), R.drawable.ic_back,
				true);

		// `loadData` casts `mContext` to `Activity`, so the application context set by
		// `BaseActivity` is replaced here.
		mContext = this;

		imgLoader = new ImageLoader(mContext, ImageLoader.Quality.HIGH);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras the position stays 0; the value is only logged.
			clickedDocumentPosition = extras.getInt("clickedDocumentPosition");
		}
		Logger.LOG("======> Clicked diary position => %d",
				clickedDocumentPosition);
		findViews();
	}

	@Override
	public void findViews() {
		super.findViews();
		imgDiary = (ImageView) findViewById(R.id.imgDiary);
		txtDiaryTitle = (TextView) findViewById(R.id.txtDiaryTitle);
		txtDiaryDate = (TextView) findViewById(R.id.txtDiaryDate);
		txtDescription = (TextView) findViewById(R.id.webViewDescription);
		// Views are filled right after lookup, so `onCreate` must call `findViews` after
		// `setContentView`.
		loadData();
	}



	/**
	 * Method to populate the view with data.
	 */
	public void loadData() {
		try {
			// `Constant.objCurrentDocument` must be non-null; each field has its own try, so a
			// missing key leaves only that view empty.
			String imageURL = Constant.objCurrentDocument
					.getString("document_image");
			imgDiary.setTag(imageURL);
			imgLoader.DisplayImage(imageURL, (Activity) mContext, imgDiary);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			txtDiaryTitle.setText(Constant.objCurrentDocument
					.getString("name"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			String diaryDate = Constant.objCurrentDocument
					.getString("created");
			txtDiaryDate.setText(DateUtils.formatDate("dd MMM yyyy",
					DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", diaryDate)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			txtDescription.setText(Html.fromHtml(Constant.objCurrentDocument
					.getString("description")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void btnViewClick(View view) {
		// `optString` yields an empty string for a missing key, which matches no extension and
		// goes to the viewer branch.
		if (Constant.objCurrentDocument != null) {
			String url = Constant.objCurrentDocument
					.optString("document_download");
			// The extension may appear anywhere in the URL and is case-sensitive: `scan.png` opens
			// as an image, while `report.pdf` or `SCAN.PNG` goes to the viewer.
			if (url.contains(".jpg")
					|| url.contains(".jpeg")
					|| url.contains(".png")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// All three image extensions are sent with the `image/jpeg` type.
				intent.setDataAndType(Uri.parse(url), "image/jpeg");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				// Non-image documents are opened in the online document viewer
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(url)));
				startActivity(browserIntent);
			}
		}
	}

}
