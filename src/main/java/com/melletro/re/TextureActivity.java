/*
 * Loads the unfolded skin region of the box passed as the "box" extra into a BitmapLayout. When
 * back is pressed and saving is chosen, it writes the edited pixels into a copy of the editor's
 * skin.
 */
package com.melletro.re;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garranor.editor.BitmapView;
import com.melletro.ui.UI;

/**
 * Edits the skin region of one box, its whole unfolded layout, in the pixel editor.
 */
public class TextureActivity extends AppCompatActivity{
	public Box box;
	public BitmapView.BitmapLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		box = getIntent().getParcelableExtra("box");
		layout = new BitmapView.BitmapLayout(this);
		setContentView(layout);
		// The region spans 2*(xl+zl) by zl+yl, the full extent getBoxTexture cuts from; a 5×5×5
		// box at UV (0,0) gives a 20×10 bitmap.
		layout.setBitmap(model().cut(box.uvx, box.uvy, 2 * (box.xl + box.zl), box.zl + box.yl));
	}

	private ModelR model(){
		return CreateRenderActivity.cx().game.model;
	}

	@Override
	public void onBackPressed(){
		new UI(this).alert("\u4fdd\u5b58\u6750\u8d28", "\u662f\u5426\u4fdd\u5b58\u5bf9\u6750\u8d28\u7684\u4fee\u6539\uff1f", "\u4fdd\u5b58", "\u4e0d\u4fdd\u5b58", new SaveListener(), false);
	}

	class SaveListener implements UI.AlertListener{
		@Override
		public void onDone(int which){
			// Writes the edited pixels that fall inside the skin back at the box's UV place.
			Bitmap edited = layout.bv.bitmap;
			// The copy is mutable for setPixel, and setSkin re-cuts every box's textures from it.
			Bitmap skin = model().skin.copy(Bitmap.Config.ARGB_8888, true);
			for(int i = 0; i < edited.getWidth(); i++)
				for(int j = 0; j < edited.getHeight(); j++)
					if(box.uvx + i >= 0 && box.uvy + j >= 0 && box.uvx + i < skin.getWidth() && box.uvy + j < skin.getHeight())
						skin.setPixel(box.uvx + i, box.uvy + j, edited.getPixel(i, j));
			model().setSkin(skin);
			new UI(TextureActivity.this).toast("\u4fdd\u5b58\u6210\u529f");
			finish();
		}

		@Override
		public void onCancel(){
			finish();
		}
	}
}
