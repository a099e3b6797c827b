/*
 * Checks the Main menu activity through Robolectric: how the menu is laid out at launch, the
 * pressed look and click sound of the help button, the switch between menu and help page, going to
 * the game, and pause and resume. The skyline thread posts frames to the Host surface, and the
 * test reads the last posted frame from there. Private fields are reached through Reach, and
 * Host.close after each test ends the activity and its thread.
 */
package com.garritec.ijumpingmonkey;

import static com.garritec.ijumpingmonkey.Reach.get;
import static com.garritec.ijumpingmonkey.Reach.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * The colour expected somewhere along the top row of the posted skyline frame.
	 */
	private static final int SKY = Color.rgb(214, 206, 54);

	@After
	public void close() {
		Host.close();
	}

	private static int colour(View view) {
		// Reads pixel 0, 0 of the view's background, which must be a BitmapDrawable; the pressed
		// and normal backgrounds are told apart by this one pixel.
		return ((BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0);
	}

	private static boolean clicked(Main main) {
		SoundPool snd = get(main, "snd");
		// light_rain is the resource the menu plays on a click; SoundPool's shadow records which
		// resources were played.
		return shadowOf(snd).wasResourcePlayed(R.raw.light_rain);
	}

	private static void assertHelpShown(Main main, boolean shown) {
		// The help views and the menu views always have opposite visibilities: VISIBLE for one
		// pair, GONE for the other.
		int help = shown ? View.VISIBLE : View.GONE, menu = shown ? View.GONE : View.VISIBLE;
		assertEquals(menu, main.findViewById(R.id.buttonPlay).getVisibility());
		assertEquals(menu, main.findViewById(R.id.buttonHelp).getVisibility());
		assertEquals(help, main.findViewById(R.id.buttonBack).getVisibility());
		assertEquals(help, main.findViewById(R.id.imageText).getVisibility());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void launchScalesTheMenuAndPansTheSkyline() throws Exception {
		Main main = Host.start(Main.class);
		// On an 800 × 480 dp landscape screen, scaleX is 800 / 480 ≈ 1.667 and scaleY is 1.5.
		assertEquals(800 / 480f, G.scaleX, 1e-6);
		assertEquals(1.5f, G.scaleY, 1e-6);
		assertTrue(G.sdBackground.isPlaying());
		RelativeLayout.LayoutParams play = (RelativeLayout.LayoutParams) main.findViewById(R.id.buttonPlay).getLayoutParams();
		assertEquals(350, play.width);
		assertEquals(63, play.height);
		assertEquals(225, play.leftMargin);
		assertEquals(255, play.topMargin);
		assertNotNull(((Button) main.findViewById(R.id.buttonHelp)).getTypeface());
		Main.GameThread thread = get(main, "gameThread");
		// Waits until the thread's moveC counter passes 1, so the thread has run before a frame is
		// read.
		waitFor(() -> (int) get(main, "moveC") > 1);
		assertTrue(thread.isAlive());
		Bitmap frame = Host.holder((SurfaceView) main.findViewById(R.id.SVMain)).frame();
		assertEquals(800, frame.getWidth());
		boolean sky = false;
		// The whole top row is scanned because panning moves where the sky colour appears.
		for (int x = 0; x < 800; x++) sky |= frame.getPixel(x, 0) == SKY;
		assertTrue(sky);
	}

	@Test
	public void helpShowsThePressedLookThenTheHelpPage() {
		Main main = Host.start(Main.class);
		View help = main.findViewById(R.id.buttonHelp);
		int normal = colour(help);
		// Pressing alone must change the background without playing the sound; the release
		// restores the background, plays the click and opens help.
		Host.touch(help, MotionEvent.ACTION_DOWN, 10, 10);
		assertNotSame(normal, colour(help));
		assertFalse(clicked(main));
		Host.touch(help, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(normal, colour(help));
		assertTrue(clicked(main));
		assertHelpShown(main, true);
	}

	@Test
	public void backFromHelpRestoresTheMenu() {
		Main main = Host.start(Main.class);
		Host.tap(main.findViewById(R.id.buttonHelp), 10, 10);
		Host.tap(main.findViewById(R.id.buttonBack), 10, 10);
		assertHelpShown(main, false);
	}

	@Test
	public void playStartsTheGameAndFinishesTheMenu() {
		Main main = Host.start(Main.class);
		Host.tap(main.findViewById(R.id.buttonPlay), 10, 10);
		// Play finishes the menu, and Host then starts the Game activity it asked for.
		assertTrue(main.isFinishing());
		assertTrue(Host.current() instanceof Game);
		assertNotNull(Host.current().findViewById(R.id.SVGame));
	}

	@Test
	public void pauseEndsTheSkylineAndResumeLaysTheMenuOutAnew() throws Exception {
		Main main = Host.start(Main.class);
		View before = main.findViewById(R.id.buttonPlay);
		Main.GameThread thread = get(main, "gameThread");
		Host.pause();
		assertFalse(G.sdBackground.isPlaying());
		assertFalse(thread.isAlive());
		Host.resume();
		assertTrue(G.sdBackground.isPlaying());
		// After resume, a different Play view is found, so the layout is built anew rather than
		// kept.
		assertNotSame(before, main.findViewById(R.id.buttonPlay));
		// The thread field is read again after resume and polled until alive, since it may not
		// have started yet.
		Main.GameThread again = get(main, "gameThread");
		waitFor(again::isAlive);
		Host.tap(main.findViewById(R.id.buttonHelp), 10, 10);
		assertHelpShown(main, true);
	}
}
