// Stand-in for the uz.shift colorpicker library (not served here): a row (or column) of colour cells; a touch
// selects the cell under it, drawn full size, and tells the listener. Its XML attributes are read through the
// project's own ColorPickerResources.
package uz.shift.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import uz.shift.colorpicker.ColorPickerResources.LineColorPickerStyleable;

public class LineColorPicker extends View {
	private static final int HORIZONTAL = 0;

	private final Paint paint = new Paint();
	private int orientation = HORIZONTAL;
	private int[] colors = new int[1];
	private int selectedColor = colors[0];
	private boolean colorSelected = false;
	private OnColorChangedListener onColorChangedListener;

	public LineColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.FILL);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, LineColorPickerStyleable.LineColorPicker, 0, 0);
		try {
			orientation = a.getInteger(LineColorPickerStyleable.LineColorPicker_orientation, HORIZONTAL);
			int colorsId = a.getResourceId(LineColorPickerStyleable.LineColorPicker_colors, 0);
			if (colorsId != 0) {
				setColors(context.getResources().getIntArray(colorsId));
			}
			int selected = a.getInteger(LineColorPickerStyleable.LineColorPicker_selectedColorIndex, -1);
			if (selected >= 0 && selected < colors.length) {
				setSelectedColor(colors[selected]);
			}
		} finally {
			a.recycle();
		}
	}

	public void setColors(int[] colors) {
		this.colors = colors;
		if (indexOf(selectedColor) < 0) {
			selectedColor = colors[0];
		}
		invalidate();
	}

	/** A colour that is not one of the cells is ignored. */
	public void setSelectedColor(int color) {
		if (indexOf(color) < 0 || (colorSelected && selectedColor == color)) {
			return;
		}
		selectedColor = color;
		colorSelected = true;
		invalidate();
		if (onColorChangedListener != null) {
			onColorChangedListener.onColorChanged(color);
		}
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		onColorChangedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean horizontal = orientation == HORIZONTAL;
		int length = horizontal ? getWidth() : getHeight();
		int thickness = horizontal ? getHeight() : getWidth();
		int margin = Math.round(thickness * 0.08f);
		for (int i = 0; i < colors.length; i++) {
			int start = length * i / colors.length;
			int end = length * (i + 1) / colors.length;
			int inset = (colorSelected && colors[i] == selectedColor) ? 0 : margin;
			paint.setColor(colors[i]);
			if (horizontal) {
				canvas.drawRect(start, inset, end, thickness - inset, paint);
			} else {
				canvas.drawRect(inset, start, thickness - inset, end, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			float position = orientation == HORIZONTAL ? event.getX() : event.getY();
			int length = orientation == HORIZONTAL ? getWidth() : getHeight();
			if (length > 0) {
				int index = (int) (position * colors.length / length);
				setSelectedColor(colors[Math.max(0, Math.min(colors.length - 1, index))]);
			}
			if (action == MotionEvent.ACTION_UP) {
				performClick();
			}
		}
		return true;
	}

	private int indexOf(int color) {
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == color) {
				return i;
			}
		}
		return -1;
	}
}
