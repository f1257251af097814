/*
 * A sprite that rises from its spawn point while fading, optionally rotating, and deactivates
 * itself once fully transparent. It takes its random generator from the shared ImageManager.
 * bmpImage is a public field that must be set before doDraw draws anything. Its size is taken from
 * that bitmap at half scale on the first draw after each spawn.
 */
package com.sp.fishtankfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class anim {

	public double dx = 0;
	public double dy = -5;
	public boolean bActive = false;
	public double angle = 0.0;
	public double angle_change = 5.0;
	public Bitmap bmpImage = null;
	public double scaleFactor = 1.0;
	public double alpha = 255.0;
	
	public Random r = null;
	public Paint rPaint = new Paint();
	
	public Rect jDest = new Rect(0, 0, 0, 0);
	public double x = 0;
	public double y = 0;
	public double width = 0;
	public double height = 0;
	
	public double halfwidth = 0;
	public double halfheight = 0;
	
	public anim()
	{
		scaleFactor = 1.0;
		bActive = false;
		bmpImage = null;
		ImageManager im = ImageManager.getInstance();
		if (im != null)
		{
			r = im.getRandom();
		}
		rPaint.setFilterBitmap(true);
	}
	
	public void spawnhere(double px, double py)
	{
		x = px;
		y = py;
		// Gives an upward speed of 10 to 60 units per second, since doMove scales by elapsed
		// milliseconds over 1000.
		dy = -(10 + r.nextDouble()*50); 
		angle = 0.0;
		angle_change = 0.0;
		bActive = true;
		
		// A zeroed size makes the next doDraw recompute it from the bitmap at scale 0.5.
		width = 0;
		height = 0;
		scaleFactor = 0.5;
		alpha = 255.0;
		rPaint.setAlpha((int)alpha);
	}
		
	public void die()
	{
		bActive = false;
	}
	
	public void doMove(long elapsed, int maxwidth, int maxheight)
	{
		y += ((dy*elapsed)/1000.0);
		angle += ((angle_change*elapsed)/1000.0);
		// Fades by 128 alpha per second, so a sprite starting at 255 dies after about 2 seconds
		// (255/128 ≈ 1.99).
		alpha -= ((128*elapsed)/1000.0);
		
		if (alpha <= 0.0)
		{
			die();
		}
		
	}
	
	public void doDraw(Canvas c)
	{
		if (bmpImage != null)
		{
			// Size is computed only once per spawn, using whatever bitmap is set at that first
			// draw.
			if (width == 0 || height == 0)
			{
				width = bmpImage.getWidth() * scaleFactor;
				height = bmpImage.getHeight() * scaleFactor;
				halfwidth = width/2.0;
				halfheight = height/2.0;
			}
			rPaint.setAlpha((int)alpha);
			c.save();
			// Treats x, y as the top-left corner and rotates about the image centre.
			c.translate((float)x, (float)y);
			c.rotate((float)angle,(float)halfwidth, (float)halfheight);
			jDest.set(0,0,(int)width,(int)height);
			c.drawBitmap(bmpImage, null, jDest, rPaint);
			c.restore();
			
		}
	}
	
}
