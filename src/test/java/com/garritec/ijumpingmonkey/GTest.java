/*
 * Checks what the static fields and methods of G hold after being set directly or after Main
 * starts under different screen qualifiers. Because those fields are static they carry over
 * between tests, so each test sets or recreates them itself, and close() tears the activity down
 * after each one.
 */
package com.garritec.ijumpingmonkey;

import static com.garritec.ijumpingmonkey.Reach.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GTest {
	@After
	public void close() {
		Host.close();
	}

	/**
	 * Reads the private imTree array by reflection and expects its first element to be a
	 * BitmapDrawable; any other drawable there fails the cast.
	 */
	private static Bitmap firstBuilding(Object screen) {
		Drawable[] imTree = get(screen, "imTree");
		return ((BitmapDrawable) imTree[0]).getBitmap();
	}

	@Test
	public void designUnitsScaleAndTruncateTowardZero() {
		G.scaleX = 1.5f;
		G.scaleY = 1.5f;
		// 101 × 1.5 = 151.5 is expected as 151 and -101 × 1.5 = -151.5 as -151, so the result is
		// truncated toward zero rather than floored, which would give -152.
		assertEquals(151, G.getX(101));
		assertEquals(-151, G.getY(-101));
		// Each edge is scaled the same way: 101 → 151, 1 → 1.5 → 1, 201 → 301.5 → 301.
		assertEquals(new Rect(151, 1, 301, 151), G.getRect(101, 1, 201, 101));
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-port")
	public void aPortraitDisplayIsTakenAsLandscape() {
		Host.start(Main.class);
		// The qualifiers ask for a 320 × 480 portrait screen, yet the larger side is expected in
		// width.
		assertEquals(480f, G.width, 0f);
		assertEquals(320f, G.height, 0f);
		assertEquals(1f, G.scaleX, 0f);
		assertEquals(1f, G.scaleY, 0f);
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-hdpi")
	public void at240DpiBothScreensCutTheRescaledSheet() {
		Main main = Host.start(Main.class);
		assertTrue(G.hdpi);
		assertEquals(158, firstBuilding(main).getWidth());
		assertEquals(1092, firstBuilding(main).getHeight());
		// The tap at 10, 10 lands inside the Play button, and Host.tap then starts the Game
		// activity that the menu asks for.
		Host.tap(main.findViewById(R.id.buttonPlay), 10, 10);
		Game game = (Game) Host.current();
		assertEquals(158, firstBuilding(game).getWidth());
		assertEquals(1092, firstBuilding(game).getHeight());
	}
}
