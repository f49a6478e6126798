/*
 * Draws a color swatch sized to the whole canvas rather than to the drawable's bounds. It paints
 * the be_alpha drawable as a backdrop, then the solid color over it, then a one-pixel white
 * outline.
 */
package com.melletro.re;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class AColorDrawable extends Drawable{
	private Drawable alphaDrawable;
	private ColorDrawable colorDrawable;
	public int color;
	private Paint paint;
	public AColorDrawable(Context ctx,int color){
		this.color = color;
		colorDrawable = new ColorDrawable(color);
		alphaDrawable = ctx.getResources().getDrawable(R.drawable.be_alpha);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(1);
	}
	
	@Override
	public void draw(Canvas p1)
	{
		alphaDrawable.setBounds(0,0,p1.getWidth(),p1.getHeight());
		colorDrawable.setBounds(alphaDrawable.getBounds());
		alphaDrawable.draw(p1);
		colorDrawable.draw(p1);
		p1.drawRect(0,0,p1.getWidth(),p1.getHeight(),paint);
	}

	@Override
	public void setAlpha(int p1)
	{
	}

	@Override
	public void setColorFilter(ColorFilter p1)
	{
	}

	@Override
	public int getOpacity()
	{
		// Reported as translucent because the color may carry alpha that lets the backdrop show
		// through.
		return PixelFormat.TRANSLUCENT;
	}
	
}
