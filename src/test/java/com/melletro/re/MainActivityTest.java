/*
 * Drives MainActivity's three start buttons under Robolectric and checks the intents they start.
 * The dialog helpers come from CreateRenderActivityTest: button presses a button on the latest
 * dialog, pick taps a list item, idle runs pending main-looper work, and sd resolves a name under
 * external storage. New-model tests go through two dialogs in order, a folder choice and then the
 * name and width fields. Each test reads the next started activity from the activity's shadow.
 */
package com.melletro.re;

import static com.melletro.re.CreateRenderActivityTest.button;
import static com.melletro.re.CreateRenderActivityTest.dialog;
import static com.melletro.re.CreateRenderActivityTest.idle;
import static com.melletro.re.CreateRenderActivityTest.pick;
import static com.melletro.re.CreateRenderActivityTest.sd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own freshly created
	 * activity.
	 */
	MainActivity a = Robolectric.setupActivity(MainActivity.class);

	/** Chooses external storage's root for 新建 and fills the new model's dialog. */
	void newModel(String name, String width) {
		a.findViewById(R.id.start_new).performClick();
		// This first positive button accepts the folder dialog at its starting folder, before the
		// fields dialog opens.
		button(AlertDialog.BUTTON_POSITIVE);
		// The fields dialog's view holds the name field as child 0 and the width field as child 1.
		ViewGroup fields = (ViewGroup) shadowOf(dialog()).getView();
		((EditText) fields.getChildAt(0)).setText(name);
		((EditText) fields.getChildAt(1)).setText(width);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Searches depth-first through a view tree for a TextView whose text equals the given string;
	 * messages shown inside the main content are found this way.
	 */
	public static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	@Test
	public void newStartsTheEditorWithTheDialogsValues() {
		newModel("m", "64");
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(CreateRenderActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("create", it.getStringExtra("type"));
		assertEquals(sd("m.re").getPath(), it.getStringExtra("file"));
		assertEquals(64, it.getIntExtra("width", 0));
		// Only the width is typed, and the editor receives half of it as the height: 64 gives 32.
		assertEquals(32, it.getIntExtra("height", 0));
		// The default colour passed is opaque white, all four ARGB bytes set.
		assertEquals(0xFFFFFFFF, it.getIntExtra("color", 0));
	}

	@Test
	public void newRefusesANameWithSlashOrASizeThatDoesNotParse() {
		newModel("a/b", "64");
		// The error message is posted, so the looper must run before the content can show it.
		idle();
		assertTrue(shows(a.findViewById(R.id.main_content), "文件名含有非法字符！"));
		newModel("m", "");
		idle();
		assertTrue(shows(a.findViewById(R.id.main_content), "大小格式有误！"));
		// Neither refused attempt started an activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void openStartsTheEditorWithTheTappedFile() throws Exception {
		assertTrue(sd("m.re").createNewFile());
		assertTrue(sd("n.txt").createNewFile());
		a.findViewById(R.id.start_open).performClick();
		// The open list leaves out the .txt file while offering the .re file.
		for (CharSequence item : shadowOf(dialog()).getItems()) assertFalse(item.toString().endsWith(".txt"));
		pick("m.re");
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals("file", it.getStringExtra("type"));
		assertEquals(sd("m.re").getPath(), it.getStringExtra("file"));
	}

	@Test
	public void aboutStartsAbout() {
		a.findViewById(R.id.start_about).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
