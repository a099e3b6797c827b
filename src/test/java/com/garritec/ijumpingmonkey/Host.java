package com.garritec.ijumpingmonkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands for the part of Android that Robolectric leaves out, for the tests and the start only:
 * a SurfaceView's surface, created once its activity has resumed and destroyed when it pauses,
 * the media of the raw sounds, and the start of each activity that the app asks for.
 */
public final class Host {
	private static ActivityController<? extends Activity> controller;
	private static boolean resumed;

	/** A SurfaceView whose holder hands out a canvas of the view's size while the surface exists. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@RealObject private SurfaceView view;
		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		public class Holder extends FakeSurfaceHolder {
			private volatile boolean created;
			private Bitmap back, front;

			@Override
			public Canvas lockCanvas() {
				// There is no surface before it is created or after it is destroyed, so this gives
				// null, as Android does.
				if (!created) return null;
				// The bitmaps are made at the first lock so they take the laid-out view's size.
				if (back == null) {
					back = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
					front = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				}
				return new Canvas(back);
			}

			/**
			 * The posted buffer becomes the shown one, and the next lock draws into the old front.
			 * It is synchronized so frame() never copies mid-swap.
			 */
			@Override
			public synchronized void unlockCanvasAndPost(Canvas canvas) {
				Bitmap shown = front;
				front = back;
				back = shown;
			}

			/** A copy of the last frame posted. */
			public synchronized Bitmap frame() {
				return front.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
	}

	/** Launches the activity as the launcher would. */
	public static <T extends Activity> T start(Class<T> type) {
		// Only one activity runs at a time, so any earlier one is torn down first.
		close();
		// Every raw sound reports a 1000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		controller = started;
		resumed = true;
		// Surfaces are created only after the activity has resumed, as on a device.
		surfaces(true);
		return started.get();
	}

	public static Activity current() {
		return controller.get();
	}

	public static void pause() {
		controller.pause();
		resumed = false;
		surfaces(false);
	}

	public static void resume() {
		controller.resume();
		resumed = true;
		surfaces(true);
	}

	/** Pauses, stops and destroys the current activity. */
	public static void close() {
		if (controller == null) return;
		// Pausing first destroys the surfaces before stop.
		if (resumed) pause();
		controller.stop().destroy();
		controller = null;
	}

	/** A press and a release at x, y in the view. */
	public static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Dispatches one touch event to the view, then starts the activity that the app asked for. */
	public static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		Activity current = controller.get();
		// Reading the intent consumes it, so each start is handled once.
		Intent next = shadowOf(current).getNextStartedActivity();
		if (next == null) return;
		ActivityController<? extends Activity> old = controller;
		// The old activity pauses before the new one starts, and stops after it. It is destroyed
		// only if it called finish.
		pause();
		try {
			start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		old.stop();
		if (current.isFinishing()) old.destroy();
	}

	public static Surface.Holder holder(SurfaceView view) {
		return ((Surface) Shadow.extract(view)).holder;
	}

	private static void surfaces(boolean create) {
		// Running the queued main-thread work lays the views out before any surface callback.
		shadowOf(Looper.getMainLooper()).idle();
		surfaces(controller.get().getWindow().getDecorView(), create);
	}

	private static void surfaces(View view, boolean create) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i), create);
		}
		if (!(view instanceof SurfaceView)) return;
		Surface.Holder holder = holder((SurfaceView) view);
		// Callbacks fire once per change, never twice for the same state.
		if (holder.created == create) return;
		// The flag is set before surfaceCreated so callbacks can lock a canvas. It is cleared only
		// after surfaceDestroyed so drawing still works during that call.
		if (create) holder.created = true;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (create) callback.surfaceCreated(holder);
			else callback.surfaceDestroyed(holder);
		}
		holder.created = create;
	}
}
