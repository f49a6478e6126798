/*
 * Draws a black AColorDrawable over a 10×10 bitmap with native graphics, so real pixels are
 * rendered, then checks the centre pixel and the middle pixel of each edge.
 */
package com.melletro.re;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AColorDrawableTest {
	@Test
	public void showsItsColourInsideAWhiteOutline() {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		new AColorDrawable(RuntimeEnvironment.getApplication(), Color.BLACK).draw(new Canvas(b));
		assertEquals(Color.BLACK, b.getPixel(5, 5));
		// the 1-pixel outline lies on the canvas's edge, so the edge pixels are at least half white
		for (int edge : new int[]{b.getPixel(0, 5), b.getPixel(5, 0), b.getPixel(9, 5), b.getPixel(5, 9)}) {
			// Half white over black comes to about 0x7f per channel, so 0x7f is the lowest passing
			// value; the hex string names the failing pixel.
			assertTrue(Integer.toHexString(edge), Color.red(edge) >= 0x7f && Color.green(edge) >= 0x7f && Color.blue(edge) >= 0x7f);
		}
	}
}
