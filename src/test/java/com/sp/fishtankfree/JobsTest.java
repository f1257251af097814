/*
 * Drives LiveWallService's engine as the Android system would and checks behaviour the user can
 * see: frames, the picker, settings, taps, food, multi-touch, scrolling, bubbles, swimming and
 * mating. Each test gets its engine from WallpaperHost.start on a 480x800 surface and advances the
 * main looper's clock with run. The game's private state is read by reflection through get. The
 * helpers here are reused statically by RulesTest.
 */
package com.sp.fishtankfree;

import static com.sp.fishtankfree.WallpaperHost.run;
import static com.sp.fishtankfree.WallpaperHost.start;
import static com.sp.fishtankfree.WallpaperHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** One test a job of JOBS.md, each through LiveWallService's engine as the system drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * The nine preference keys that job03 expects to find on the settings screen.
	 */
	static final String[] KEYS = { "fishtankfree_numbubbles", "fishtankfree_background", "fishtankfree_fps",
			"fishtankfree_scrollingbkgnd", "fishtankfree_pinkfishnum", "fishtankfree_bluefishnum",
			"fishtankfree_allowbabies", "fishtankfree_maxbabies", "fishtankfree_matingfreq" };

	/** The game's one shared Random, seeded so that each run takes the same path. */
	@Before
	public void seed() {
		// The seed is reset before each test, because the Random is shared across tests and
		// otherwise each test's rolls would depend on the ones before it.
		ImageManager.getInstance().getRandom().setSeed(7);
	}

	/**
	 * Reads a private field declared on the object's own class, so fields inherited from a
	 * superclass are not found; any reflective failure becomes an AssertionError and fails the
	 * test.
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String field) {
		try {
			Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The engine keeps its game in the field gm.
	 */
	static game game(Engine engine) {
		return get(engine, "gm");
	}

	static fish[] fishes(game gm) {
		return get(gm, "fishes");
	}

	/** Active grown fish of one type (0 blue, 1 pink). */
	static int count(game gm, int type) {
		int n = 0;
		for (fish f : fishes(gm))
			if (f.bActive && !f.bIsBaby && f.fishType == type)
				n++;
		return n;
	}

	/**
	 * Counts elements whose bActive is true; the field is read by reflection, so arrays of any
	 * sprite type with that field can be passed.
	 */
	static int active(Object[] sprites) {
		int n = 0;
		for (Object s : sprites)
			if (JobsTest.<Boolean>get(s, "bActive"))
				n++;
		return n;
	}

	/** The settings that LiveWallService reads. */
	static SharedPreferences prefs() {
		// The same named file the engine reads, so a write here is what the running game sees.
		return RuntimeEnvironment.getApplication().getSharedPreferences(LiveWallService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, so the change has reached the preferences before the next
	 * statement runs.
	 */
	static void set(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	/**
	 * At 20 frames in 1000 ms the loop posts one frame every 50 ms; while hidden no frame is
	 * posted, and becoming visible again resumes the same rate, 20 + 20 = 40.
	 */
	@Test
	public void job01_startsWithDefaultsAndRunsFramesWhileVisible() {
		Engine engine = start(480, 800);
		ShadowBaseSurfaceHolder surface = Shadow.extract(engine.getSurfaceHolder());
		game gm = game(engine);
		assertEquals(1, count(gm, 0));
		assertEquals(1, count(gm, 1));
		double x = fishes(gm)[0].x;
		run(1000);
		assertEquals(20, surface.framesPosted);
		assertTrue(fishes(gm)[0].x != x);
		assertEquals(Color.rgb(150, 210, 220), surface.surface.getPixel(0, 0)); // aqua2

		engine.onVisibilityChanged(false);
		run(1000);
		assertEquals(20, surface.framesPosted);
		engine.onVisibilityChanged(true);
		run(1000);
		assertEquals(40, surface.framesPosted);
	}

	/**
	 * Resolves the service through the wallpaper intent as a picker would, then checks its
	 * permission, description, thumbnail and that the named settings activity resolves.
	 */
	@Test
	public void job02_pickerFindsTheWallpaperAndItsSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(new Intent("android.service.wallpaper.WallpaperService")
				.setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(LiveWallService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		WallpaperInfo info = new WallpaperInfo(app, found.get(0));
		assertEquals(app.getString(R.string.app_desc), info.loadDescription(pm));
		assertNotNull(info.loadThumbnail(pm));
		assertNotNull(pm.resolveActivity(new Intent().setClassName(app, info.getSettingsActivity()), 0));
		// the packaged resources carry R.java's ids
		for (Class<?> type : R.class.getClasses())
			for (Field id : type.getFields())
				if (Modifier.isStatic(id.getModifiers()))
					assertEquals(id.getName(), app.getResources().getResourceEntryName(id.getInt(null)));
	}

	/**
	 * Setting a ListPreference writes it to the shared preferences, and the engine must apply it
	 * without any clock advance.
	 */
	@Test
	public void job03_settingsScreenChangesTheRunningGame() {
		Engine engine = start(480, 800);
		PreferenceActivity settings = Robolectric.buildActivity(LiveWallSettings.class).setup().get();
		for (String key : KEYS)
			assertNotNull(key, settings.findPreference(key));
		((ListPreference) settings.findPreference("fishtankfree_background")).setValue("coral");
		((ListPreference) settings.findPreference("fishtankfree_bluefishnum")).setValue("3");
		// Advancing by zero runs only the work already due on the main looper.
		run(0);
		assertEquals(2, (int) get(game(engine), "bkgndmode"));
		assertEquals(3, count(game(engine), 0));
	}

	@Test
	public void job04_tappedFishDashesOffOneSideAndBackIn() {
		Engine engine = start(480, 800);
		fish f = fishes(game(engine))[0];
		f.x = 240;
		f.y = 400;
		ImageManager.getInstance().getRandom().setSeed(0); // its first roll picks action 1
		// The tap lands on the fish's own position.
		tap(engine, 240, 400);
		assertEquals(1, f.actionType);
		// The tap also sets ten bubbles active.
		assertEquals(10, active(get(game(engine), "bubbles")));
		boolean wentOff = false;
		// At most 100 steps of 50 ms, 5 s, watching for the fish to pass either edge of the
		// 480-wide surface before its action ends.
		for (int t = 0; t < 100 && f.actionType == 1; t++) {
			run(50);
			wentOff |= f.x < 0 || f.x > 480;
		}
		assertTrue(wentOff);
		assertEquals(0, f.actionType);
		assertTrue(f.x > 0 && f.x < 480);
	}

	@Test
	public void job05_droppedFoodIsChasedEatenAndTheEaterGrowsThenShrinks() {
		Engine engine = start(480, 800);
		game gm = game(engine);
		// A tap near the top drops food instead of touching a fish.
		tap(engine, 240, 50);
		fishfood food = ((fishfood[]) get(gm, "fishdrops"))[0];
		assertTrue(food.bActive);
		// Up to 600 steps of 50 ms, 30 s, for the food to be eaten or lost.
		for (int t = 0; t < 600 && food.bActive; t++)
			run(50);
		// The food is eaten well above the 800 px bottom, so the chase ends in eating and not in
		// the food being lost.
		assertTrue(food.y < 700);
		// The eater is found as the fish scaled above its default size.
		fish eater = null;
		for (fish f : fishes(gm))
			if (f.bActive && f.fScale > f.defaultScale)
				eater = f;
		assertEquals(1, eater.animMode); // eating face
		// After 0.3 s the grown size is taken; 2 s later the fish must be smaller yet still above
		// default, so it shrinks gradually.
		run(300);
		double grown = eater.fScale;
		run(2000);
		assertTrue(eater.fScale < grown && eater.fScale > eater.defaultScale);
	}

	@Test
	public void job06_eachFingerSendsItsFishToThePoint() {
		Engine engine = start(480, 800);
		fish[] fishes = fishes(game(engine));
		fishes[0].x = fishes[1].x = 400;
		fishes[0].y = fishes[1].y = 150;
		// Pointer ids 0 and 1 at (100,500) and (300,700) in one ACTION_MOVE event; the first
		// pointer's point becomes the first fish's target and the second's the second's.
		PointerProperties[] ids = { new PointerProperties(), new PointerProperties() };
		ids[1].id = 1;
		PointerCoords[] at = { new PointerCoords(), new PointerCoords() };
		at[0].x = 100;
		at[0].y = 500;
		at[1].x = 300;
		at[1].y = 700;
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(100, fishes[0].targetX, 0);
		assertEquals(700, fishes[1].targetY, 0);
		// Over 15 s the first fish must come within 10 px of its point at least once.
		double closest = 1000;
		for (int t = 0; t < 300; t++) {
			run(50);
			closest = Math.min(closest, Math.hypot(fishes[0].x - 100, fishes[0].y - 500));
		}
		assertTrue(closest < 10);
	}

	@Test
	public void job07_homeScreenScrollMovesTheBackgroundWindow() {
		Engine engine = start(480, 800);
		// With a 0.5 offset the 480-wide source window is expected to start at 240, half of the
		// 480 px of extra width.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		assertEquals(new Rect(240, 0, 720, 800), get(game(engine), "rSrc"));
	}

	@Test
	public void job08_backgroundScrollsByItself() {
		Engine engine = start(480, 800);
		// At 20 px a second, 2 s gives 40 px; the 38 to 44 range leaves slack for frame timing.
		run(2000);
		Rect window = get(game(engine), "rSrc");
		assertTrue(window.left >= 38 && window.left <= 44); // 20 px a second
	}

	/**
	 * The maximum bubble setting and ten fish make both events likely within 30 s.
	 */
	@Test
	public void job09_bubblesRiseFromTheBottomAndFishBlowThem() {
		set("fishtankfree_numbubbles", "max");
		set("fishtankfree_bluefishnum", "5");
		set("fishtankfree_pinkfishnum", "5");
		Engine engine = start(480, 800);
		game gm = game(engine);
		bubble[] bubbles = get(gm, "bubbles");
		boolean risen = false, blown = false;
		for (int t = 0; t < 600; t++) {
			run(50);
			for (bubble b : bubbles)
				risen |= b.bActive && b.rRadius > 12 && b.y > 700; // only the bottom's are that big
			for (fish f : fishes(gm))
				blown |= f.bActive && f.animMode == 3;
		}
		assertTrue(risen);
		assertTrue(blown);
		assertTrue(active(bubbles) > 0);
	}

	/**
	 * Ten fish are watched for 30 s: the first fish's left-facing bitmap must take at least three
	 * distinct values, some fish must show animMode 2, and a target the first fish picks itself
	 * must never lie above y 100.
	 */
	@Test
	public void job10_fishWanderWithSwimFramesAndGrin() {
		set("fishtankfree_bluefishnum", "5");
		set("fishtankfree_pinkfishnum", "5");
		Engine engine = start(480, 800);
		fish first = fishes(game(engine))[0];
		Set<Bitmap> frames = new HashSet<>();
		boolean grinned = false;
		for (int t = 0; t < 600; t++) {
			run(50);
			frames.add(first.fishImageLeft);
			for (fish f : fishes(game(engine)))
				grinned |= f.bActive && f.animMode == 2;
			if (first.bOwnTarget)
				assertTrue(first.targetY >= 100);
		}
		assertTrue(frames.size() >= 3);
		assertTrue(grinned);
	}

	/**
	 * The pair is put back on one point each step until the first fish enters action 2; then both
	 * must share one target left of the screen, with two heart animations active.
	 */
	@Test
	public void job11_closeCoupleShowsHeartsSwimsOffAndHasABaby() {
		set("fishtankfree_matingfreq", "max");
		Engine engine = start(480, 800);
		game gm = game(engine);
		fish[] fishes = fishes(gm);
		for (int t = 0; t < 200 && fishes[0].actionType != 2; t++) {
			fishes[0].x = fishes[1].x = 240;
			fishes[0].y = fishes[1].y = 400;
			run(50);
		}
		assertEquals(2, fishes[1].actionType);
		assertEquals(2, active(get(gm, "anims"))); // hearts
		assertTrue(fishes[0].targetX < 0 && fishes[1].targetX == fishes[0].targetX);
		fish baby = null;
		// Up to 30 s for a baby to appear; it starts at scale 0.4, and the parent's mating action
		// must have ended by then.
		for (int t = 0; t < 600 && baby == null; t++) {
			run(50);
			for (fish f : fishes)
				if (f.bActive && f.bIsBaby)
					baby = f;
		}
		assertEquals(0.4, baby.fScale, 0.01);
		assertTrue(baby.fishType == 0 || baby.fishType == 1);
		assertFalse(fishes[0].actionType == 2);
	}
}
