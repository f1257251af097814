/*
 * Stand-in for the Android system that hosts the wallpaper, not project code. Run through
 * Robolectric with native graphics and the surface of ShadowBaseSurfaceHolder, it binds
 * LiveWallService as the system does, hands its engine a visible 480x800 surface and drives it with
 * the looper's clock; or it opens the settings screen as the wallpaper picker does.
 *   mvn -q test -Dtest=WallpaperHost#wallpaper -Dseconds=3 -Dtaps='240,40;100,500'
 *   mvn -q test -Dtest=WallpaperHost#settings
 * Each run writes what it shows to target/ as a PNG. The plain test run leaves it out.
 */
package com.sp.fishtankfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	/** Binds the service, takes its engine and brings it up on a visible width x height surface. */
	public static WallpaperService.Engine start(int width, int height) {
		WallpaperService.Engine engine = Robolectric.setupService(LiveWallService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		holder.getSurfaceFrame().set(0, 0, width, height);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	public static void tap(WallpaperService.Engine engine, float x, float y) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	public static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void wallpaper() throws IOException {
		WallpaperService.Engine engine = start(480, 800);
		run(1000 * Long.getLong("seconds", 3));
		for (String tap : System.getProperty("taps", "").split(";")) {
			if (tap.isEmpty())
				continue;
			String[] xy = tap.split(",");
			tap(engine, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
			run(1000);
		}
		ShadowBaseSurfaceHolder surface = Shadow.extract(engine.getSurfaceHolder());
		write(surface.surface, "wallpaper.png");
		System.out.println(surface.framesPosted + " frames posted");
	}

	@Test
	public void settings() throws IOException {
		LiveWallSettings activity = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		write(shot, "settings.png");
		new TreeMap<>(activity.getPreferenceManager().getSharedPreferences().getAll())
				.forEach((key, value) -> System.out.println(key + " = " + value));
	}

	private static void write(Bitmap bitmap, String name) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
