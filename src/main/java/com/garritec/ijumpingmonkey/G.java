/*
 * Holds process-wide static state and maps coordinates from a fixed 480x320 design space to screen
 * pixels, multiplying by scaleX and scaleY and truncating toward zero. Main sets the scale factors
 * once from the display metrics before any view is laid out. It also holds the looping background
 * MediaPlayer that the activity lifecycle methods pause and restart.
 */
package com.garritec.ijumpingmonkey;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

import com.badlogic.gdx.math.Vector2;

public final class G {
	public static boolean alreadyWorld = false;
	public static boolean hdpi = false;
	
	public static float width = 480;
	public static float height = 320;
	
	public static float scaleX = 1;
	public static float scaleY = 1;
	
	public static MediaPlayer sdBackground;
	
	public static int getX(float x){
		return (int)(x * scaleX);
	}
	public static int getY(float y){
		return (int)(y * scaleY);
	}
	public static Rect getRect(int l, int t, int r, int b){
		return new Rect( (int)(l * G.scaleX), (int)(t * G.scaleY), (int)(r * G.scaleX), (int)(b * G.scaleY));
	}
	public static Vector2 getV2(float x, float y){
		return new Vector2((int)(x * G.scaleX), (int)(y * G.scaleY));
	}
	public static RelativeLayout.LayoutParams params;
	/**
	 * Each call builds a new LayoutParams and stores it in params, overwriting the last one. Right
	 * and bottom margins stay 0. With scaleX = scaleY = 1.5, setParams(210, 42, 135, 170) gives
	 * 315x63 pixels with margins 202 (202.5 truncated) and 255.
	 */
	public static RelativeLayout.LayoutParams setParams(int w, int h, int l, int t){
		params = new RelativeLayout.LayoutParams((int)(w * G.scaleX), (int)(h * G.scaleY));
		params.setMargins((int)(l * G.scaleX), (int)(t * G.scaleY), 0, 0);
		return params;
	}


}
