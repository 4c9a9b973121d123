package ru.oblerex.asteriumapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Helpers shared by the tests and the start: the server stand-in, waiting on the main looper, screenshots. */
public final class Screens {
	private Screens() {
	}

	public static StandInServer startServer() throws Exception {
		StandInServer server = new StandInServer();
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds (replies arrive on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// This allows 500 rounds of a 20 ms sleep, about ten seconds plus the time the idles take,
		// before timing out.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static void save(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Both sizes floor at 1 because createBitmap rejects zero, which a window not yet laid out
		// reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// If the directory cannot be made, the stream constructor below throws.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
