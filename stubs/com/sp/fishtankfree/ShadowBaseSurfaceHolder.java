/*
 * Stand-in for the Android system's wallpaper surface, not project code. Under Robolectric an
 * engine has no window, so its holder's lockCanvas() gives null and nothing is drawn. This
 * Robolectric shadow of the holder hands out a Canvas over a Bitmap of the surface frame's size,
 * and unlockCanvasAndPost takes it back as the posted frame and counts it.
 */
package com.sp.fishtankfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {

	@RealObject
	private SurfaceHolder holder;

	/** The surface's pixels: after unlockCanvasAndPost, the last posted frame. */
	public Bitmap surface;
	public int framesPosted;

	@Implementation
	protected Canvas lockCanvas() {
		Rect frame = holder.getSurfaceFrame();
		if (surface == null || surface.getWidth() != frame.width() || surface.getHeight() != frame.height())
			surface = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
		return new Canvas(surface);
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		framesPosted++;
	}
}
