package zhou.colorpalette.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the colour palette view of the zhou.colorpalette library, which no registry
 * serves; written from its callers. The top row shows the last and the current colour, the rows
 * below the colours handed to setColors. Tapping a swatch makes it the current colour and reports
 * it to the listener.
 */
public class ColorPalette extends View {
	private int[][] colors = new int[0][];
	private int lastColor, currColor;
	private OnColorSelectListener listener;
	private final Paint paint = new Paint();
	private final int cell;

	public ColorPalette(Context context) {
		super(context);
		cell = (int) Math.ceil(40 * getResources().getDisplayMetrics().density);
	}

	public void setColors(int[][] colors) {
		this.colors = colors;
		requestLayout();
		invalidate();
	}

	public void setLastColor(int color) {
		lastColor = color;
		invalidate();
	}

	public void setCurrColor(int color) {
		currColor = color;
		invalidate();
	}

	public void setOnColorSelectListener(OnColorSelectListener listener) {
		this.listener = listener;
	}

	private int columns() {
		int c = 2;
		for (int[] row : colors) c = Math.max(c, row.length);
		return c;
	}

	/**
	 * The colour of the swatch in row r and column c, or null where there is none. Row 0 holds the
	 * last and the current colour.
	 */
	private Integer colorAt(int r, int c) {
		if (r == 0) return c == 0 ? (Integer) lastColor : c == 1 ? currColor : null;
		if (r > colors.length || c < 0 || c >= colors[r - 1].length) return null;
		return colors[r - 1][c];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(columns() * cell, widthMeasureSpec),
				resolveSize((colors.length + 1) * cell, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int r = 0; r <= colors.length; r++) {
			for (int c = 0; c < columns(); c++) {
				Integer color = colorAt(r, c);
				if (color == null) continue;
				paint.setColor(color);
				canvas.drawRect(c * cell + 2, r * cell + 2, (c + 1) * cell - 2, (r + 1) * cell - 2, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Integer color = colorAt((int) event.getY() / cell, (int) event.getX() / cell);
			if (color != null) {
				setCurrColor(color);
				if (listener != null) listener.onColorSelect(color);
			}
		}
		return true;
	}

	public interface OnColorSelectListener {
		void onColorSelect(int color);
	}
}
