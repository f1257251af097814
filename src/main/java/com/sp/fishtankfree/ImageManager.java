/*
 * Hands out one lazily created shared instance that holds a bitmap cache keyed by resource id, two
 * preset paints and one random generator shared by every sprite. Callers reach it through
 * getInstance and ask getBMP for images, which decodes a resource only on the first request or
 * when the stored entry is null.
 */
package com.sp.fishtankfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;
import java.util.Random;

public class ImageManager {
	private static ImageManager instance = null;
	
	/**
	 * Maps a resource id to its decoded bitmap. A null left by a failed decode is decoded again on
	 * the next getBMP call.
	 */
	private HashMap<Integer, Bitmap> imgstore = null;
	private Paint rPaint = null;
	private Paint foodPaint = null;
	private Random randnum = null;

	protected ImageManager()
	{
		randnum = new Random();
		imgstore = new HashMap<Integer,Bitmap>();
		rPaint = new Paint();
		rPaint.setFilterBitmap(true);
		rPaint.setColor(Color.rgb(255, 255, 0)); 
		foodPaint = new Paint();
		foodPaint.setColor(Color.rgb(255,128,128));
	}
	
	
	public static ImageManager getInstance() {
		if (instance == null)
		{
			instance = new ImageManager();
		}
		return instance;
	}
	
	public Paint getPaint(){ return rPaint; }
	public Paint getFoodPaint(){ return foodPaint; }
	public Random getRandom(){ return randnum; }
	
	public Bitmap getBMP(Resources res, int id)
	{
		Bitmap b = null;
		
		if (imgstore.containsKey(id))
			b = imgstore.get(id);
		
		if (b == null)
			b = storeBMP(res,id);
		
		return b;
	}
	
	public Bitmap storeBMP(Resources res, int id)
	{ 
		Bitmap b = BitmapFactory.decodeResource(res, id);
		imgstore.put(id, b);
		return b;
	}
}
