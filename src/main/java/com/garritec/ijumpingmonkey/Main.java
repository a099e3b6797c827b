/*
 * Runs the menu screen behind an animated, panning skyline of building sprites. onCreate derives
 * the screen scale into G, starts the shared music player, loads the click sound, cuts seven
 * sprites from one sheet and builds the three touch listeners, all of which onResume relies on.
 * Each onResume inflates the layout, sizes every view in design units via G.setParams, makes a
 * fresh GameThread and adds a banner ad. The surface callback starts that thread and attaches the
 * listeners once drawing is possible, and stops it again when the surface goes away. Play opens
 * the Game activity, while Help and Back swap which widgets are visible.
 */
package com.garritec.ijumpingmonkey;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class Main extends Activity {
	private SurfaceView SVGame;
	private SurfaceHolder SVGameHolder;
	private GameThread gameThread;
	private ImageView ImageLogo;
	private ImageView ImageText;
	private Button ButtonPlay;
	private Button ButtonHelp;
	private Button ButtonBack;
	
	/**
	 * Pan direction and current horizontal offset in pixels; as fields of the activity they keep
	 * their values across resumes, so the skyline continues from where it stopped.
	 */
	private boolean incC = true;
	private int moveC=0;
	
	private SoundPool snd;
	
	/**
	 * Seven building sprites cut in onCreate and reused every frame by gameLoop with different
	 * bounds and alpha.
	 */
	private Drawable[] imTree;
	/**
	 * Sound ID returned by SoundPool.load, passed to play on every button release.
	 */
	private int sdButton;	
	private Paint ptSky;

	
	@Override
	public void onPause(){
		super.onPause();
		G.sdBackground.pause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		
		// The layout is inflated again on every resume, so every view reference below is looked up
		// anew instead of kept from an earlier resume.
		setContentView(R.layout.main);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		
		if(!G.sdBackground.isPlaying())
			G.sdBackground.start();
		gameThread = null;
		// A Thread can only be started once, so each resume needs a new instance for
		// surfaceCreated to start.
		gameThread = new GameThread();

		ImageLogo = null;
		ImageLogo = (ImageView)findViewById(R.id.imageLogo);
		// Left margin -60 with width 540 makes the logo overhang the left edge by 60 design units,
		// so its right edge lands at x = 480.
		ImageLogo.setLayoutParams(G.setParams(540, 66, -60, 0));
		
		
		ImageText = null;
		ImageText = (ImageView)findViewById(R.id.imageText);
		ImageText.setLayoutParams(G.setParams(480, 320, 0, 0));

		
		final Typeface tf = Typeface.createFromAsset(this.getAssets(), "Imagica.ttf");
		
		ButtonPlay = null;
		ButtonPlay = (Button)findViewById(R.id.buttonPlay);
		ButtonPlay.setLayoutParams(G.setParams(210, 42, 135, 170));
		ButtonPlay.setTypeface(tf);
		
		ButtonHelp = null;
		ButtonHelp = (Button)findViewById(R.id.buttonHelp);
		ButtonHelp.setLayoutParams(G.setParams(210, 42, 135, 220));
		ButtonHelp.setTypeface(tf);
		
		ButtonBack = null;
		ButtonBack = (Button)findViewById(R.id.buttonBack);
		// Back shares Help's slot; the listeners keep only one of the two visible at a time.
		ButtonBack.setLayoutParams(G.setParams(210, 42, 135, 220));
		ButtonBack.setTypeface(tf);
		
		SVGame = null;
		SVGame = (SurfaceView)findViewById(R.id.SVMain);
		SVGame.setLayoutParams(G.setParams(480, 320, 0, 0));
		
		SVGameHolder = null;
		SVGameHolder = SVGame.getHolder();
		
		SVGameHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				// Clears the loop flag, then joins, retrying if interrupted, so this method only
				// returns after the thread has stopped drawing to the surface.
				boolean retry = true;
				gameThread.setRunning(false);

				while (retry)
				{
					try
					{   
						gameThread.join();
						retry = false;
					} catch (InterruptedException e) {}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder sh) {
				gameThread.setRunning(true);
				gameThread.start();
				// buttons only react once the surface is ready
				ButtonPlay.setOnTouchListener( touchPlay );
				ButtonHelp.setOnTouchListener( touchHelp );
				ButtonBack.setOnTouchListener( touchBack );


			}

			@Override
			public void surfaceChanged(SurfaceHolder sh, int x, int y, int z) {
			}
		});
		
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
		// Width and height are divided by the scale first because setParams multiplies them again,
		// giving roughly a 320x50 pixel banner; the left margin centres that width in the 480
		// design width. With both scales at 1.5: width 213 becomes 319 px, height 33 becomes 49
		// px, left 133 becomes 199 px, top (int)(320 - 75) = 245 becomes 367 px.
		adView.setLayoutParams(G.setParams((int)(320.f / G.scaleX), (int)(50.f / G.scaleY), (int)((480.f - (320.f / G.scaleX)) / 2.f), (int)(320 - (50 * G.scaleY))));
		layout.addView(adView);
		adView.loadAd(new AdRequest());
	
		
	}

	
	private View.OnTouchListener touchPlay;
	private View.OnTouchListener touchHelp;
	private View.OnTouchListener touchBack;
	
	private AdView adView;

	
	/**
	 * Frees the ad view and the SoundPool; the background player lives in G and is not released
	 * here.
	 */
	@Override 
    public void onDestroy() { 
		  adView.destroy(); 
		  super.onDestroy(); 
		  snd.release();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 		
	
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		G.width = metrics.widthPixels;
		G.height = metrics.heightPixels;
		
		// always work in landscape orientation
		if (G.height>G.width){
			G.width = metrics.heightPixels;
			G.height = metrics.widthPixels;
		}
		G.scaleX = G.width/ 480.0f;
		G.scaleY = G.height / 320.0f;
		
		// 240 is Android's high-density value; only then are the larger sprite rectangles below
		// used.
		if(metrics.densityDpi == 240)
			G.hdpi = true;
		
		G.sdBackground = MediaPlayer.create(getApplicationContext(), R.raw.dude);
		G.sdBackground.setLooping(true);
		G.sdBackground.setVolume(1, 1);
		
		// Only one stream at a time, so a new click can take over from one still playing.
		snd = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sdButton = snd.load(getApplicationContext(), R.raw.light_rain, 1);
		
		imTree = new Drawable [7];
		
		// cut the building sprites out of the sheet
		Bitmap imTemp = BitmapFactory.decodeResource(getResources(), R.drawable.sheetbuildings);
		if(!G.hdpi){
			imTree[0] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 0, 0, 75, 512));
			imTree[1] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 204, 74, 88, 236));
			imTree[2] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 390, 194, 74, 318));
			imTree[3] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 75, 144, 62, 368));
			imTree[4] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 198, 350, 96, 162));
			imTree[5] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 136, 52, 64, 460));
			imTree[6] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 306, 302, 76, 210));
		}else{
			// For high density the sheet is first resized to 1092x1092, and the rectangles below
			// are given in that resized sheet's pixels.
			imTemp = Bitmap.createScaledBitmap(imTemp, 1092, 1092, true); 
			imTree[0] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 0, 0, 158, 1092));
			imTree[1] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 432, 158, 186, 504));
			imTree[2] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 830, 416, 157, 676));
			imTree[3] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 160, 296, 131, 796));
			imTree[4] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 428, 750, 193, 342));
			imTree[5] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 287, 130, 138, 962));
			imTree[6] = new BitmapDrawable(Bitmap.createBitmap(imTemp, 648, 640, 166, 452));
		}
		// The sheet is only needed to cut the sprites, so its pixel memory is freed right away.
		imTemp.recycle();
		
	
		
		ptSky = new Paint(Paint.ANTI_ALIAS_FLAG);
		ptSky.setColor(Color.rgb(214,206,54));
		
		touchPlay = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any action other than ACTION_UP, such as down or move, shows the pressed look;
				// release plays the click, restores the normal background, opens Game and finishes
				// this activity. Returning true consumes every event, so this listener alone
				// handles the button.
				if(event.getAction()==MotionEvent.ACTION_UP){
					snd.play(sdButton, 0.2f, 0.2f, 0, 0, 1.0f);
					ButtonPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));

					Intent intent = new Intent(Main.this, Game.class);
					startActivity(intent);
					finish();		
				}else{
					ButtonPlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttondisabled));
				}	
				return true;
			}
			
		};
		touchHelp = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					snd.play(sdButton, 0.2f, 0.2f, 0, 0, 1.0f);
					ButtonHelp.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
					// Help mode hides both menu buttons and shows Back and the help text image;
					// touchBack reverses exactly these four changes.
					ButtonPlay.setVisibility(View.GONE);
					ButtonHelp.setVisibility(View.GONE);
					ButtonBack.setVisibility(View.VISIBLE);
					ImageText.setVisibility(View.VISIBLE);

				}else{
					ButtonHelp.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttondisabled));
				}	
				return true;
			}
			
		};
		touchBack = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_UP){
					snd.play(sdButton, 0.2f, 0.2f, 0, 0, 1.0f);
					ButtonBack.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
					ButtonPlay.setVisibility(View.VISIBLE);
					ButtonHelp.setVisibility(View.VISIBLE);
					ButtonBack.setVisibility(View.GONE);
					ImageText.setVisibility(View.GONE);
				}else{
					ButtonBack.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttondisabled));
				}	
				return true;
			}
			
		};
	}
	

	

	
	/**
	 * Renders one frame of the menu background per pass, at about 30 frames per second, until
	 * setRunning(false) is called.
	 */
	class GameThread extends Thread {
		private boolean running = false;
		private Canvas cv;
		private int layoutX;
		
		static final long FPS = 30;
		
		public void setRunning(boolean run) {
			running = run;
		}
		
		@Override
		public void run() {
			// Integer division gives 33 ms per frame. The loop sleeps only for what is left of
			// that budget, so a frame taking 40 ms is followed at once by the next.
			long ticksPS = 1000 / FPS;
			long startTime;
			long sleepTime;
			while (running) {
				cv = null;
				startTime = System.currentTimeMillis();
				try {
					// The canvas is unlocked in finally, and only when one was obtained, so a
					// failure while drawing still returns the surface.
					cv = SVGameHolder.lockCanvas();
					synchronized (SVGameHolder) {
						gameLoop();
					}
				} finally {
					if (cv != null){
						SVGame.getHolder().unlockCanvasAndPost(cv);
					}
				}
				sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
				if (sleepTime > 0) {
					try {
						sleep(sleepTime);
					} catch (InterruptedException e) {}
				}
			}
		}

		
		public void gameLoop() {
			// The sky fill is drawn before the translate so it always covers the whole screen
			// rather than moving with the buildings.
			cv.drawRect(G.getRect(0,0,480,320) , ptSky);
			// pan the skyline back and forth
			if(incC){
			if(++moveC >= G.getX(420)) incC = false;
			}else{
			if(--moveC <= 0) incC = true;	
			}
			// The translate only affects what is drawn later in this frame, because lockCanvas
			// hands out a fresh canvas each time.
			cv.translate(-moveC, 0);
			
			for(byte c = 0; c < 7; c++){
				// Columns are 150 design units apart; the pixel step is scaled back to design
				// units because getRect scales it again. Example: scaleX 1.5 gives getX(150) =
				// 225, and c = 3 gives 675 / 1.5 = 450.
				layoutX = (int)(G.getX(150) * c / G.scaleX);
				switch(c%7){
				// Each case draws one sprite at alpha 100 to the right, two copies at alpha 50,
				// then a fully opaque sprite centred on layoutX last so it sits on top. All are
				// anchored to the bottom at y = 320, and negative tops run above the screen.
				case 0:
					imTree[6].setBounds(G.getRect(layoutX + 37, 110, layoutX + 113, 320));
					// Alpha is set before every draw because the same Drawable is drawn several
					// times per frame with different alphas, and it keeps whatever value was set
					// last.
					imTree[6].setAlpha(100);
					imTree[6].draw(cv);
					imTree[2].setBounds(G.getRect(layoutX + 1, 2, layoutX + 75, 320));
					imTree[2].setAlpha(50);
					imTree[2].draw(cv);
					imTree[2].setBounds(G.getRect(layoutX + 76, 2, layoutX + 150, 320));
					imTree[2].setAlpha(50);
					imTree[2].draw(cv);
					imTree[0].setBounds(G.getRect(layoutX - 37, -192, layoutX + 37, 320));
					imTree[0].setAlpha(255);
					imTree[0].draw(cv);
				break;
				case 1:
					imTree[5].setBounds(G.getRect(layoutX + 43, -140, layoutX + 107, 320));
					imTree[5].setAlpha(100);
					imTree[5].draw(cv);
					imTree[3].setBounds(G.getRect(layoutX + 7, -48, layoutX + 69, 320));
					imTree[3].setAlpha(50);
					imTree[3].draw(cv);
					imTree[3].setBounds(G.getRect(layoutX + 82, -48, layoutX + 144, 320));
					imTree[3].setAlpha(50);
					imTree[3].draw(cv);
					imTree[1].setBounds(G.getRect(layoutX - 44, 84, layoutX + 44, 320));
					imTree[1].setAlpha(255);
					imTree[1].draw(cv);
				break;
				case 2:
					imTree[4].setBounds(G.getRect(layoutX + 27, 158, layoutX + 123, 320));
					imTree[4].setAlpha(100);
					imTree[4].draw(cv);
					imTree[6].setBounds(G.getRect(layoutX, 110, layoutX + 76, 320));
					imTree[6].setAlpha(50);
					imTree[6].draw(cv);
					imTree[6].setBounds(G.getRect(layoutX + 75, 110, layoutX + 151, 320));
					imTree[6].setAlpha(50);
					imTree[6].draw(cv);
					imTree[2].setBounds(G.getRect(layoutX - 37, 2, layoutX + 37, 320));
					imTree[2].setAlpha(255);
					imTree[2].draw(cv);
				break;
				case 3:
					imTree[0].setBounds(G.getRect(layoutX + 38, -192, layoutX + 112, 320));
					imTree[0].setAlpha(100);
					imTree[0].draw(cv);
					imTree[5].setBounds(G.getRect(layoutX + 6, -140, layoutX + 70, 320));
					imTree[5].setAlpha(50);
					imTree[5].draw(cv);
					imTree[5].setBounds(G.getRect(layoutX + 81, -140, layoutX + 145, 320));
					imTree[5].setAlpha(50);
					imTree[5].draw(cv);
					imTree[3].setBounds(G.getRect(layoutX - 31, -48, layoutX + 31, 320));
					imTree[3].setAlpha(255);
					imTree[3].draw(cv);
				break;
				case 4:
					imTree[2].setBounds(G.getRect(layoutX + 38, 2, layoutX + 112, 320));
					imTree[2].setAlpha(100);
					imTree[2].draw(cv);
					imTree[1].setBounds(G.getRect(layoutX - 6, 84, layoutX + 82, 320));
					imTree[1].setAlpha(50);
					imTree[1].draw(cv);
					imTree[1].setBounds(G.getRect(layoutX + 69, 84, layoutX + 157, 320));
					imTree[1].setAlpha(50);
					imTree[1].draw(cv);
					imTree[4].setBounds(G.getRect(layoutX - 48, 158, layoutX + 48, 320));
					imTree[4].setAlpha(255);
					imTree[4].draw(cv);
				break;
				case 5:
					imTree[1].setBounds(G.getRect(layoutX + 31, 84, layoutX + 119, 320));
					imTree[1].setAlpha(100);
					imTree[1].draw(cv);
					imTree[0].setBounds(G.getRect(layoutX + 1, -192, layoutX + 75, 320));
					imTree[0].setAlpha(50);
					imTree[0].draw(cv);
					imTree[0].setBounds(G.getRect(layoutX + 76, -192, layoutX + 150, 320));
					imTree[0].setAlpha(50);
					imTree[0].draw(cv);
					imTree[5].setBounds(G.getRect(layoutX - 32, -140, layoutX + 32, 320));
					imTree[5].setAlpha(255);
					imTree[5].draw(cv);
				break;
				case 6:
					imTree[3].setBounds(G.getRect(layoutX + 44, -48, layoutX + 106, 320));
					imTree[3].setAlpha(100);
					imTree[3].draw(cv);
					imTree[4].setBounds(G.getRect(layoutX - 10, 158, layoutX + 86, 320));
					imTree[4].setAlpha(50);
					imTree[4].draw(cv);
					imTree[4].setBounds(G.getRect(layoutX + 65, 158, layoutX + 161, 320));
					imTree[4].setAlpha(50);
					imTree[4].draw(cv);
					imTree[6].setBounds(G.getRect(layoutX - 38, 110, layoutX + 38, 320));
					imTree[6].setAlpha(255);
					imTree[6].draw(cv);
				break;
				}
			}

		}
	}
}
