/*
 * Start screen that wires three buttons, through ViewLoader, to a folder chooser, a file chooser
 * and the About screen. Creating goes chooser → NewFolderListener → newModelUI dialog →
 * NewModelConfirmListener, which checks the name and sizes and starts CreateRenderActivity with
 * type "create" plus file, width, height and color extras. Opening goes chooser →
 * OpenFileListener, which starts it with type "file" and the chosen path. One UI instance serves
 * every listener for choosers and messages.
 */
package com.melletro.re;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garranor.editor.BitmapView;
import com.melletro.ui.UI;
import com.melletro.ui.VBindClick;
import com.melletro.ui.ViewLoader;

import java.io.File;

/**
 * The start screen: creates and opens models in the editor, and shows About.
 */
public class MainActivity extends AppCompatActivity{
	public UI ui = new UI(this);

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		ui.initToolbar(getString(R.string.app_name));
		ui.loadCoordinatorLayout();
		// Must follow setContentView: ViewLoader looks each bound id up with findViewById and
		// calls setOnClickListener on it, which fails on a null view.
		ViewLoader.load(this);
	}

	@VBindClick(R.id.start_new)
	public void create(){
		ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new CreateRenderActivity.SaveDirectoryFilter(), new NewFolderListener());
	}

	@VBindClick(R.id.start_open)
	public void open(){
		ui.chooseFile(Environment.getExternalStorageDirectory(), Environment.getExternalStorageDirectory(), new CreateRenderActivity.ReOrDirectoryFilter(), new OpenFileListener());
	}

	@VBindClick(R.id.start_about)
	public void about(){
		startActivity(new Intent(this, AboutActivity.class));
	}

	/**
	 * Each call appends one EditText below the ones before, so the call order in newModelUI fixes
	 * the order of the fields.
	 */
	private EditText field(LinearLayout layout, String hint, String text, int type){
		EditText e = new EditText(this);
		e.setHint(hint);
		e.setText(text);
		e.setInputType(type);
		layout.addView(e);
		return e;
	}

	private void newModelUI(File dir){
		AlertDialog.Builder bu = new AlertDialog.Builder(this);
		bu.setTitle("\u65b0\u5efa");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		EditText name = field(layout, "\u6587\u4ef6\u540d", "", InputType.TYPE_CLASS_TEXT);
		EditText width = field(layout, "\u5bbd\u5ea6", "64", InputType.TYPE_CLASS_NUMBER);
		EditText height = field(layout, "\u9ad8\u5ea6", "32", InputType.TYPE_CLASS_NUMBER);
		EditText color = field(layout, "\u989c\u8272", "FFFFFFFF", InputType.TYPE_CLASS_TEXT);
		bu.setView(layout);
		bu.setCancelable(true);
		// A null listener on the negative button only dismisses the dialog.
		bu.setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u65b0\u5efa",
				new NewModelConfirmListener(dir, name, width, height, color));
		bu.show();
	}

	/**
	 * Keeps the EditText views rather than their text, so the values are read only when the
	 * positive button is pressed.
	 */
	class NewModelConfirmListener implements DialogInterface.OnClickListener{
		private final File dir;
		private final EditText name, width, height, color;

		NewModelConfirmListener(File dir, EditText name, EditText width, EditText height, EditText color){
			this.dir = dir;
			this.name = name;
			this.width = width;
			this.height = height;
			this.color = color;
		}

		@Override
		public void onClick(DialogInterface dialog, int which){
			String s = name.getText().toString().trim();
			// A slash would let new File(dir, s) point into a subfolder; the dialog has already
			// closed by now, so a rejected name means starting over.
			if(s.contains("/")){
				ui.print("\u6587\u4ef6\u540d\u542b\u6709\u975e\u6cd5\u5b57\u7b26\uff01");
				return;
			}
			s = CreateRenderActivity.getAfter(s, CreateRenderActivity.AFTER);
			try{
				Intent it = new Intent(MainActivity.this, CreateRenderActivity.class);
				it.putExtra("type", "create");
				it.putExtra("file", new File(dir, s).getPath());
				// parseInt accepts only plain integers: "64" gives 64, while an empty or
				// non-numeric field throws, and the catch below prints its message without
				// starting the editor.
				it.putExtra("width", Integer.parseInt(width.getText().toString().trim()));
				it.putExtra("height", Integer.parseInt(height.getText().toString().trim()));
				it.putExtra("color", BitmapView.FixColorPicker.hexStringToInt(color.getText().toString().trim()));
				startActivity(it);
			}catch(NumberFormatException e){
				ui.print("\u5927\u5c0f\u683c\u5f0f\u6709\u8bef\uff01");
			}
		}
	}

	class NewFolderListener implements UI.ChooseFileListener{
		@Override
		public void onChoose(File dir){
			newModelUI(dir);
		}

		@Override
		public void onCancel(){
		}
	}

	class OpenFileListener implements UI.ChooseFileListener{
		@Override
		public void onChoose(File f){
			Intent it = new Intent(MainActivity.this, CreateRenderActivity.class);
			it.putExtra("type", "file");
			it.putExtra("file", f.getPath());
			startActivity(it);
		}

		@Override
		public void onCancel(){
		}
	}
}
