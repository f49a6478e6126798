/*
 * Runs AboutActivity through setup and checks three things: its text view shows AboutActivity.bs
 * decoded with the default charset, that text is not empty, and the toolbar title is the app name
 * with exactly one white ForegroundColorSpan.
 */
package com.melletro.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsTheStoredTextUnderAWhiteTitle() {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		assertEquals(new String(AboutActivity.bs), a.tv.getText().toString());
		assertTrue(a.tv.getText().length() > 0);
		// The cast fails unless the title was set as styled text.
		Spanned title = (Spanned) a.getSupportActionBar().getTitle();
		ForegroundColorSpan[] spans = title.getSpans(0, title.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(Color.WHITE, spans[0].getForegroundColor());
		assertEquals(a.getString(R.string.app_name), title.toString());
	}
}
