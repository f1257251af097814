/*
 * Runs an animated wallpaper in which each engine owns one game object and feeds it the surface
 * size, scroll offset, touches and saved settings. A handler loop drives the game by posting a
 * runnable that first reschedules itself after minMS and then moves and draws one frame. Frames
 * continue only while the wallpaper is visible. Hiding the wallpaper, or destroying the surface or
 * engine, removes the pending post. Settings are applied once at construction and again on every
 * shared preference change, with each value translated into a game setter.
 */
package com.sp.fishtankfree;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class LiveWallService extends WallpaperService {

	public static final String SHARED_PREFS_NAME="fishtankfreesettings";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new MyEngine();
	}

	class MyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private Handler handler = new Handler();
		/**
		 * Reschedules before drawing, so the next frame is queued even when doDraw's guards skip
		 * this one. scheduleNext removes any earlier post first, so at most one stays pending.
		 */
		private Runnable iter = new Runnable()
		{
			public void run() {
				scheduleNext();
				doDraw();
			}			
		};
		
		private game gm = null;
		private boolean bSurfaceOK = false;
		/**
		 * Set while a canvas is locked, so a nested doDraw call cannot lock a second canvas.
		 */
		private boolean bDrawing;
		private boolean bPause = false;
		private long pauseCounter = 0;
		
		/**
		 * lastTime starts at 0, so the first frame's elapsed time is the whole clock value, which
		 * doDraw clamps to 200 ms.
		 */
		private long lastTime, curTime, elapsedTime;
		
		/**
		 * minMS is the delay between posts, derived from maxFPS.
		 */
		private double maxFPS = 20;
		private long minMS = (long) (1000/maxFPS); 
		
		private SharedPreferences mPrefs;
		
		MyEngine() 
		{ 
			super();

			bSurfaceOK = false;
			bDrawing = false;
			bPause = false;
			
			//grab the current settings
			final SurfaceHolder holder = this.getSurfaceHolder(); 
			gm = new game();
			if (gm != null) gm.init(holder, getApplicationContext());
			
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Called once with a null key so every setting is applied at start, because the
			// listener fires only on later changes.
			onSharedPreferenceChanged(mPrefs,null);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (gm != null)
			{
				//key = gets the number of bubbles (more bubbles = slower overall)
				String nbmode = prefs.getString("fishtankfree_numbubbles", "med"); 
				// Any mode other than max or min, including the default med, keeps 90.
				int bubble_factor = 90; 
				if (nbmode.contentEquals("max")) bubble_factor = 80; 
				else if (nbmode.contentEquals("min")) bubble_factor = 95;
				gm.setNumBubbles(bubble_factor);
				
				//key = number of fish of each type (performance impact for more fish, less bubbles)
				int numPink=Integer.parseInt(prefs.getString("fishtankfree_pinkfishnum", "1"));
				int numBlue=Integer.parseInt(prefs.getString("fishtankfree_bluefishnum", "1"));
				gm.setFishSelection(numBlue,numPink);
				
				//key = background type (performance impact: scrolling will take more of this)
				String fishbkgnd = prefs.getString("fishtankfree_background", "aqua2");
				// An unknown background name leaves mode 0, and the default aqua2 maps to 4.
				int bkmode = 0; //bkgnd 4 is aqua2
				if (fishbkgnd.contentEquals("ocean")) { bkmode=1; }
				else if (fishbkgnd.contentEquals("coral")) { bkmode=2; }
				else if (fishbkgnd.contentEquals("aqua1")) { bkmode=3; }
				else if (fishbkgnd.contentEquals("aqua2")) { bkmode=4; }
				gm.setBkMode(bkmode);
				
				//key = fps (affects overall performance)
				//med = 20 fps, min = 10 fps, max = 999 fps
				String fishfps = prefs.getString("fishtankfree_fps", "20");
				// Only the listed strings change the rate. Anything else, including the default
				// 20, gives 20 fps.
				double _fps = 20; //med
				if (fishfps.contentEquals("999")) _fps = 999; 
				else if (fishfps.contentEquals("30")) _fps = 30;
				else if (fishfps.contentEquals("25")) _fps = 25;
				else if (fishfps.contentEquals("15")) _fps = 15;
				else if (fishfps.contentEquals("10")) _fps = 10;
				setMaxFPS(_fps);
							
				//key = fish battery scroll (true / false)
				boolean bScroll = prefs.getBoolean("fishtankfree_scrollingbkgnd", true);
				gm.setScrollingBG(bScroll);
				
				//key = allow fish to have babies
				boolean bAllowBabies = prefs.getBoolean("fishtankfree_allowbabies", true);
				gm.allowBabies(bAllowBabies);
				
				//key = max number of babies allowed
				String fishbabies = prefs.getString("fishtankfree_maxbabies", "5");
				int babies = 0;
				// MAX uses the game's maxFish cap. Any other value is parsed as an integer, so a
				// non-numeric string throws.
				if (fishbabies.contentEquals("MAX")) babies = gm.maxFish;
				else babies = Integer.parseInt(prefs.getString("fishtankfree_maxbabies", "5"));
				gm.setMaxBabies(babies);
				
				//key = mating timer
				String matingFreq = prefs.getString("fishtankfree_matingfreq", "+avg");
				// The default +avg maps to one minute, while an unrecognised string keeps this
				// five-minute starting value.
				long mateTimer = 5 * 60 * 1000; //avg - 5 minutes
				if (matingFreq.contentEquals("min")) mateTimer = 60 * 60 * 1000; //min = 1 hr
				else if (matingFreq.contentEquals("-avg")) mateTimer = 15 * 60 * 1000; //15 minutes
				else if (matingFreq.contentEquals("avg")) mateTimer = 5 * 60 * 1000; //5 minutes
				else if (matingFreq.contentEquals("+avg")) mateTimer = 1 * 60 * 1000; //1 minute
				else if (matingFreq.contentEquals("max")) mateTimer = 5 * 1000;
				gm.setMatingTimer(mateTimer);
				
			}
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removing the pending post stops the frame loop after the engine is gone.
			handler.removeCallbacks(iter);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		private boolean bVisible;
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			bVisible = visible;
			// Becoming visible restarts the loop. Hiding removes the pending frame, so nothing is
			// drawn off screen.
			if (visible)
				scheduleNext();
			else
			{
				handler.removeCallbacks(iter);
				System.gc();
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			bSurfaceOK = true;
		}

		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (gm != null)
			{
				gm.setSurfaceSize(width, height);
				// Restarts the loop after a resize, but scheduleNext posts only while bVisible is
				// true.
				scheduleNext();				
			}
			
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing bVisible stops scheduleNext from posting until onVisibilityChanged reports
			// visible again.
			bVisible = false;
			bSurfaceOK = false;
			handler.removeCallbacks(iter);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			if (gm != null)
				gm.setOffset(xOffset);
			super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels,yPixels);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			if (gm != null)
			{
				int pointerCount = event.getPointerCount();
				// Each pointer is forwarded with its index, so a two-finger event calls touch
				// twice, with indices 0 and 1.
				for (int p=0; p<pointerCount; p++)
				{
					gm.touch(event.getX(p), event.getY(p), p);
				}
			}		
		}
		
		protected void scheduleNext()
		{
			//schedule another move/draw after minMS
			handler.removeCallbacks(iter);
			if (bVisible)
			{
				handler.postDelayed(iter, minMS);
			}
		}
		
		protected void doDraw()
		{
			if (gm != null)
			{
				// A frame is drawn only when the wallpaper is visible, the surface exists and no
				// other draw holds the canvas.
				if (bVisible && bSurfaceOK && !bDrawing)
				{
					//canvas locking - no re-entrant code, only 1 canvas at a time
					bDrawing = true;
					final SurfaceHolder holder = getSurfaceHolder();
					Canvas c = null;
					try
					{
						c = holder.lockCanvas();
						if (c != null) 
						{
							//establish frame speed
							curTime = System.currentTimeMillis();
						    elapsedTime = curTime - lastTime;
						    lastTime = curTime;
						    // Caps the step so a long gap, such as the first frame or the time
						    // spent hidden while lastTime was not updated, advances the game by at
						    // most 200 ms.
						    if (elapsedTime > 200) elapsedTime = 200; //safety for doMove
						    
						    gm.doMove(elapsedTime);
						    
							gm.doDraw(c);
						}
					}
					finally
					{
						// Posts only a canvas that was actually locked; lockCanvas can return
						// null.
						if (c != null)
							holder.unlockCanvasAndPost(c);
					}
					
					bDrawing = false;
				}
			}
		}
		
		public void setMaxFPS(double _maxfps)
		{
			maxFPS = _maxfps;
			// The delay is truncated to whole milliseconds. For example, 30 fps gives 1000/30 = 33
			// ms, and 999 fps gives 1 ms.
			minMS = (long) (1000/maxFPS);
		}
	}

}
