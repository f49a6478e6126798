/*
 * Checks that ViewLoader.load wires an activity from its annotations once the content view is set.
 * BoundActivity fills a field by view id through @VID, binds a click by id through @VBindClick,
 * and binds one by id name through @VOnClick. The test clicks both views and checks the counter
 * and the view that was received.
 */
package com.melletro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.melletro.re.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewLoaderTest {
	public static class BoundActivity extends Activity {
		@VID(R.id.con)
		LinearLayout con;
		int bound;
		View named;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			// load comes after setContentView, since the annotated ids are looked up in the loaded
			// layout.
			ViewLoader.load(this);
		}

		@VBindClick(R.id.con)
		void bound() {
			bound++;
		}

		/**
		 * The id is given as a name string here, and the method is private and takes the clicked
		 * view.
		 */
		@VOnClick("gamecon")
		private void named(View v) {
			named = v;
		}
	}

	@Test
	public void fillsFieldsAndBindsBothClickAnnotations() {
		BoundActivity a = Robolectric.setupActivity(BoundActivity.class);
		assertSame(a.findViewById(R.id.con), a.con);
		a.con.performClick();
		assertEquals(1, a.bound);
		View gamecon = a.findViewById(R.id.gamecon);
		gamecon.performClick();
		assertSame(gamecon, a.named);
	}
}
