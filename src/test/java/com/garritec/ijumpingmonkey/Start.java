package com.garritec.ijumpingmonkey;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the launcher activity, Main, in Robolectric through the host's part, lets
 * the menu run a few seconds and writes what the screen shows to target/menu.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// The run is reported to the console here.
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		// The exit code is 0 only when the run succeeds.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void menu() throws Exception {
		Main main = Host.start(Main.class);
		// This gives the menu thread time to draw frames.
		Thread.sleep(3000);
		ViewGroup layout = (ViewGroup) main.findViewById(R.id.layout);
		// frame() returns a mutable copy, so drawing the views on it leaves the holder's buffers
		// alone.
		Bitmap screen = Host.holder((SurfaceView) main.findViewById(R.id.SVMain)).frame();
		Canvas canvas = new Canvas(screen);
		// the views of the layout show above the surface, as on Android
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// The surface is already the base image, and hidden views are not drawn.
			if (child instanceof SurfaceView || child.getVisibility() != View.VISIBLE) continue;
			canvas.save();
			canvas.translate(child.getLeft(), child.getTop());
			child.draw(canvas);
			canvas.restore();
		}
		// The path is relative to the working directory.
		File png = new File("target/menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The menu, as the screen shows it: " + png.getAbsolutePath());
		Host.close();
	}
}
