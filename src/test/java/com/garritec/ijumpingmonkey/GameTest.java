/*
 * Drives the Game activity through Robolectric the way a player would: it launches Main, taps Play
 * and waits for loading to end. It then taps at buildings, whose positions come from the world's
 * private rect[], dx and dy. It checks the rope, gravity, joints, bodies, the timer, the fall and
 * the two end buttons. The game runs its own threads, so state is polled with Reach.waitFor while
 * the SurfaceHolder's lock is held. Host.close after each test ends the activity and, with it,
 * those threads.
 */
package com.garritec.ijumpingmonkey;

import static com.garritec.ijumpingmonkey.Reach.get;
import static com.garritec.ijumpingmonkey.Reach.set;
import static com.garritec.ijumpingmonkey.Reach.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.function.BooleanSupplier;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.World;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@After
	public void close() {
		Host.close();
	}

	/** Plays from the menu, as the program does, and waits for the loading to end. */
	private static Game play() throws InterruptedException {
		Host.start(Main.class);
		Host.tap(Host.current().findViewById(R.id.buttonPlay), 10, 10);
		Game game = (Game) Host.current();
		between(game, () -> !is(game, "loading"));
		return game;
	}

	/** Waits for a state that the game thread sets, read between two of its frames. */
	private static void between(Game game, BooleanSupplier state) throws InterruptedException {
		// Host's holder posts frames in a synchronized unlockCanvasAndPost, so holding its lock
		// stops a frame from being posted while the condition is read.
		SurfaceHolder holder = get(game, "SVGameHolder");
		waitFor(() -> {
			synchronized (holder) {
				return state.getAsBoolean();
			}
		});
	}

	private static Object world(Game game) {
		return get(game, "mWorld");
	}

	private static World physics(Game game) {
		return ((Game.PhysicsWorld) world(game)).world;
	}

	private static Body[] monkey(Game game) {
		return get(world(game), "monkeyBody");
	}

	private static boolean is(Game game, String flag) {
		return get(game, flag);
	}

	private static boolean played(Game game, int sound) {
		SoundPool snd = get(game, "snd");
		return shadowOf(snd).wasResourcePlayed(sound);
	}

	/** Taps the screen at a point of a front building, read from rect[] and the camera once drawn. */
	private static void tapBuilding(Game game) throws InterruptedException {
		// The flag lives in an array because a lambda cannot assign a local. It persists across
		// polls and loop turns, so at most one tap is made per call.
		boolean[] tapped = {false};
		between(game, () -> {
			Object world = world(game);
			int dx = get(world, "dx"), dy = get(world, "dy");
			for (Rect rect : (Rect[]) get(world, "rect")) {
				// Copying keeps the world's own rectangles from being moved. Offsetting by -dx,
				// -dy turns world coordinates into screen ones; for example, left 500 with dx 300
				// gives 200.
				Rect screen = new Rect(rect);
				screen.offset(-dx, -dy);
				// intersect shrinks the copy to the part inside the visible area, so its centre is
				// on screen; rectangles that lie fully outside are skipped.
				if (!tapped[0] && screen.intersect(0, 0, G.getX(480), G.getY(320))) {
					Host.tap(game.findViewById(R.id.SVGame), screen.centerX(), screen.centerY());
					tapped[0] = true;
				}
			}
			// Returning false keeps waitFor polling until a building is drawn on screen.
			return tapped[0];
		});
	}

	/** Cuts the time to its last second, so that it runs out at once. */
	private static void timeOut(Game game) throws InterruptedException {
		set(game, "toDecTime", (byte) 1);
		set(game, "time", (byte) 1);
		// With toDecTime and time both at 1, the next decrement runs the time out, which sets
		// over.
		between(game, () -> is(game, "over"));
	}

	private static void fall(Game game) throws InterruptedException {
		timeOut(game);
		// fallen is set only after over, so the wait for over comes first.
		between(game, () -> is(game, "fallen"));
	}

	private static void tapAt(Game game, Rect rect) {
		Host.tap(game.findViewById(R.id.SVGame), rect.centerX(), rect.centerY());
	}

	@Test
	public void startBuildsTheWorldThenLoadsFor80Frames() throws Exception {
		Host.start(Main.class);
		Host.tap(Host.current().findViewById(R.id.buttonPlay), 10, 10);
		Game game = (Game) Host.current();
		assertTrue(G.alreadyWorld);
		assertTrue(is(game, "loading"));
		// Before loading ends, the world holds 3 bodies, every monkey body is static and the
		// physics thread has not started.
		assertEquals(3, physics(game).getBodyCount());
		for (Body body : monkey(game)) assertEquals(BodyDef.BodyType.StaticBody, body.getType());
		Game.PhysicsThread physicsThread = get(game, "physicsThread");
		assertFalse(physicsThread.isAlive());
		between(game, () -> !is(game, "loading"));
		// toStart counts down to 0 during loading; after a pause it is back at 80.
		assertEquals(0, (byte) get(game, "toStart"));
		assertTrue(physicsThread.isAlive());
		tapBuilding(game);
		assertTrue(is(game, "hasRope"));
	}

	@Test
	public void tapOnAFrontBuildingMakesARope() throws Exception {
		Game game = play();
		tapBuilding(game);
		assertTrue(is(game, "hasRope"));
		assertFalse(is(game, "firstRope"));
		assertTrue(played(game, R.raw.ropeswish));
		for (Body body : monkey(game)) assertEquals(BodyDef.BodyType.DynamicBody, body.getType());
		assertEquals(10f, physics(game).getGravity().y, 0f);
		// The rope adds three joints to the one already present; letting go brings the count back
		// to 1.
		assertEquals(1 + 3, physics(game).getJointCount());
		float y = monkey(game)[0].getPosition().y;
		// Only a running physics thread moves the monkey, so this waits for a step.
		waitFor(() -> monkey(game)[0].getPosition().y != y);
	}

	@Test
	public void tapsAlternateBetweenAttachingAndLettingGo() throws Exception {
		Game game = play();
		tapBuilding(game);
		tapAt(game, new Rect(0, 0, 2, 2));
		assertFalse(is(game, "hasRope"));
		assertEquals(1f, physics(game).getGravity().y, 0f);
		assertEquals(1, physics(game).getJointCount());
		// The body count stays at 3 with or without a rope.
		assertEquals(3, physics(game).getBodyCount());
		tapBuilding(game);
		assertTrue(is(game, "hasRope"));
		assertEquals(10f, physics(game).getGravity().y, 0f);
	}

	@Test
	public void aTapOutsideEveryFrontBuildingMakesNoRope() throws Exception {
		Game game = play();
		// The centre of this rectangle is 1, 1, a corner point that is expected to hit no
		// building.
		tapAt(game, new Rect(0, 0, 2, 2));
		assertFalse(is(game, "hasRope"));
		assertTrue(is(game, "firstRope"));
		assertEquals(3, physics(game).getBodyCount());
	}

	@Test
	public void theTimeRunningOutDropsTheRopeAndIgnoresTapsUntilTheFall() throws Exception {
		Game game = play();
		tapBuilding(game);
		set(game, "toDecTime", (byte) 1);
		set(game, "time", (byte) 2);
		// From time 2, the first decrement leaves 1 without over; the next reaches 0 and sets
		// over.
		between(game, () -> (byte) get(game, "time") == 1);
		assertFalse(is(game, "over"));
		between(game, () -> is(game, "over"));
		assertFalse(is(game, "hasRope"));
		assertEquals(0, (byte) get(game, "time"));
		SurfaceHolder holder = get(game, "SVGameHolder");
		// Holding the lock keeps the game thread from posting a frame, so fallen cannot become
		// true while the taps are checked. Taps on a building and on rectAgain must then change
		// nothing.
		synchronized (holder) {
			assertFalse(is(game, "fallen"));
			tapBuilding(game);
			assertFalse(is(game, "hasRope"));
			tapAt(game, get(game, "rectAgain"));
			assertSame(game, Host.current());
		}
	}

	@Test
	public void theFallBurstsTheMonkeyIntoTwelvePieces() throws Exception {
		Game game = play();
		fall(game);
		// After the fall the monkey is 12 bodies, and one more body remains in the world.
		assertEquals(12, monkey(game).length);
		assertTrue(played(game, R.raw.crack));
		assertEquals(12 + 1, physics(game).getBodyCount());
	}

	@Test
	public void theFinalDistanceIsTheCameraAtTheFall() throws Exception {
		Game game = play();
		// Pausing ends both game threads, so this thread calls drawWorld and update itself on an
		// offscreen 480 × 320 canvas.
		Host.pause();
		Game.PhysicsWorld world = (Game.PhysicsWorld) world(game);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
		world.ropeDestroy();
		monkey(game)[0].setTransform(1000, 290, 0);
		world.drawWorld(canvas);
		world.update();
		world.drawWorld(canvas);
		assertTrue(is(game, "fallen"));
		// With the monkey moved to x = 1000, the expected distance is 1000 − 240 = 760.
		assertEquals(1000 - 240, (int) get(game, "finalDistance"));
		assertEquals(12, monkey(game).length);
	}

	@Test
	public void afterTheFallOnlyTheTwoButtonsReact() throws Exception {
		Game game = play();
		fall(game);
		// A tap at 241, 101, away from both buttons, must neither finish the game nor start
		// another activity.
		tapAt(game, new Rect(240, 100, 242, 102));
		assertSame(game, Host.current());
		assertFalse(game.isFinishing());
		tapAt(game, get(game, "rectAgain"));
		// rectAgain finishes this game and starts a new Game; rectMenu later returns to Main.
		assertTrue(game.isFinishing());
		Game again = (Game) Host.current();
		assertNotSame(game, again);
		between(again, () -> !is(again, "loading"));
		fall(again);
		tapAt(again, get(again, "rectMenu"));
		assertTrue(again.isFinishing());
		assertTrue(Host.current() instanceof Main);
	}

	@Test
	public void pauseRestartsTheLoadingAndEndsBothThreads() throws Exception {
		Game game = play();
		Game.GameThread gameThread = get(game, "gameThread");
		Game.PhysicsThread physicsThread = get(game, "physicsThread");
		Host.pause();
		assertFalse(G.sdBackground.isPlaying());
		assertTrue(is(game, "loading"));
		// Pausing stops the music, sets loading again and resets toStart to 80.
		assertEquals(80, (byte) get(game, "toStart"));
		assertFalse(gameThread.isAlive());
		assertFalse(physicsThread.isAlive());
		Host.resume();
		assertEquals(3, physics(game).getBodyCount());
		between(game, () -> !is(game, "loading"));
		// The field is read again here instead of reusing the reference taken before the pause.
		assertTrue(((Game.PhysicsThread) get(game, "physicsThread")).isAlive());
		tapBuilding(game);
		assertTrue(is(game, "hasRope"));
	}
}
