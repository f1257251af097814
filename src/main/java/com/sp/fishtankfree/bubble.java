/*
 * A rising bubble drawn from a bitmap scaled to its radius, using the paint and random generator
 * shared through ImageManager. spawn starts it just below the bottom edge at a random x, while
 * spawnhere starts it at a given point. doMove lifts it and deactivates it once it has left the
 * top of the surface.
 */
package com.sp.fishtankfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class bubble {
	
	public double dx = 0;
	public double dy = -5;
	public boolean bActive = false;
	public int rRadius = 5;
	public Paint rPaint = null;
	public Rect jDest = new Rect(0, 0, 0, 0);
	public Random r = null;
	public double x = 0; //centered, so move from the center
	public double y = 0; //centered, so move from the center
	
	public bubble()
	{
		bActive = false;
		ImageManager im = ImageManager.getInstance();
		if (im != null)
		{
			rPaint = im.getPaint();
			r = im.getRandom();
		}
	}
	
	public void spawn(int maxwidth, int maxheight)
	{
		// Picks a radius from 3 to 17. Starting y at maxheight plus the diameter makes the bubble
		// rise in from below the visible area.
		rRadius = 3 + r.nextInt(15);
		x = (r.nextDouble()*maxwidth);
		y = rRadius*2 + maxheight;
		// Sets an upward speed of 20 to 70 units per second.
		dy = -(20 + r.nextDouble()*50);
		bActive = true;
	}
	
	public void spawnhere(float px, float py, int maxRadius)
	{
		// Picks a radius from 3 to maxRadius + 2. nextInt throws if maxRadius is not positive.
		rRadius = 3 + r.nextInt(maxRadius); 
		dy = -(20 + r.nextDouble()*50);
		x = px;
		y = py;
		bActive = true;
	}

	public void die()
	{
		bActive = false;
	}
	
	public void doMove(long elapsed, int maxwidth, int maxheight)
	{
		y += ((dy*elapsed)/1000.0);
		// Dies once the centre is a full diameter above the top edge, well out of view.
		if  (y < -rRadius*2) die();	
	}
	
	public void doDraw(Canvas c, Bitmap bmpBubble)
	{
		if (bmpBubble != null)
		{
			// The destination square is centred on x, y with a side of twice the radius.
			jDest.set((int)(x-rRadius), (int)(y-rRadius), (int)(x+rRadius), (int)(y+rRadius));
			c.drawBitmap(bmpBubble, null, jDest, rPaint);
		}
	}
	
}
