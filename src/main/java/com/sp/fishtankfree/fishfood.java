/*
 * A food pellet that sinks from where it spawns at a random speed and deactivates at the bottom
 * edge; fish chase its x and y while bActive holds.
 */
package com.sp.fishtankfree;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class fishfood {

	public double x,y;
	public double dx, dy;
	public boolean bActive;
	
	public int rRadius;
	public Paint rPaint;
	public Random r;
	
	public fishfood() {
		dx = 0;
		dy = 5;
		bActive = false;
		rRadius=5;
		
		ImageManager im=ImageManager.getInstance();
		if (im!=null) {
			rPaint = im.getFoodPaint();
			r=im.getRandom(); 
		}
	}
	
	public void spawn(int maxwidth,int maxheight) {
		rRadius=2;
		// dy lies in [5, 35) pixels per second, so the pellet moves down.
		dy = r.nextDouble() * 30.0 + 5.0;
		
		x = r.nextDouble() * maxwidth;
		y = 10;
		
		bActive = true;
	}

	// Specific screen position spawn
	public void spawnhere(float px,float py) {
		rRadius=2;
		dy = r.nextDouble() * 30.0 + 5.0;
		
		x = px;
		y = py;
		
		bActive = true;
	}
	
	public void die() {
		bActive = false;
	}
	
	public void doMove(long elapsed,int maxwidth, int maxheight) {
		y = y + (dy * elapsed/1000.00);
		
		if (y < -rRadius*2) {
			die();
		}
				
		// Ends at the bottom less the radius: maxheight 400 and radius 2 end it past 398.
		if (y > maxheight - rRadius) {
			die();
		}
	}
	
	public void doDraw(Canvas c) {
		c.drawCircle((float)x, (float)y, rRadius, rPaint);
	}

}
