/*
 * Tests FABPlus, the floating button whose corner factories give a root button and whose up, down,
 * left and right calls make son buttons one step away. Each button is added to a RelativeLayout in
 * a bare activity, and the test reads the parent-alignment rules and, after clicks show the sons
 * and the looper runs, their laid-out edges. A second test follows the showed flag and visibility
 * through show and hide clicks, including a grandson.
 */
package com.melletro.ui;

import static com.melletro.re.CreateRenderActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FABPlusTest {
	Activity a = Robolectric.setupActivity(Activity.class);
	RelativeLayout layout = new RelativeLayout(a);

	{
		// The instance block runs after the fields above it, so the layout is the content before
		// any test adds buttons.
		a.setContentView(layout);
	}

	/**
	 * Turns the parent-alignment rules into letters in L, T, R, B order, so a corner reads as
	 * "LT", "RB" and so on.
	 */
	static String rules(FABPlus f) {
		int[] r = f.getParams().getRules();
		return "" + (r[RelativeLayout.ALIGN_PARENT_LEFT] != 0 ? "L" : "") + (r[RelativeLayout.ALIGN_PARENT_TOP] != 0 ? "T" : "")
			+ (r[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 ? "R" : "") + (r[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 ? "B" : "");
	}

	@Test
	public void cornersPlaceItAndSonsStepAwayOneAtATime() {
		FABPlus lt = FABPlus.getLeftTop(a, null), rt = FABPlus.getRightTop(a, null);
		FABPlus lb = FABPlus.getLeftBottom(a, null), rb = FABPlus.getRightBottom(a, null);
		assertEquals("LT", rules(lt));
		assertEquals("TR", rules(rt));
		assertEquals("LB", rules(lb));
		assertEquals("RB", rules(rb));
		assertEquals(FABPlus.SIZE + FABPlus.SPACING, FABPlus.ONE);
		// SIZE is DPSIZE converted with UI.dptpx, so it follows the screen density.
		assertEquals(new UI(a).dptpx(FABPlus.DPSIZE), FABPlus.SIZE);

		// Repeated calls step further away: lt.down() twice gives one and two steps below the
		// corner, and rb.up() twice gives one and two steps above.
		FABPlus[] laid = {lt, lt.down(), lt.down(), lt.right(), rb, rb.up(), rb.up(), rb.left(), lb.up(), rt.left()};
		for (FABPlus f : laid) f.addTo(layout);
		// Sons start hidden, so each root is clicked to show them before the layout is measured.
		for (FABPlus f : new FABPlus[]{lt, rb, lb, rt}) f.performClick();
		idle();
		int w = layout.getWidth(), h = layout.getHeight(), s = FABPlus.SPACING, one = FABPlus.ONE;
		// Each corner button sits SPACING from its two edges, and each son is ONE further out per
		// step.
		assertEquals(s, lt.getLeft());
		assertEquals(s, lt.getTop());
		assertEquals(s + one, laid[1].getTop());
		assertEquals(s + 2 * one, laid[2].getTop());
		assertEquals(s + one, laid[3].getLeft());
		assertEquals(w - s, rb.getRight());
		assertEquals(h - s, rb.getBottom());
		assertEquals(h - s - one, laid[5].getBottom());
		assertEquals(h - s - 2 * one, laid[6].getBottom());
		assertEquals(w - s - one, laid[7].getRight());
		assertEquals(h - s - one, laid[8].getBottom());
		assertEquals(w - s - one, laid[9].getRight());
		// a button inflated from a layout gives its sons no rules
		new FABPlus(a, null).up().addTo(layout);
	}

	@Test
	public void clicksShowAndHideTheSonsAndGrandsons() {
		FABPlus root = FABPlus.getLeftBottom(a, null);
		FABPlus son = root.up(), grandson = son.right();
		for (FABPlus f : new FABPlus[]{root, son, grandson}) f.addTo(layout);
		assertEquals(View.GONE, son.getVisibility());
		root.performClick();
		assertEquals(View.VISIBLE, son.getVisibility());
		son.performClick();
		assertEquals(View.VISIBLE, grandson.getVisibility());

		// Hiding clears showed at once on the root and its son, while the visibility turns GONE
		// only after the looper has run for a second.
		root.performClick();
		assertFalse(root.showed);
		assertFalse(son.showed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, son.getVisibility());
		assertEquals(View.GONE, grandson.getVisibility());
		root.performClick();
		assertTrue(root.showed);
		assertEquals(View.VISIBLE, son.getVisibility());
	}
}
