package ru.oblerex.asteriumapp.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class ColorUtils {
	
	public static int snapHue(int hue) {
		// Out-of-range hues become 0, which callers treat as the default gray.
		int h = (hue < 0 || hue > 360) ? 0 : hue;
		// Rounds down to a multiple of 12, e.g. 47 -> 36, so it lands on a palette entry.
		return h / 12 * 12;
	}
	
	// Returns tinted bitmap resource
	public static Bitmap loadTintedIcon(Context ctx, int resource, int hue) {
		Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), resource);
		return applyHue(src, hue);
	}
	
	/**
	 * Replaces the hue of every pixel; a hue of 0 leaves the bitmap as it is.
	 *
	 * @param bitmap <- source, recycled when a copy is made
	 * @param hue    <- new hue
	 * @return the recolored copy, or the source itself
	 */
	public static Bitmap applyHue(Bitmap bitmap, float hue) {
		// A hue of 0 returns the source bitmap untouched and not recycled.
		if(0 != hue) {
			Bitmap bmOut = bitmap.copy(bitmap.getConfig(), true);
			int w = bmOut.getWidth();
			int h = bmOut.getHeight();
			// Change hue for every pixel
			float[] hsv = new float[3];

			for (int y = 0; y < h; ++y) {
				for (int x = 0; x < w; ++x) {
					int color = bmOut.getPixel(x, y);
					Color.colorToHSV(color, hsv);
					hsv[0] = hue;
					int newColor = Color.HSVToColor(Color.alpha(color), hsv);
					bmOut.setPixel(x, y, newColor);
				}
			}

			// Recycle the initial image
			bitmap.recycle();
			bitmap = bmOut;
		}
		return bitmap;
	}

	public static int[] buildPalette() {
		// Entry 0 is the gray default, entries 1..29 are hues 12, 24, ..., 348.
		int[] palette = new int[30];
		palette[0] = 0xFF363746;
		int h = 12;
		for (int i = 1; i < palette.length; ++i) {
			palette[i] = hueToColor(h);
			h += 12;
		}
		return palette;
	}
	
	public static int hueToColor(int hue) {
		return Color.HSVToColor(new float[]{hue, 0.75f, 0.75f});
	}
	
}
