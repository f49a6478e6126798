/*
 * Robolectric tests that drive the editor activity the way a user would. Helpers start it from a
 * "create" or "file" intent and run libGDX frames and touches through AndroidGraphics with the
 * shadowed graphics class. They also open options-menu items by title and press items or buttons
 * of the latest AlertDialog, idling the main looper after each click. Files live in external
 * storage's root and are read back with DataUtils.readParcel, then compared through ModelRTest's
 * helpers.
 */
package com.melletro.re;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.melletro.re.gl.GLStandIn;
import com.melletro.re.gl.ShadowAndroidGraphics;
import com.melletro.re.windows.Pos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class)
public class CreateRenderActivityTest {
	/**
	 * One GL10 is shared by every onSurfaceChanged and onDrawFrame call.
	 */
	static final GL10 GL = GLStandIn.gl10();

	/** A file in external storage's root, where the choosers start. */
	static File sd(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	public static void idle() {
		// Runs every task queued on the main looper, so work a click posts has finished before the
		// next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static CreateRenderActivity start(Intent it) {
		// The intent carries only extras; setClass points it at the editor, and setup() runs
		// onCreate through onResume so the extras are read at once.
		it.setClass(RuntimeEnvironment.getApplication(), CreateRenderActivity.class);
		return Robolectric.buildActivity(CreateRenderActivity.class, it).setup().get();
	}

	/** A new 64×32 green model, written to file. */
	static CreateRenderActivity create(File file) {
		return start(new Intent().putExtra("type", "create").putExtra("width", 64).putExtra("height", 32)
			.putExtra("color", Color.GREEN).putExtra("file", file.getPath()));
	}

	static CreateRenderActivity open(File file) {
		return start(new Intent().putExtra("type", "file").putExtra("file", file.getPath()));
	}

	/** Plays the device's GL surface: runs create() and sets the size. */
	static void surface() {
		// Both GL fields are set before onSurfaceChanged; the 480×800 size makes (240, 400) the
		// screen centre and (5, 5) a corner in the tap calls.
		Gdx.gl = Gdx.gl20 = GLStandIn.gl20();
		((AndroidGraphics) Gdx.graphics).onSurfaceChanged(GL, 480, 800);
	}

	/** One frame: queued touches reach the input, then render() runs. */
	static void frame() {
		((AndroidGraphics) Gdx.graphics).onDrawFrame(GL);
	}

	static void tap(CreateRenderActivity a, float x, float y) {
		// Each event gets its own frame, so the down is handled before the up is dispatched; the
		// up is stamped 50 ms after the down.
		long t = SystemClock.uptimeMillis();
		a.gdx.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frame();
		a.gdx.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	static void menu(android.app.Activity a, String title) {
		// A fresh menu each time, filled by the activity itself; the assert names the missing
		// title when no item matches.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = find(menu, title);
		assertNotNull(title, item);
		a.onOptionsItemSelected(item);
	}

	static MenuItem find(Menu menu, String title) {
		// Depth-first: an item's submenu is searched before its later siblings, and null comes
		// back when nothing matches.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) return find(item.getSubMenu(), title);
		}
		return null;
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the item of the latest list dialog whose label ends with the text. */
	public static void pick(String end) {
		CharSequence[] items = shadowOf(dialog()).getItems();
		for (int i = 0; i < items.length; i++) {
			// Matching by suffix lets a file label be picked by its name whatever comes before it.
			if (items[i].toString().endsWith(end)) {
				shadowOf(dialog()).clickOnItem(i);
				idle();
				return;
			}
		}
		fail(end);
	}

	public static void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Assumes the latest dialog's whole view is one EditText, then confirms with the positive
	 * button.
	 */
	static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	static ModelR read(File f) throws Exception {
		return (ModelR) DataUtils.readParcel(new FileInputStream(f));
	}

	static File saved(ModelR m, String name) throws Exception {
		File f = sd(name);
		// output closes the stream, so the file is complete once this returns.
		m.output(new FileOutputStream(f), ModelR.OutputFormat.RE);
		return f;
	}

	static Pos addBlock(CreateRenderActivity a) {
		menu(a, "添加块");
		// The menu item is expected to leave the new box's Pos window as the activity's current
		// window.
		return (Pos) a.wi;
	}

	@Test
	public void createStartWritesTheNewModelAtOnce() throws Exception {
		File f = sd("new.re");
		// No save is triggered here; starting the activity alone has to write the file.
		create(f);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		ModelR m = read(f);
		assertEquals(64, m.skin.getWidth());
		assertEquals(32, m.skin.getHeight());
		assertEquals(Color.GREEN, m.skin.getPixel(10, 10));
		assertTrue(m.getBoxs().isEmpty());
	}

	@Test
	public void fileStartShowsTheModel() throws Exception {
		ModelR m = ModelRTest.sample();
		CreateRenderActivity a = open(saved(m, "m.re"));
		assertEquals("读取完毕", ShadowToast.getTextOfLatestToast());
		assertEquals(ModelRTest.describe(m.getBoxs()), ModelRTest.describe(a.game.model.getBoxs()));
		assertNotNull(a.gdx.getParent());
	}

	@Test
	public void fileThatIsNoModelShowsTheReadErrorAlertAndCloses() throws Exception {
		File empty = sd("empty.re");
		assertTrue(empty.createNewFile());
		File text = sd("text.re");
		FileOutputStream out = new FileOutputStream(text);
		out.write("hello, this is no model".getBytes("UTF-8"));
		out.close();
		// Covers a zero-length file, plain text and a file that does not exist; each must show the
		// read-error alert, leave the model empty and finish on the positive button.
		for (File f : new File[]{empty, text, sd("missing.re")}) {
			CreateRenderActivity a = open(f);
			assertEquals("读取文件时发生错误", shadowOf(dialog()).getTitle().toString());
			assertTrue(a.game.model.getBoxs().isEmpty());
			button(AlertDialog.BUTTON_POSITIVE);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void theViewBuildsDrawsAndPicksBoxes() {
		CreateRenderActivity a = create(sd("v.re"));
		surface();
		assertNotNull(Gdx.input.getInputProcessor());
		Box b = a.game.addBox(0, 0, 0, 5, 5, 5, Part.Type.head);
		frame();
		// One frame builds the box: ld set, i made and six textures, one per face that
		// getBoxTexture cuts.
		assertTrue(b.ld);
		assertNotNull(b.i);
		assertEquals(6, b.textures.size());
		frame();

		// The corner tap closes the window; the centre tap hits the box at the origin and shows
		// its Pos window.
		tap(a, 5, 5);
		assertTrue(a.isClosed());
		tap(a, 240, 400);
		assertEquals(1, a.con.getChildCount());
		Pos pos = (Pos) a.wi;
		assertSame(b, pos.b);
		View window = a.con.getChildAt(0);
		// Tapping the same box again keeps both the Pos instance and its view in con.
		tap(a, 240, 400);
		assertSame(pos, a.wi);
		assertSame(window, a.con.getChildAt(0));
		// a touch before a new box is first drawn passes it by
		Box added = a.game.addBox(0, 0, 0, 5, 5, 5, Part.Type.body);
		tap(a, 5, 5);
		// The tap's own frames build the new box, so it is loaded afterwards even though the touch
		// missed it.
		assertTrue(added.ld);
	}

	@Test
	public void addBlockMakesAHeadBoxAndShowsItsWindow() {
		CreateRenderActivity a = create(sd("add.re"));
		Pos pos = addBlock(a);
		Box b = pos.b;
		// The default box: at the origin, 5 on each side, in the head part, with six face textures
		// cut.
		assertEquals("[0, 0, 0, 5, 5, 5, head]", java.util.Arrays.asList(b.x, b.y, b.z, b.xl, b.yl, b.zl, b.parent).toString());
		assertTrue(a.game.model.getPart(Part.Type.head).boxs.contains(b));
		assertEquals(6, b.map.size());
		assertEquals(1, a.con.getChildCount());
	}

	@Test
	public void posBarsAndFieldsMoveAndResizeTheBox() {
		CreateRenderActivity a = create(sd("pos.re"));
		Pos pos = addBlock(a);
		Box b = pos.b;
		// Set by hand so the next assertion shows that moving the box clears it.
		b.ld = true;
		// Three left presses on the x bar take x from 0 to -30, 10 a press.
		for (int i = 0; i < 3; i++) pos.x.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(-30, b.x);
		assertFalse(b.ld);
		pos.zl.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(10, b.zl);
		// The front face is cut zl wide, so growing zl from 5 to 10 widens it to 10.
		assertEquals(10, b.map.get("front").getWidth());

		pos.edit.performClick();
		assertEquals(View.GONE, pos.x.getVisibility());
		assertEquals(View.VISIBLE, pos.xe.getVisibility());
		assertEquals("-30", pos.xe.getText().toString());
		pos.ye.setText("-12");
		assertEquals(-12, b.y);
		// Empty, a lone minus and letters do not parse, so y keeps -12.
		for (String bad : new String[]{"", "-", "x"}) {
			pos.ye.setText(bad);
			assertEquals(-12, b.y);
		}
		// -150 is typed now and checked later, after switching modes and going back to the bars.
		pos.ze.setText("-150");
		pos.mode.performClick();
		assertEquals(View.GONE, pos.pos.getVisibility());
		assertEquals(View.VISIBLE, pos.size.getVisibility());
		assertEquals("位置", pos.mode.getText().toString());
		pos.xle.setText("9");
		assertEquals(9, b.xl);
		pos.yle.setText("120");
		pos.edit.performClick();
		assertEquals(View.VISIBLE, pos.xl.getVisibility());
		assertEquals(9, pos.xl.getProgress());
		// typed values beyond the bars stay in the box, the bars show their ends
		assertEquals(100, pos.yl.getProgress());
		assertEquals(120, b.yl);
		// z's bar sits at its low end, 0, while the box keeps -150.
		assertEquals(0, pos.z.getProgress());
		assertEquals(-150, b.z);
		pos.mode.performClick();
		assertEquals("长度", pos.mode.getText().toString());
		assertEquals(View.VISIBLE, pos.pos.getVisibility());
	}

	@Test
	public void posButtonsMoveUvRemoveAndClose() {
		CreateRenderActivity a = create(sd("btn.re"));
		Pos pos = addBlock(a);
		Box b = pos.b;
		pos.part.performClick();
		// Item 3 is leftArm, the fourth Part.Type, as the dialog lists the parts in that order.
		shadowOf(dialog()).clickOnItem(3);
		idle();
		assertSame(Part.Type.leftArm, b.parent);
		assertTrue(a.game.model.getPart(Part.Type.leftArm).boxs.contains(b));
		assertFalse(a.game.model.getPart(Part.Type.head).boxs.contains(b));

		// With UV (2, 3) and zl 5, front is cut from (2, 3+5) = (2, 8), so this red pixel becomes
		// front's (0, 0).
		a.game.model.skin.setPixel(2, 8, Color.RED);
		pos.uv.performClick();
		LinearLayout fields = (LinearLayout) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText("2");
		((EditText) fields.getChildAt(1)).setText("3");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, b.uvx);
		assertEquals(3, b.uvy);
		assertEquals(Color.RED, b.map.get("front").getPixel(0, 0));

		// Removing closes the window and drops the box; done, on a second box, closes it but keeps
		// the box.
		pos.remove.performClick();
		assertTrue(a.isClosed());
		assertFalse(a.game.model.getBoxs().contains(b));

		pos = addBlock(a);
		pos.done.performClick();
		assertTrue(a.isClosed());
		assertTrue(a.game.model.getBoxs().contains(pos.b));
	}

	@Test
	public void saveWritesTheFileItCameFrom() throws Exception {
		File f = saved(ModelRTest.sample(), "s.re");
		CreateRenderActivity a = open(f);
		addBlock(a);
		menu(a, "保存");
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// The sample's boxes plus the added one make 4, read back from the file the editor was
		// opened with.
		assertEquals(4, read(f).getBoxs().size());
	}

	@Test
	public void exportWritesTheChosenFormatInTheChosenFolder() throws Exception {
		CreateRenderActivity a = create(sd("e.re"));
		addBlock(a);
		menu(a, "导出");
		// The first export dialog is confirmed, then the format is picked by its label and the
		// name entered.
		button(AlertDialog.BUTTON_POSITIVE);
		pick("Add-ons");
		answer("out");
		assertEquals("导出成功", ShadowToast.getTextOfLatestToast());
		// "out" is written as out.json, with the JSON format's extension added.
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(sd("out.json").toPath()), "UTF-8"));
		assertEquals(64, json.getJSONObject("geometry.model").getInt("texturewidth"));

		menu(a, "导出");
		button(AlertDialog.BUTTON_POSITIVE);
		pick("皮肤");
		answer("skin.png");
		assertEquals(Color.GREEN, android.graphics.BitmapFactory.decodeFile(sd("skin.png").getPath()).getPixel(0, 0));
		// A name already ending in the extension is not given it twice.
		assertFalse(sd("skin.png.png").exists());

		menu(a, "导出");
		button(AlertDialog.BUTTON_POSITIVE);
		pick("RE普通文件");
		answer("a/b");
		assertEquals("文件名含有非法字符！", ShadowToast.getTextOfLatestToast());
		// A slash is refused before anything is written, so no folder a appears.
		assertFalse(sd("a").exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void importSkinOfTheSameSizeOnly() throws Exception {
		CreateRenderActivity a = create(sd("i.re"));
		Box b = addBlock(a).b;
		Bitmap red = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(sd("red.png")));
		Bitmap small = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		small.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(sd("small.png")));

		menu(a, "材质");
		pick("red.png");
		assertEquals(Color.RED, a.game.model.skin.getPixel(5, 5));
		// The new skin re-cuts the boxes, so the box's front face turns red too.
		assertEquals(Color.RED, b.map.get("front").getPixel(0, 0));

		menu(a, "材质");
		// An 8×8 image does not match the 64×32 skin, so an alert shows and the skin keeps its
		// size.
		pick("small.png");
		assertEquals("无法导入", shadowOf(dialog()).getTitle().toString());
		assertEquals(64, a.game.model.skin.getWidth());

		// A zero-length PNG cannot be decoded and shows the read-error alert.
		assertTrue(sd("bad.png").createNewFile());
		menu(a, "材质");
		pick("bad.png");
		assertEquals("读取文件时发生错误", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void importModelReplacesTheBlocks() throws Exception {
		ModelR m = ModelRTest.sample();
		saved(m, "other.re");
		assertTrue(sd("note.txt").createNewFile());
		assertTrue(sd("bad.re").createNewFile());
		CreateRenderActivity a = create(sd("im.re"));
		Box old = addBlock(a).b;

		menu(a, "模型");
		// The chooser leaves .txt files out of its list.
		for (CharSequence item : shadowOf(dialog()).getItems()) assertFalse(item.toString().endsWith(".txt"));
		pick("other.re");
		assertEquals("读取完毕", ShadowToast.getTextOfLatestToast());
		// The old box is gone, and boxes and skin pixels now match the saved model.
		assertFalse(a.game.model.getBoxs().contains(old));
		assertEquals(ModelRTest.describe(m.getBoxs()), ModelRTest.describe(a.game.model.getBoxs()));
		assertArrayEquals(ModelRTest.pixels(m.skin), ModelRTest.pixels(a.game.model.skin));

		menu(a, "模型");
		pick("bad.re");
		assertEquals("读取文件时发生错误", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void backAsksWhereToSaveAndCancelCloses() throws Exception {
		CreateRenderActivity a = create(sd("first.re"));
		surface();
		a.onBackPressed();
		// The first dialog is confirmed and the name "kept" answered, which writes kept.re; the
		// later save goes to that file, not to first.re.
		button(AlertDialog.BUTTON_POSITIVE);
		answer("kept");
		File kept = sd("kept.re");
		assertTrue(kept.exists());
		addBlock(a);
		menu(a, "保存");
		assertEquals(1, read(kept).getBoxs().size());
		assertFalse(a.isFinishing());

		a.onBackPressed();
		// Cancelling the back dialog ends with the activity finishing.
		dialog().cancel();
		idle();
		assertTrue(a.isFinishing());
	}
}
