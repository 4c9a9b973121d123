/*
 * Holds fixed attribute ids for the line color picker, plus index constants into that id array.
 */
package uz.shift.colorpicker;

/**
 * Hard-coded resource ids for ColorPicker.
 *
 */
public final class ColorPickerResources {

	public static final class LineColorPickerStyleable {  
		
		public static final int[] LineColorPicker = {
			2130772230, // orientation
			2130772231, // colors
			2130772232  // selectedColorIndex
		};
		
		/**
		 * These indexes must match the array order above.
		 */
		public static final int LineColorPicker_orientation = 0;
		public static final int LineColorPicker_colors = 1;
		public static final int LineColorPicker_selectedColorIndex = 2;
	}	
}
