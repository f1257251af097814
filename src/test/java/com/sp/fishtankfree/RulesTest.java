/*
 * Checks the game rules the JobsTest jobs depend on. Most tests build a bare game with newGame and
 * step it with doMove at 50 ms a step, with no engine or looper. Settings and frame tests go
 * through a started engine instead. Each test starts from the same seeded Random.
 */
package com.sp.fishtankfree;

import static com.sp.fishtankfree.JobsTest.count;
import static com.sp.fishtankfree.JobsTest.fishes;
import static com.sp.fishtankfree.JobsTest.game;
import static com.sp.fishtankfree.JobsTest.get;
import static com.sp.fishtankfree.JobsTest.prefs;
import static com.sp.fishtankfree.JobsTest.set;
import static com.sp.fishtankfree.WallpaperHost.run;
import static com.sp.fishtankfree.WallpaperHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The rules that the jobs rest on: settings, frame loop, food, touch, mating, babies, background. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Before
	public void seed() {
		// The seed is reset so each test's rolls do not depend on earlier tests.
		ImageManager.getInstance().getRandom().setSeed(7);
	}

	/** A game on a 480x800 surface, as the engine sets one up. */
	static game newGame(int blue, int pink) {
		game g = new game();
		g.init(null, RuntimeEnvironment.getApplication());
		g.setSurfaceSize(480, 800);
		g.setFishSelection(blue, pink);
		return g;
	}

	/**
	 * Steps in 50 ms ticks, so a span that is not a multiple of 50 gets one extra tick.
	 */
	static void moveFor(game g, long ms) {
		for (long t = 0; t < ms; t += 50)
			g.doMove(50);
	}

	static int babies(game g) {
		int n = 0;
		for (fish f : fishes(g))
			if (f.bActive && f.bIsBaby)
				n++;
		return n;
	}

	/** Each value of a setting's array in turn, then an unknown one, against the field it sets. */
	static void expect(Object target, String field, String key, int values, Object... expected) {
		String[] v = RuntimeEnvironment.getApplication().getResources().getStringArray(values);
		for (int i = 0; i < expected.length; i++) {
			set(key, i < v.length ? v[i] : "unknown");
			// The field is read right after the commit, so this relies on the engine applying each
			// preference as soon as it is written.
			assertEquals(key + " " + i, expected[i], get(target, field));
		}
	}

	@Test
	public void eachSettingValueMapsAndAnUnknownOneFallsBack() {
		Engine engine = start(480, 800);
		game gm = game(engine);
		expect(gm, "bubble_factor", "fishtankfree_numbubbles", R.array.numbubbles_values, 95, 90, 80, 90);
		expect(gm, "bkgndmode", "fishtankfree_background", R.array.ft_background_values, 1, 2, 3, 4, 0, 0);
		expect(engine, "minMS", "fishtankfree_fps", R.array.ft_fps_values, 100L, 66L, 50L, 40L, 33L, 1L, 50L);
		expect(gm, "maxBabies", "fishtankfree_maxbabies", R.array.ft_maxbabies_values, 1, 2, 3, 5, 10, 24);
		expect(gm, "matingTimerDefault", "fishtankfree_matingfreq", R.array.ft_matingfreq_values,
				3600000L, 900000L, 300000L, 60000L, 5000L, 300000L);
		// Each fish-count value must yield exactly that many active pink fish.
		for (String n : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ft_fishnum_values)) {
			set("fishtankfree_pinkfishnum", n);
			assertEquals(Integer.parseInt(n), count(gm, 1));
		}
		prefs().edit().putBoolean("fishtankfree_scrollingbkgnd", false).putBoolean("fishtankfree_allowbabies", false).commit();
		assertFalse(get(gm, "bkAutoScroll"));
		assertFalse(get(gm, "bAllowMating"));
	}

	/**
	 * No frames are posted while the surface is gone; after it returns, 500 ms gives 10 frames at
	 * 50 ms each, and after onDestroy the count stays at 10.
	 */
	@Test
	public void framesStopWithTheSurfaceAndTheEngine() {
		Engine engine = start(480, 800);
		SurfaceHolder holder = engine.getSurfaceHolder();
		ShadowBaseSurfaceHolder surface = Shadow.extract(holder);
		engine.onSurfaceDestroyed(holder);
		run(500);
		assertEquals(0, surface.framesPosted);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		run(500);
		assertEquals(10, surface.framesPosted);
		engine.onDestroy();
		run(500);
		assertEquals(10, surface.framesPosted);
	}

	@Test
	public void foodIsEatenOnlyInsideTheQuarterBoxAndGoneAtTheBottom() {
		game g = newGame(1, 0);
		fish f = fishes(g)[0];
		f.x = 400;
		f.y = 600;
		g.touch(100, 50, 0);
		fishfood food = ((fishfood[]) get(g, "fishdrops"))[0];
		f.x = food.x + f.getWidth() / 3.0; // inside half its width, outside a quarter
		f.y = food.y;
		// At a third of the fish's width the fish shows its eating face but the food survives; at
		// a fifth it is eaten and growing starts.
		g.doMove(1);
		assertEquals(1, f.animMode);
		assertTrue(food.bActive);
		f.x = food.x + f.getWidth() / 5.0;
		g.doMove(1);
		assertFalse(food.bActive);
		assertTrue(f.growCounter > 0);

		f.x = 400;
		f.y = 600;
		g.touch(100, 50, 0);
		// Three pixels above the 800 px bottom, one 100 ms step is expected to take the food out.
		food.y = 797;
		g.doMove(100);
		assertFalse(food.bActive);
	}

	@Test
	public void touchShrinksAnEnlargedFishOrFloatsItAndSendsIdleFish() {
		game g = newGame(2, 0);
		fish[] fs = fishes(g);
		fs[0].x = 100;
		fs[0].y = 300;
		fs[1].x = 300;
		fs[1].y = 700;
		// A fish above its default scale is only set shrinking by a tap, with no action started.
		fs[0].fScale = 1.2;
		g.touch(100, 300, 0);
		assertEquals(1000, fs[0].shrinkCounter);
		assertEquals(0, fs[0].actionType);

		fs[0].fScale = fs[0].defaultScale;
		ImageManager.getInstance().getRandom().setSeed(1); // action 4, pushed down
		g.touch(100, 300, 0);
		assertEquals(4, fs[0].actionType);
		for (int t = 0; t < 40 && fs[0].actionType == 4; t++)
			g.doMove(50);
		assertEquals(0, fs[0].actionType);
		assertTrue(fs[0].y > 350);
		assertEquals(100, fs[0].x, 1);

		fs[1].startAction(1);
		// A fifth pointer, index 4, retargets idle fish only: fs[1], busy with action 1, keeps its
		// target.
		g.touch(200, 550, 4); // pointers past the fourth send every idle fish
		assertEquals(200, fs[0].targetX, 0);
		assertTrue(fs[1].targetX != 200);
	}

	/** Puts fish a and b side by side, gap px apart, and lets doMating roll 30 times. */
	static boolean mates(game g, int a, int b, double gap) {
		fish[] fs = fishes(g);
		for (int t = 0; t < 30; t++) {
			fs[a].x = 240;
			fs[a].y = fs[b].y = 400;
			fs[b].x = 240 + gap;
			g.doMating();
		}
		return fs[a].actionType == 2 && fs[b].actionType == 2;
	}

	@Test
	public void onlyACloseMaleFemalePairMatesWithinMaxBabiesAndFreeSlots() {
		// A gap of 11 px is expected to be too wide and 9 px close enough; two fish of one type,
		// zero maxBabies, or twelve of each type never mate.
		assertFalse(mates(newGame(1, 1), 0, 1, 11));
		assertFalse(mates(newGame(2, 0), 0, 1, 0));
		game full = newGame(1, 1);
		full.setMaxBabies(0);
		assertFalse(mates(full, 0, 1, 0));
		assertFalse(mates(newGame(12, 12), 0, 12, 0));
		assertTrue(mates(newGame(1, 1), 0, 1, 9));
	}

	@Test
	public void aBabyLosesALifeEachTimeItLeavesAndGoesAtNone() {
		game g = newGame(0, 0);
		g.AddFish(1);
		fish baby = fishes(g)[0];
		baby.spawnbaby(240, 400);
		for (int lives = 2; lives >= 0; lives--) {
			baby.startAction(1);
			for (int t = 0; t < 100 && baby.actionType == 1; t++)
				g.doMove(50);
			assertEquals(lives, baby.babyCounter);
		}
		assertFalse(baby.bActive);

		g.AddFish(0);
		baby.spawnbaby(240, 400);
		baby.babyCounter = 1;
		baby.startAction(4); // its float's end takes the last life: it swims off for good
		moveFor(g, 10000);
		assertFalse(baby.bActive);
	}

	@Test
	public void disallowingOrCappingBabiesSendsThemOff() {
		// Three babies with maxBabies 1 leave one after 5 s; disallowing babies then removes the
		// last one.
		game g = newGame(0, 0);
		for (int i = 0; i < 3; i++) {
			g.AddFish(1);
			fishes(g)[i].spawnbaby(100 + 100 * i, 400);
		}
		g.setMaxBabies(1);
		moveFor(g, 5000);
		assertEquals(1, babies(g));
		g.allowBabies(false);
		moveFor(g, 5000);
		assertEquals(0, babies(g));
	}

	@Test
	public void backgroundWindowClampsAndTurnsAtTheEnd() {
		game g = newGame(0, 0);
		g.setBkMode(4);
		g.setScrollingBG(true);
		Rect window = get(g, "rSrc");
		g.setOffset(-1);
		assertEquals(0, window.left);
		g.setOffset(2);
		assertEquals(479, window.left);
		g.doMove(200);
		assertEquals(479, window.left);
		g.doMove(200);
		assertEquals(475, window.left);
		// Auto-scroll off, or background mode 0, holds the window still.
		g.setScrollingBG(false);
		g.doMove(200);
		assertEquals(475, window.left);
		g.setScrollingBG(true);
		g.setBkMode(0);
		g.doMove(200);
		assertEquals(475, window.left);
	}

	@Test
	public void fishSpawnedTogetherStandApart() {
		game g = newGame(3, 2);
		Set<String> spots = new HashSet<>();
		for (fish f : fishes(g))
			if (f.bActive)
				spots.add(f.x + "," + f.y);
		assertEquals(5, spots.size());
	}
}
