/*
 * Opens the detail screen by clicking a row of the documents list, then checks the fields it shows
 * and the intent its view button fires. Row 1 is an image, so it is handed to a viewer with an
 * image MIME type. Row 0 is a PDF, so it goes to an online viewer with the file address
 * URL-encoded as a query parameter.
 */
package com.bellera.android.documents;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bellera.android.AppTestCase;
import com.bellera.android.R;

import org.junit.Test;

/** The document detail screen opened from the list. */
public class MyDocumentDetailActivityTest extends AppTestCase {

	/**
	 * The click only records the intent for the next screen. The test checks that intent's target
	 * class and then starts the activity itself with the same intent, so the detail screen reads
	 * exactly the extras the list put in.
	 */
	private static MyDocumentDetailActivity click(ListView list, int row) {
		list.performItemClick(null, row, row);
		Intent intent = nextActivity((Activity) list.getContext());
		assertEquals(MyDocumentDetailActivity.class.getName(), intent.getComponent().getClassName());
		return start(MyDocumentDetailActivity.class, intent);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsFieldsAndOpensImageOrOnlineViewer() throws Exception {
		ListView list = DocumentFragmentTest.documents("detail@x.com");
		MyDocumentDetailActivity detail = click(list, 1);
		assertEquals("Privacy policy", text(detail, R.id.txtDiaryTitle));
		assertEquals("03 Feb 2014", text(detail, R.id.txtDiaryDate));
		assertEquals("How your photos, videos and account data are kept.", text(detail, R.id.webViewDescription));
		detail.findViewById(R.id.btnView).performClick();
		Intent view = nextActivity(detail);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals("http://127.0.0.1:18089/files/image.png", view.getDataString());

		detail = click(list, 0);
		detail.findViewById(R.id.btnView).performClick();
		assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=http%3A%2F%2F127.0.0.1%3A18089%2Ffiles%2Fdocument.pdf",
				nextActivity(detail).getDataString());
	}
}
