/*
 * Builds an editing panel for one Box and keeps the box's position, lengths, parent part, texture
 * and UV in step with what the user enters. show reads the box from the "b" entry of its parameter
 * map, inflates pos_edit, seeds each seek bar and text field from the box, and wires one listener
 * class to each control. Each listener writes straight into the shared fields of b and then asks
 * a.game.model to update, so show must run before any listener fires, since they all read b and a.
 * Position and length each have a seek bar and a text field that the edit switch swaps between,
 * and the mode switch swaps the position and length panels.
 */
package com.melletro.re.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;

import com.melletro.re.Box;
import com.melletro.re.CreateRenderActivity;
import com.melletro.re.Part;
import com.melletro.re.R;
import com.melletro.re.TextureActivity;
import com.melletro.re.Window;

import java.util.HashMap;

public class Pos implements Window {
	/**
	 * Position bars with range 0..200, each mapped to a coordinate by subtracting 100.
	 */
	public SeekBar x;
	public SeekBar y;
	public SeekBar z;
	/**
	 * Length bars with range 0..100, where progress equals the length directly.
	 */
	public SeekBar xl;
	public SeekBar yl;
	public SeekBar zl;
	
	public Button edit;
	public Button mode;
	public LinearLayout pos;
	public LinearLayout size;
	public Button done;
	public Button texture;
	public Button part;
	public Button remove;
	public Button uv;
	
	/**
	 * Text fields for the same six values; they write to b just as the bars do, but without any
	 * range limit.
	 */
	public EditText xe;
	public EditText ye;
	public EditText ze;
	public EditText xle;
	public EditText yle;
	public EditText zle;
	
	/**
	 * The box being edited; every listener mutates it in place rather than working on a copy of
	 * its values.
	 */
	public Box b;
	/**
	 * Activity from CreateRenderActivity.cx(); its game.model receives each update and its con
	 * container is emptied by the done and remove buttons.
	 */
	public CreateRenderActivity a;
	
	@Override
	public void show(HashMap<String, Object> param) {
		// The caller must put a Box under "b"; a missing key gives null, and the first b.x read
		// below then throws NullPointerException.
		b = (Box) param.get("b");
		a = CreateRenderActivity.cx();
		View v = LayoutInflater.from(a).inflate(R.layout.pos_edit, null);
		xl = (SeekBar)v.findViewById(R.id.pos_xl);
		yl = (SeekBar)v.findViewById(R.id.pos_yl);
		zl = (SeekBar)v.findViewById(R.id.pos_zl);
		pos = ((LinearLayout)(v.findViewById(R.id.pos_posi)));
		size = ((LinearLayout) (v.findViewById(R.id.pos_length)));
		edit = ((Button) (v.findViewById(R.id.pos_switch_edit)));
		mode = (Button)v.findViewById(R.id.pos_switch_mode);
		done = ((Button) (v.findViewById(R.id.pos_done)));
		remove = (Button) (v.findViewById(R.id.pos_remove));
		part = (Button) (v.findViewById(R.id.pos_part));
		texture=(Button) (v.findViewById(R.id.pos_texture));
		uv = (Button) (v.findViewById(R.id.pos_uv));
		xe = ((EditText) (v.findViewById(R.id.pos_x_edit)));
		ye = ((EditText) (v.findViewById(R.id.pos_y_edit)));
		ze = ((EditText) (v.findViewById(R.id.pos_z_edit)));
		xle = ((EditText) (v.findViewById(R.id.pos_xl_edit)));
		yle = ((EditText) (v.findViewById(R.id.pos_yl_edit)));
		zle = ((EditText) (v.findViewById(R.id.pos_zl_edit)));
		// The length panel starts hidden so the position panel shows first; the mode switch
		// toggles the two.
		size.setVisibility(View.GONE);
		
		// Position bars cover -100..100, stored with an offset of 100
		x = ((SeekBar)(v.findViewById(R.id.pos_x)));
		x.setMax(200);
		// b.x of -30 gives progress 70; a value outside -100..100 leaves the bar at an end, as a
		// SeekBar keeps progress within 0..max.
		x.setProgress(b.x + 100);
		xe.setText(b.x + "");
		x.setOnSeekBarChangeListener(new XSeekListener());
		y = ((SeekBar)(v.findViewById(R.id.pos_y)));
		y.setMax(200);
		y.setProgress(b.y + 100);
		ye.setText(b.y + "");
		y.setOnSeekBarChangeListener(new YSeekListener());
		z = ((SeekBar)(v.findViewById(R.id.pos_z)));
		z.setMax(200);
		z.setProgress(b.z + 100);
		ze.setText(b.z + "");
		z.setOnSeekBarChangeListener(new ZSeekListener());
		xl.setMax(100);
		// A length over 100 shows as a full bar, while the field below shows the real number.
		xl.setProgress(b.xl);
		xle.setText(b.xl + "");
		xl.setOnSeekBarChangeListener(new XLengthSeekListener());
		yl.setMax(100);
		yl.setProgress(b.yl);
		yle.setText(b.yl + "");
		yl.setOnSeekBarChangeListener(new YLengthSeekListener());
		zl.setMax(100);
		zl.setProgress(b.zl);
		zle.setText(b.zl + "");
		zl.setOnSeekBarChangeListener(new ZLengthSeekListener());
		
		edit.setOnClickListener(new EditModeClickListener());
		mode.setOnClickListener(new SizeModeClickListener());
		done.setOnClickListener(new ClearClickListener());
		texture.setOnClickListener(new TextureClickListener());
		part.setOnClickListener(new PartClickListener());
		remove.setOnClickListener(new RemoveClickListener());
		uv.setOnClickListener(new UvClickListener());
		
		// The watchers are added after the setText calls above, so seeding the fields fires none
		// of them; later setText calls from the edit switch do fire them.
		xe.addTextChangedListener(new XPosTextWatcher());
		ye.addTextChangedListener(new YPosTextWatcher());
		ze.addTextChangedListener(new ZPosTextWatcher());
		xle.addTextChangedListener(new XLengthTextWatcher());
		yle.addTextChangedListener(new YLengthTextWatcher());
		zle.addTextChangedListener(new ZLengthTextWatcher());
		
		// The inflated view is handed to the activity, which places it; it was inflated without a
		// parent for that reason.
		a.window(v);
	}
	
	class XSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			// Only the user's moves reach the box: setProgress from the edit switch only shows its
			// value. This undoes the +100 offset, for example progress 70 gives b.x = -30.
			if (!fromUser) return;
			b.x = progress - 100;
			a.game.model.update(b);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class YSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			if (!fromUser) return;
			// Same offset as the x bar: progress 200 gives b.y = 100.
			b.y = progress - 100;
			a.game.model.update(b);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class ZSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			if (!fromUser) return;
			b.z = progress - 100;
			a.game.model.update(b);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class XLengthSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			// Length progress maps one to one, so progress 40 sets b.xl = 40; unlike a position
			// move, a length change also calls updateAll after updating the box.
			if (!fromUser) return;
			b.xl = progress;
			a.game.model.update(b);
			a.game.model.updateAll();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class YLengthSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			if (!fromUser) return;
			// Same rule as the x length bar, applied to b.yl.
			b.yl = progress;
			a.game.model.update(b);
			a.game.model.updateAll();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class ZLengthSeekListener implements SeekBar.OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekbar, int progress,
				boolean fromUser) {
			if (!fromUser) return;
			// Same rule as the x length bar, applied to b.zl.
			b.zl = progress;
			a.game.model.update(b);
			a.game.model.updateAll();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekbar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekbar) {
		}
		
	}
	
	class EditModeClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The length row is toggled by checking xl and the position row by checking x, so each
			// row flips between bars and fields on its own.
			if(xl.getVisibility() == View.GONE){
				xle.setVisibility(View.GONE);
				yle.setVisibility(View.GONE);
				zle.setVisibility(View.GONE);
				
				xl.setVisibility(View.VISIBLE);
				yl.setVisibility(View.VISIBLE);
				zl.setVisibility(View.VISIBLE);
				
				// Clamped only for display: the bar listener ignores changes not made by the user,
				// so a length of 150 shows as 100 while b.xl stays 150.
				xl.setProgress(b.xl > 100 ? 100 : b.xl);
				yl.setProgress(b.yl > 100 ? 100 : b.yl);
				zl.setProgress(b.zl > 100 ? 100 : b.zl);
				
			}else{
				xl.setVisibility(View.GONE);
				yl.setVisibility(View.GONE);
				zl.setVisibility(View.GONE);
				
				xle.setVisibility(View.VISIBLE);
				yle.setVisibility(View.VISIBLE);
				zle.setVisibility(View.VISIBLE);
				
				// Refills the fields from b; these setText calls fire the length watchers, which
				// reparse the same value and call update and updateAll again.
				xle.setText(b.xl + "");
				yle.setText(b.yl + "");
				zle.setText(b.zl + "");
			}
			
			if(x.getVisibility() == View.GONE){
				xe.setVisibility(View.GONE);
				ye.setVisibility(View.GONE);
				ze.setVisibility(View.GONE);
				
				x.setVisibility(View.VISIBLE);
				y.setVisibility(View.VISIBLE);
				z.setVisibility(View.VISIBLE);
				
				// b.x = 150 is clamped to 100 and shown at progress 200, and b.x = -30 shows at
				// 70; the box keeps its own value either way.
				x.setProgress((b.x < -100 ? -100 : b.x > 100 ? 100 : b.x) + 100);
				y.setProgress((b.y < -100 ? -100 : b.y > 100 ? 100 : b.y) + 100);
				z.setProgress((b.z < -100 ? -100 : b.z > 100 ? 100 : b.z) + 100);
			}else{
				x.setVisibility(View.GONE);
				y.setVisibility(View.GONE);
				z.setVisibility(View.GONE);
				
				xe.setVisibility(View.VISIBLE);
				ye.setVisibility(View.VISIBLE);
				ze.setVisibility(View.VISIBLE);
				
				// These setText calls fire the position watchers, which parse back the value b
				// already holds.
				xe.setText(b.x + "");
				ye.setText(b.y + "");
				ze.setText(b.z + "");
			}
		}
		
	}
	
	class SizeModeClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Only one panel is visible at a time, and the button label is set to name the panel a
			// further press switches to.
			if(pos.getVisibility() == View.GONE){
				size.setVisibility(View.GONE);
				pos.setVisibility(View.VISIBLE);
				((Button)v).setText("长度");
			}else{
				pos.setVisibility(View.GONE);
				size.setVisibility(View.VISIBLE);
				((Button)v).setText("位置");
			}
		}
		
	}
	
	class ClearClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Empties the activity's container and leaves the box and model as they are.
			a.con.removeAllViews();
		}
		
	}
	
	private void textureSet(){
		// Starts TextureActivity with b under the "box" extra; putExtra only accepts it because
		// Box is Serializable or Parcelable.
		Intent it = new Intent(a, TextureActivity.class);
		it.putExtra("box", b);
		a.startActivity(it);
	}
	
	class TextureClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			textureSet();
		}
		
	}
	
	class PartChoiceListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row, used as an ordinal into Part.Type, so row 0 maps to the
			// first constant; the change applies on tap, since the dialog's buttons carry no
			// listener.
			a.game.model.setParent(b, Part.Type.values()
					[which]);
		}

	}
	
	class PartClickListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CreateRenderActivity.cx());

			// The seven labels are matched to Part.Type by position, so their order must follow
			// the enum's declaration order; b.parent.ordinal() preselects the row of the current
			// part.
			builder.setTitle("部位").setSingleChoiceItems(
					new String[] { "头部", "身体", "帽子", "左臂", "右臂", "左腿", "右腿" },
					b.parent.ordinal(), new PartChoiceListener())
					.setPositiveButton("确定", null).setNegativeButton("取消", null);
			builder.show();
		}
	}
	
	class RemoveClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The box leaves the model first, then a.con is emptied just as the done button does.
			a.game.model.remove(b);
			a.con.removeAllViews();
		}
		
	}
	
	class XPosTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Text that does not parse, such as an empty field, a lone "-" or a number outside int
			// range, is ignored and b.x keeps its last value. A value outside -100..100 is kept;
			// the bar shows it at its end.
			try {
				// trim lets surrounding spaces through, so " 12 " sets b.x = 12.
				b.x = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class YPosTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				b.y = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class ZPosTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				b.z = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class XLengthTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Any int is stored, including a negative one or one over 100; typing 250 sets
				// b.xl = 250, and the bar later shows it as full.
				b.xl = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
				a.game.model.updateAll();
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class YLengthTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				b.yl = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
				a.game.model.updateAll();
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class ZLengthTextWatcher implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				b.zl = Integer.parseInt(s.toString().trim());
				a.game.model.update(b);
				a.game.model.updateAll();
			} catch (NumberFormatException e) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	class UvClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The UV values have no panel controls; they are edited only in this dialog.
			uvUI();
		}
		
	}
	
	private void uvUI(){
		AlertDialog.Builder bu = new AlertDialog.Builder(a);
		bu.setTitle("UV");
		LinearLayout layout = new LinearLayout(a);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 on both fields splits the row evenly between them; one params
		// object is shared by both views.
		LayoutParams param = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		param.weight = 1;
		EditText uvxt = new EditText(a);
		// TYPE_CLASS_NUMBER without the signed flag gives a digits-only keyboard; the text is
		// still parsed only when confirm is pressed.
		uvxt.setInputType(InputType.TYPE_CLASS_NUMBER);
		uvxt.setHint("UV X");
		uvxt.setText(b.uvx + "");
		EditText uvyt = new EditText(a);
		uvyt.setInputType(InputType.TYPE_CLASS_NUMBER);
		uvyt.setHint("UV Y");
		uvyt.setText(b.uvy + "");
		layout.addView(uvxt, param);
		layout.addView(uvyt, param);
		bu.setView(layout);
		bu.setCancelable(true);
		// Cancel has no listener, so dismissing the dialog leaves b untouched.
		bu.setNegativeButton("取消", null).setPositiveButton("确定",
				new UvConfirmListener(uvxt, uvyt));
		bu.show();
	}
	
	class UvConfirmListener implements DialogInterface.OnClickListener{
		/**
		 * Held so confirm reads the fields' text at the moment it is pressed rather than when the
		 * dialog was built.
		 */
		private final EditText uvXText;
		private final EditText uvYText;
		
		UvConfirmListener(EditText uvXText, EditText uvYText){
			this.uvXText = uvXText;
			this.uvYText = uvYText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A field that fails to parse leaves both UV values and the model as they were.
			try {
				// X is parsed into a local and written only after y has parsed, so a bad y value
				// never leaves a half-applied pair.
				int uvx = Integer.parseInt(uvXText.getText().toString().trim());
				b.uvy = Integer.parseInt(uvYText.getText().toString().trim());
				b.uvx = uvx;
				// As with the lengths, a UV change calls update for the box and then updateAll.
				a.game.model.update(b);
				a.game.model.updateAll();
			} catch (NumberFormatException e) {
			}
		}
		
	}
}
