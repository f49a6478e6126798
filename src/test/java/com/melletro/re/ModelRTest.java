/*
 * Tests ModelR's saving, loading, export and per-box texture cutting on small hand-built models.
 * sample() builds a 16×8 red skin with one blue pixel, two head boxes and one leftLeg box.
 * describe() turns boxes into comparable strings of parent, index, position, size and UV. Most
 * tests compare ModelR's output against these strings or against exact pixel arrays.
 */
package com.melletro.re;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRTest {

	/**
	 * Copies every pixel row by row into one array, so two bitmaps compare with assertArrayEquals.
	 */
	static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/**
	 * Lists each box's part, index, position, lengths and UV origin, joined by ';', so two box
	 * lists compare as one string.
	 */
	static String describe(List<Box> boxs) {
		StringBuilder sb = new StringBuilder();
		for (Box b : boxs) {
			sb.append(Arrays.asList(b.parent, b.index, b.x, b.y, b.z, b.xl, b.yl, b.zl, b.uvx, b.uvy)).append(';');
		}
		return sb.toString();
	}

	/** A model with a marked skin and boxes in head and leftLeg. */
	static ModelR sample() {
		ModelR m = new ModelR(16, 8, Color.RED);
		m.skin.setPixel(3, 2, Color.BLUE);
		// Adding through getPart sets each box's part and its index within that part, as
		// addGivesEachBoxOfAPartItsOwnIndex checks.
		m.getPart(Part.Type.head).add(new Box(1, 2, 3, 4, 5, 6, null));
		Box second = new Box(-1, 0, 7, 2, 2, 2, null);
		second.uvx = 5;
		second.uvy = 1;
		m.getPart(Part.Type.head).add(second);
		m.getPart(Part.Type.leftLeg).add(new Box(0, -4, 0, 1, 3, 1, null));
		return m;
	}

	@Test
	public void reRoundTripKeepsSkinAndBoxesInTheirParts() throws Exception {
		ModelR m = sample();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m.output(out, ModelR.OutputFormat.RE);

		// The RE output is read back through DataUtils.readParcel, so the two must agree on the
		// stream format.
		ModelR back = (ModelR) DataUtils.readParcel(new ByteArrayInputStream(out.toByteArray()));

		assertArrayEquals(pixels(m.skin), pixels(back.skin));
		// The loaded skin has to stay editable, since later tests and the editor paint into it.
		assertTrue(back.skin.isMutable());
		assertEquals(describe(m.getPart(Part.Type.head).boxs), describe(back.getPart(Part.Type.head).boxs));
		assertEquals(describe(m.getPart(Part.Type.leftLeg).boxs), describe(back.getPart(Part.Type.leftLeg).boxs));
		assertEquals(3, back.getBoxs().size());
		// Loading rebuilds each box's map with six face bitmaps.
		for (Box b : back.getBoxs()) assertEquals(6, b.map.size());
	}

	@Test
	public void addGivesEachBoxOfAPartItsOwnIndex() {
		ModelR m = sample();
		assertEquals(0, m.getPart(Part.Type.head).boxs.get(0).index);
		assertEquals(1, m.getPart(Part.Type.head).boxs.get(1).index);
		assertEquals(0, m.getPart(Part.Type.leftLeg).boxs.get(0).index);
		assertSame(Part.Type.leftLeg, m.getPart(Part.Type.leftLeg).boxs.get(0).parent);
	}

	@Test
	public void jsonAndSkinOutputsReadBack() throws Exception {
		ModelR m = sample();
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		m.output(json, ModelR.OutputFormat.JSON);
		JSONObject geometry = new JSONObject(json.toString("UTF-8")).getJSONObject("geometry.model");
		assertEquals(16, geometry.getInt("texturewidth"));
		assertEquals(8, geometry.getInt("textureheight"));
		JSONArray bones = geometry.getJSONArray("bones");
		assertEquals(2, bones.length());
		assertEquals("head", bones.getJSONObject(0).getString("name"));
		// Cube 1 of the head bone is the second sample box, whose origin, size and UV appear
		// unchanged in the JSON.
		JSONObject cube = bones.getJSONObject(0).getJSONArray("cubes").getJSONObject(1);
		assertEquals("[-1,0,7]", cube.getJSONArray("origin").toString());
		assertEquals("[2,2,2]", cube.getJSONArray("size").toString());
		assertEquals("[5,1]", cube.getJSONArray("uv").toString());
		assertEquals("leftLeg", bones.getJSONObject(1).getString("name"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		m.output(png, ModelR.OutputFormat.SKIN);
		Bitmap skin = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		assertArrayEquals(pixels(m.skin), pixels(skin));
		// The skin format's file suffix is png.
		assertEquals("png", ModelR.OutputFormat.SKIN.getAfter());
	}

	@Test
	public void boxTextureCutsTheUnfoldedLayout() {
		ModelR m = new ModelR(12, 8, Color.TRANSPARENT);
		// each pixel's colour tells its place
		for (int x = 0; x < 12; x++)
			for (int y = 0; y < 8; y++) m.skin.setPixel(x, y, Color.argb(255, x, y, 0));
		Box b = new Box(0, 0, 0, 3, 2, 1, Part.Type.body);
		b.uvx = 1;
		// Each face is cut at an offset built from the lengths w = xl, h = yl and d = zl from the
		// UV origin (uvx, uvy).
		HashMap<String, Bitmap> t = m.getBoxTexture(b);
		// w 3, h 2, d 1 at (1, 0)
		assertCut(t.get("up"), 2, 0, 3, 1);
		assertCut(t.get("down"), 5, 0, 3, 1);
		// The side row starts at uvy + d = 1: front is d wide at uvx = 1, right is w wide at 2,
		// back is d wide at 5, and left is w wide at 6.
		assertCut(t.get("front"), 1, 1, 1, 2);
		assertCut(t.get("right"), 2, 1, 3, 2);
		assertCut(t.get("back"), 5, 1, 1, 2);
		assertCut(t.get("left"), 6, 1, 3, 2);

		// a length of 0 is one pixel thick, and what lies past the skin is transparent
		Box edge = new Box(0, 0, 0, 4, 3, 0, Part.Type.body);
		edge.uvx = 9;
		edge.uvy = 6;
		t = m.getBoxTexture(edge);
		assertEquals(1, t.get("up").getHeight());
		assertEquals(1, t.get("front").getWidth());
		Bitmap right = t.get("right");
		// With zl 0, the offsets use 0 while the sizes are at least 1, so right starts at (9, 6)
		// and is 4 by 3, and its pixel (1, 1) reads skin (10, 7).
		assertEquals(Color.argb(255, 10, 7, 0), right.getPixel(1, 1));
		// Pixel (3, 1) would read skin (12, 7), past the 12-pixel width, and pixel (1, 2) would
		// read (10, 8), past the 8-pixel height; both come out transparent.
		assertEquals(Color.TRANSPARENT, right.getPixel(3, 1));
		assertEquals(Color.TRANSPARENT, right.getPixel(1, 2));
	}

	/**
	 * Checks that a cut face is w by h and that each of its pixels carries the colour of skin (x +
	 * i, y + j), as set by the colour-coded skin.
	 */
	static void assertCut(Bitmap b, int x, int y, int w, int h) {
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
		for (int i = 0; i < w; i++)
			for (int j = 0; j < h; j++) assertEquals(Color.argb(255, x + i, y + j, 0), b.getPixel(i, j));
	}

	@Test
	public void setParentRemoveUpdateAndCopy() {
		ModelR m = sample();
		Box leg = m.getPart(Part.Type.leftLeg).boxs.get(0);
		// A copy keeps every field that describe lists.
		assertEquals(describe(Arrays.asList(leg)), describe(Arrays.asList(leg.copy())));
		Box b = m.getPart(Part.Type.head).boxs.get(0);
		b.ld = true;
		m.setParent(b, Part.Type.leftLeg);
		assertFalse(m.getPart(Part.Type.head).boxs.contains(b));
		assertTrue(m.getPart(Part.Type.leftLeg).boxs.contains(b));
		assertSame(Part.Type.leftLeg, b.parent);
		// leftLeg already held one box at index 0, so the moved box takes index 1, and its ld flag
		// is cleared.
		assertEquals(1, b.index);
		assertFalse(b.ld);

		b.ld = true;
		b.uvx = 2;
		m.skin.setPixel(2, 6, Color.GREEN);
		m.update(b);
		assertFalse(b.ld);
		// With zl 6 and uvx 2, front starts at skin (2, 6 + uvy); the green pixel reaching its (0,
		// 0) shows update recut the faces from the current skin.
		assertEquals(Color.GREEN, b.map.get("front").getPixel(0, 0));

		m.remove(b);
		// Three boxes less the removed one leaves two.
		assertEquals(2, m.getBoxs().size());
		assertFalse(m.getBoxs().contains(b));
	}
}
