/*
 * Tests UI's dialog, progress, message, toolbar and size helpers on a MainActivity. Heard records
 * the last callback that any listener received as a short string, so each step can assert which
 * callback ran and with what value. Dialogs are driven through the helpers in
 * CreateRenderActivityTest: button presses a button on the latest dialog, pick taps an item, and
 * idle runs pending main-looper work. Progress dialogs are tracked by key or as one unkeyed
 * dialog, including shows and dismissals made from a background thread.
 */
package com.melletro.ui;

import static com.melletro.re.CreateRenderActivityTest.button;
import static com.melletro.re.CreateRenderActivityTest.dialog;
import static com.melletro.re.CreateRenderActivityTest.idle;
import static com.melletro.re.CreateRenderActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.EditText;

import com.melletro.re.MainActivity;
import com.melletro.re.MainActivityTest;
import com.melletro.re.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UITest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity a = Robolectric.setupActivity(MainActivity.class);
	UI ui = new UI(a);
	/**
	 * A single Heard serves as every listener type, and each callback overwrites last.
	 */
	Heard heard = new Heard();

	/** Writes down what each listener heard. */
	static class Heard implements UI.AlertListener, UI.AnswerListener, UI.ChooseFileListener {
		String last;

		public void onDone(int which) {
			last = "done " + which;
		}

		public void onAnswer(String answer) {
			last = "answer " + answer;
		}

		public void onChoose(File file) {
			last = "choose " + file.getName();
		}

		public void onCancel() {
			last = "cancel";
		}
	}

	@Test
	public void alertsShowAndTellTheirListener() {
		ui.alert("T", "M", true);
		assertEquals("T", shadowOf(dialog()).getTitle().toString());
		assertEquals("M", shadowOf(dialog()).getMessage().toString());
		assertEquals("确定", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		ui.alert("T", "M", "好", heard, true);
		button(AlertDialog.BUTTON_POSITIVE);
		// The positive button reports AlertDialog.BUTTON_POSITIVE, which is -1.
		assertEquals("done -1", heard.last);
		ui.alert("T", "M", "好", heard, true);
		// Cancelling a cancelable alert calls onCancel once the looper has run.
		dialog().cancel();
		idle();
		assertEquals("cancel", heard.last);

		ui.alert("T", "M", "好", "不", heard, false);
		assertFalse(shadowOf(dialog()).isCancelable());
		// With two buttons, the negative one reports through onCancel, not onDone.
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", heard.last);
		ui.alert("T", "M", "好", "不", heard, false);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("done -1", heard.last);
	}

	@Test
	public void chooseAndAskTellTheTappedItemAndTheText() {
		ui.choose("C", new String[]{"a", "b", "c"}, true, heard);
		pick("c");
		// choose reports the tapped item's index, so "c" gives 2.
		assertEquals("done 2", heard.last);

		ui.ask("A", "hint", "好", true, heard);
		EditText edit = (EditText) shadowOf(dialog()).getView();
		assertEquals("hint", edit.getHint().toString());
		edit.setText("typed");
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("answer typed", heard.last);
		ui.ask("A", "hint", "好", true, heard);
		button(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cancel", heard.last);

		ui.ask("A", "given", "hint", "好", true, heard);
		assertEquals("given", ((EditText) shadowOf(dialog()).getView()).getText().toString());
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("answer given", heard.last);
	}

	@Test
	public void chooseFileListsFoldersFirstAndWalksTheTree() throws Exception {
		File root = tmp.getRoot();
		assertTrue(new File(root, "b").mkdir());
		assertTrue(new File(root, "a.txt").createNewFile());
		assertTrue(new File(root, "b/c.re").createNewFile());
		// Folders come before files, and each item gets a leading mark that differs between
		// folders and files.
		ui.chooseFile(root, root, UI.DEFAULT_FILTER, heard);
		assertEquals("[\ud83d\udcbcb, \ud83d\udcbea.txt]", Arrays.toString(shadowOf(dialog()).getItems()));
		pick("b");
		assertEquals(new File(root, "b").getPath(), shadowOf(dialog()).getTitle().toString());
		// The neutral button goes up one folder; at the root folder it shows a toast and stays
		// where it is.
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(root.getPath(), shadowOf(dialog()).getTitle().toString());
		button(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("已经是根目录了！", ShadowToast.getTextOfLatestToast());
		assertEquals(root.getPath(), shadowOf(dialog()).getTitle().toString());
		pick("b");
		// After opening folder b, the positive button chooses the folder itself.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals("choose b", heard.last);
		ui.chooseFile(root, root, UI.DEFAULT_FILTER, heard);
		// Tapping a file chooses it at once.
		pick("a.txt");
		assertEquals("choose a.txt", heard.last);
	}

	@Test
	public void progressDialogsShowUntilTheirDismissal() throws Exception {
		// The keyed dialog and the unkeyed one are tracked apart, so dismissing one leaves the
		// other showing.
		ui.showProgress("k", "T", "M");
		ProgressDialog keyed = ui.getProgress("k");
		assertTrue(keyed.isShowing());
		ui.showProgress("T", "M");
		ProgressDialog plain = ui.getProgress();
		assertTrue(plain.isShowing());
		ui.disProgress("k");
		assertFalse(keyed.isShowing());
		assertNull(ui.getProgress("k"));
		assertTrue(plain.isShowing());
		ui.disProgress();
		assertFalse(plain.isShowing());
		assertNull(ui.getProgress());

		// a second show closes the first; a background show and dismissal close what they show
		ui.showProgress("T", "M");
		plain = ui.getProgress();
		// A second unkeyed show closes the dialog that was already showing.
		ui.showProgress("T", "M2");
		assertFalse(plain.isShowing());
		// The worker shows and dismisses from a background thread, and the dialog work runs on the
		// main looper.
		Thread worker = new Thread() {
			public void run() {
				ui.showProgress("w", "T", "M");
				ui.disProgress("w");
			}
		};
		worker.start();
		worker.join();
		// Running the looper carries out the posted show and dismissal, so neither the key nor a
		// showing dialog is left behind.
		idle();
		assertNull(ui.getProgress("w"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void printToastsUntilACoordinatorLayoutIsLoaded() {
		ui.print("one");
		assertEquals("one", ShadowToast.getTextOfLatestToast());
		// Once the coordinator layout is loaded, print shows messages inside main_content, and no
		// further toast is made.
		ui.loadCoordinatorLayout();
		ui.print("two");
		idle();
		assertTrue(MainActivityTest.shows(a.findViewById(R.id.main_content), "two"));
		assertEquals("one", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initToolbarAndWindow() {
		ui.initToolbar("T");
		assertEquals("T", a.getSupportActionBar().getTitle().toString());
		assertEquals("T", ((Toolbar) a.findViewById(R.id.main_toolbar)).getTitle().toString());
		ui.initWindow();
		// initWindow sets the translucent status flag and makes the decor view fit system windows.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		assertTrue(ui.getDecorView().getFitsSystemWindows());
	}

	@Test
	@Config(qualifiers = "420dpi")
	public void dptpxRoundsUp() {
		// At 420 dpi the density is 2.625, so 10 dp is 26.25 px, which dptpx rounds up to 27.
		assertEquals(27, ui.dptpx(10));
	}
}
