/*
 * Builds AdapterMyDiary on a plain activity with an add row and one entry, then checks each row's
 * texts. The first row shows its title, the description hint and today's date. The second shows
 * its title, its description with the markup rendered away, and its event date as day, short month
 * and year. It also carries its image URL as the ImageView tag, and the test waits for the image
 * to load and the spinner to be gone.
 */
package com.bellera.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The diary rows. */
public class AdapterMyDiaryTest extends AppTestCase {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsAddRowThenEntries() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String url = "http://127.0.0.1:18089/files/image.png";
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		data.add(new JSONObject().put("title", "Add entry"));
		data.add(new JSONObject().put("title", "Beach").put("desc", "Sunny <b>day</b>")
				.put("diary_event_date", "2014-03-05 10:20:00").put("tagged_image_url", url));
		AdapterMyDiary adapter = new AdapterMyDiary(activity, data);
		FrameLayout parent = new FrameLayout(activity);

		// Position 0 is treated as the add row, even though its JSON has only a title.
		View add = adapter.getView(0, null, parent);
		assertEquals("Add entry", text(add, R.id.txtMyDiaryTitle));
		assertEquals(activity.getString(R.string.hint_description), text(add, R.id.txtMyDiaryDescription));
		// Today's date is formatted here with the same pattern in English for comparison.
		assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()), text(add, R.id.txtMyDiaryDate));

		View row = adapter.getView(1, null, parent);
		assertEquals("Beach", text(row, R.id.txtMyDiaryTitle));
		// The bold tags are rendered rather than shown, leaving only the words.
		assertEquals("Sunny day", text(row, R.id.txtMyDiaryDescription));
		// The stored date-time is shown as day, short month name and year, with the time dropped.
		assertEquals("05 Mar 2014", text(row, R.id.txtMyDiaryDate));
		final ImageView image = (ImageView) row.findViewById(R.id.imgMyDiary);
		assertEquals(url, image.getTag());
		final View loading = row.findViewById(R.id.pbImageLoading);
		waitFor(() -> image.getDrawable() != null && loading.getVisibility() == View.GONE);
	}
}
