// Stand-in for the uz.shift colorpicker library (not served here): told the colour a LineColorPicker selects.
package uz.shift.colorpicker;

public interface OnColorChangedListener {
	void onColorChanged(int color);
}
