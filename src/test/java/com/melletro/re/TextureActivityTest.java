/*
 * Drives TextureActivity, the screen that edits one box's unfolded texture, through its BitmapView
 * tools under native graphics. The setup in openTexture makes a 5×5×5 box on the editor's default
 * skin, opens the texture screen from the box's Pos window, and keeps the layout and its
 * BitmapView. Touches are built from bitmap pixel coordinates through bv's offset and scale. Each
 * test then reads bv.bitmap pixels or the editor's skin to check a tool's effect.
 */
package com.melletro.re;

import static com.melletro.re.CreateRenderActivityTest.answer;
import static com.melletro.re.CreateRenderActivityTest.button;
import static com.melletro.re.CreateRenderActivityTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garranor.editor.BitmapView;
import com.melletro.re.gl.ShadowAndroidGraphics;
import com.melletro.re.windows.Pos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextureActivityTest {
	/**
	 * The pen's default colour is white and the skin's base is green, so painted pixels show as
	 * WHITE over GREEN.
	 */
	static final int GREEN = Color.GREEN, WHITE = Color.WHITE, RED = Color.RED;
	CreateRenderActivity editor;
	Box box;
	TextureActivity t;
	BitmapView.BitmapLayout l;
	BitmapView bv;

	/** Opens the texture screen from the Pos window of a 5×5×5 box at UV (50, 22) on a green 64×32 skin. */
	@Before
	public void openTexture() {
		editor = CreateRenderActivityTest.create(CreateRenderActivityTest.sd("t.re"));
		Pos pos = CreateRenderActivityTest.addBlock(editor);
		box = pos.b;
		box.uvx = 50;
		box.uvy = 22;
		pos.texture.performClick();
		Intent it = shadowOf(editor).getNextStartedActivity();
		assertEquals(TextureActivity.class.getName(), it.getComponent().getClassName());
		// The intent the Pos window started is fed to a new TextureActivity, so the screen gets
		// the same extras the editor sends.
		t = Robolectric.buildActivity(TextureActivity.class, it).setup().get();
		l = t.layout;
		bv = l.bv;
		// the tool button sits whole inside the window, as BitmapLayout places it from the display
		int[] at = new int[2];
		l.root.getLocationInWindow(at);
		assertEquals(BitmapView.FABPlus.SIZE, l.root.getHeight());
		// The tool button's height must be FABPlus.SIZE, and its bottom must not pass the bottom
		// of the window.
		assertTrue(at[1] + l.root.getHeight() <= t.getWindow().getDecorView().getHeight());
	}

	void touch(int action, int px, int py) {
		// Maps bitmap pixel (px, py) to screen space as bv.xp + px × scale, plus 2 so the touch
		// lands inside the pixel's cell and not on its edge.
		bv.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bv.xp + px * bv.scale + 2, bv.yp + py * bv.scale + 2, 0));
	}

	void tap(int px, int py) {
		touch(MotionEvent.ACTION_DOWN, px, py);
		touch(MotionEvent.ACTION_UP, px, py);
	}

	/** Down at the first pixel, moves on it and to the second, up there. */
	void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	int px(int x, int y) {
		return bv.bitmap.getPixel(x, y);
	}

	@Test
	public void cutsTheBoxRegionAndSavesItIntoTheSkin() {
		// A 5×5×5 box unfolds to 2 × (5 + 5) = 20 by 5 + 5 = 10 pixels.
		assertEquals(20, bv.bitmap.getWidth());
		assertEquals(10, bv.bitmap.getHeight());
		// Bitmap (13, 9) reads skin (63, 31), the last skin pixel, while (14, 6) would read (64,
		// 28), one past the 64-pixel width, so it is transparent.
		assertEquals(GREEN, px(13, 9));
		assertEquals(Color.TRANSPARENT, px(14, 6));
		// Bitmap (0, 5) maps to skin (50, 27), which is also the front face's first pixel.
		tap(0, 5);
		t.onBackPressed();
		button(AlertDialog.BUTTON_POSITIVE);
		Bitmap skin = editor.game.model.skin;
		assertEquals(WHITE, skin.getPixel(50, 27));
		assertEquals(GREEN, skin.getPixel(51, 27));
		assertEquals(WHITE, box.map.get("front").getPixel(0, 0));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(t.isFinishing());
	}

	@Test
	public void backWithoutSavingLeavesTheSkin() {
		tap(0, 5);
		t.onBackPressed();
		// The save prompt cannot be dismissed by tapping outside it; only its buttons close it.
		assertFalse(shadowOf(dialog()).isCancelable());
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(GREEN, editor.game.model.skin.getPixel(50, 27));
		assertTrue(t.isFinishing());
	}

	@Test
	public void penPaintsWithTheChosenWidth() {
		tap(1, 1);
		assertEquals(WHITE, px(1, 1));
		assertEquals(GREEN, px(2, 1));
		l.strokewidth.performClick();
		answer("3");
		// With width 3, a tap paints the 3×3 square centred on the touch, so (4..6, 4..6) turns
		// white and the ring around it stays green.
		tap(5, 5);
		for (int x = 3; x <= 7; x++)
			for (int y = 3; y <= 7; y++)
				assertEquals(x + "," + y, Math.abs(x - 5) <= 1 && Math.abs(y - 5) <= 1 ? WHITE : GREEN, px(x, y));
		l.strokewidth.performClick();
		answer("");
		// After an empty width answer, the next tap paints nothing.
		tap(10, 5);
		assertEquals(GREEN, px(10, 5));
	}

	@Test
	public void fillFloodsTheTouchedRegionOnlyAndUndoTakesItBack() {
		// A red column at x 3 walls off the left part of the bitmap, so the fill from (0, 0) stops
		// there.
		for (int y = 0; y < 10; y++) bv.bitmap.setPixel(3, y, RED);
		l.paintfill.performClick();
		tap(0, 0);
		assertEquals(WHITE, px(2, 9));
		assertEquals(RED, px(3, 4));
		assertEquals(GREEN, px(4, 0));
		l.undo.performClick();
		assertEquals(GREEN, px(2, 9));
	}

	@Test
	public void eraserMakesPixelsTransparent() {
		l.eraser.performClick();
		tap(2, 2);
		assertEquals(Color.TRANSPARENT, px(2, 2));
		assertEquals(GREEN, px(3, 2));
	}

	@Test
	public void undoKeepsTenSteps() {
		// Eleven one-pixel strokes and eleven undos: only ten steps are kept, so the first stroke
		// survives.
		for (int x = 0; x < 11; x++) tap(x, 0);
		for (int i = 0; i < 11; i++) l.undo.performClick();
		assertEquals(WHITE, px(0, 0));
		for (int x = 1; x < 11; x++) assertEquals(GREEN, px(x, 0));
	}

	/** Opens 取色 and draws its window, as the screen does. */
	LinearLayout pickColour() {
		l.pickcolor.performClick();
		CreateRenderActivityTest.idle();
		View decor = dialog().getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return (LinearLayout) shadowOf(dialog()).getView();
	}

	@Test
	public void pickColourTakesTypedHexAndOffersItAgain() {
		LinearLayout view = pickColour();
		((EditText) ((LinearLayout) view.getChildAt(0)).getChildAt(1)).setText("FF0000FF");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Color.BLUE, bv.paintColor);
		assertEquals(Color.BLUE, BitmapView.BitmapLayout.getLastColor(t)[0][0]);
		tap(4, 4);
		assertEquals(Color.BLUE, px(4, 4));

		view = pickColour();
		EditText ed = (EditText) ((LinearLayout) view.getChildAt(0)).getChildAt(1);
		assertEquals("FF0000FF", ed.getText().toString());
		ed.setText("");
		// the recent colours' first swatch, below the row of the last and current colour
		view.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 60, 0));
		assertEquals("FF0000FF", ed.getText().toString());
	}

	@Test
	public void pickPointShowsPlaceAndColour() {
		l.pickc.performClick();
		tap(2, 3);
		// Pick point reports the pixel's place and its colour as eight hex digits, and leaves the
		// pixel unchanged.
		assertEquals("X:2\nY:3\n颜色:FF00FF00", l.pctv.getText().toString());
		assertEquals(GREEN, px(2, 3));
	}

	/** Selects (1, 1) to (3, 2) with a red pixel at (1, 1). */
	void select() {
		bv.bitmap.setPixel(1, 1, RED);
		l.select.performClick();
		drag(1, 1, 3, 2);
		// sele holds the corners of the drag; the flips below show that they count inclusively, so
		// the block is 3 columns by 2 rows.
		assertEquals(new Rect(1, 1, 3, 2), bv.sele);
	}

	@Test
	public void copiedSelectionMovesFlipsAndIsKeptAsOneUndoStep() {
		select();
		l.scopy.performClick();
		// Dragging from (1, 1) to (5, 4) moves the copy by (4, 3), so the red pixel lands at (5,
		// 4) while the original stays.
		drag(1, 1, 5, 4);
		assertEquals(RED, px(1, 1));
		assertEquals(RED, px(5, 4));
		// A left-right flip within columns 5..7 sends x 5 to 7; the up-down flip that follows
		// sends row 4 to 5 within rows 4..5.
		l.qsp.performClick();
		assertEquals(GREEN, px(5, 4));
		assertEquals(RED, px(7, 4));
		l.qcz.performClick();
		assertEquals(RED, px(7, 5));
		l.qok.performClick();
		assertEquals(BitmapView.BitmapLayout.Use.SELECT, l.use);
		assertEquals(RED, px(7, 5));
		// One undo removes the confirmed block and restores what lay beneath, so moving, both
		// flips and confirming count as one step.
		l.undo.performClick();
		assertEquals(GREEN, px(7, 5));
		assertEquals(RED, px(1, 1));
	}

	@Test
	public void cutSelectionClearsItsPlaceAndCloseGoesBack() {
		select();
		l.scut.performClick();
		drag(1, 1, 5, 4);
		assertEquals(Color.TRANSPARENT, px(1, 1));
		assertEquals(RED, px(5, 4));
		l.qclose.performClick();
		assertEquals(RED, px(1, 1));
		assertEquals(GREEN, px(5, 4));
	}

	@Test
	public void cutBlockConfirmedPartlyOffTheImageIsUndoneWhole() {
		select();
		l.scut.performClick();
		// The block's second row lands on row 10, one past the 10-row bitmap, yet undo still
		// restores both the cut place and the covered pixel.
		drag(1, 1, 5, 9);
		assertEquals(RED, px(5, 9));
		l.qok.performClick();
		assertEquals(Color.TRANSPARENT, px(1, 1));
		l.undo.performClick();
		assertEquals(RED, px(1, 1));
		assertEquals(GREEN, px(5, 9));
	}

	@Test
	public void undoGoesBackToThePreviousSelectionAndCloseDropsIt() {
		select();
		// A new drag with the select tool replaces the selection, and undo brings back the one
		// before.
		drag(4, 4, 6, 6);
		assertEquals(new Rect(4, 4, 6, 6), bv.sele);
		l.undo.performClick();
		assertEquals(new Rect(1, 1, 3, 2), bv.sele);
		l.sclose.performClick();
		assertNull(bv.anim);
		// Closing the selection clears the animation and sets spro to -1.
		assertEquals(-1f, bv.spro, 0);
	}

	@Test
	public void lightsDarkenTheFloatingBlockFromTheDrag() {
		l.select.performClick();
		drag(4, 2, 9, 7);
		l.scopy.performClick();
		l.qcirclel.performClick();
		// The circular light, dragged from (6, 4) to (8, 4), darkens the block at (6, 4) but not
		// at (9, 4), and leaves (2, 4) outside the block green.
		drag(6, 4, 8, 4);
		assertTrue(Color.green(px(6, 4)) < 128);
		assertEquals(GREEN, px(9, 4));
		assertEquals(GREEN, px(2, 4));
		l.qtsl.performClick();
		// The linear light dragged across the whole block darkens its start corner and leaves its
		// far corner green.
		drag(4, 2, 9, 7);
		assertTrue(Color.green(px(4, 2)) < 128);
		assertEquals(GREEN, px(9, 7));
	}

	/**
	 * Builds a two-finger move at height 300 with the fingers at x0 and x1.
	 */
	MotionEvent pinch(float x0, float x1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 300;
		}
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsAndPansAndCenterCentres() {
		assertEquals(5, bv.scale);
		// The finger spread goes from 100 to 200, so the scale doubles from 5 to 10.
		l.onTouchEvent(pinch(100, 200));
		l.onTouchEvent(pinch(50, 250));
		assertEquals(10, bv.scale);
		// The up ends the pinch, so the next pinch starts fresh at spread 200 and does not zoom.
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		int lx = bv.lx;
		l.onTouchEvent(pinch(50, 250));
		// Both fingers shift by 30 at the same spread, which pans: lx drops by 30.
		l.onTouchEvent(pinch(80, 280));
		assertEquals(lx - 30, bv.lx);
		// The 20-pixel-wide bitmap drawn at the current scale, centred in the view's width, gives
		// the x that center should set.
		int centred = (bv.getWidth() - 2 * 10 * bv.scale) / 2;
		assertNotEquals(centred, bv.xp);
		l.center.performClick();
		assertEquals(centred, bv.xp);
	}
}
