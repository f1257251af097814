package com.sp.fishtankfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Owns fixed pools of bubbles, food, fish and animations; slots are reused by toggling bActive, so
 * nothing is allocated per frame except heart bitmaps in AddAnim.
 */
public class game {

	private SurfaceHolder surfaceHolder = null;
	private Context context = null;

	private int bubble_factor = 95; // random % factor value lower value = more
									// bubbles
	private long lastBubbleTime = 0; // last system time we created bubble
	private long minBubbleTime = 100; // minimum ms that must pass before
										// creating another bubble
	private long lastFishBubbleTime = 0; // last system time we created bubbles
											// by fish
	private long minFishBubbleTime = 5000; // minimum amount of time a fish has
											// to wait before next bubble
	private boolean bAllowMating = true; // set to allow babies or not.
											// existing babies won't disappear
	private long matingTimer = 300000; // when this is zero game looks for a
										// suitable couple for mating
	private long matingTimerDefault = 300000; // value the mating timer is reset
												// to

	private int bkgndmode = 0; // 0 = plain colour, 1-4 = background images
	private float offset;

	private boolean bkAutoScroll = false; // auto scroll tracking variables
	private Bitmap bk1 = null; // background image

	private double bkAlpha = 0; // transparency value
	private double dAlpha = 16.0; // transparency change speed

	private double bkpos = 0; // position of source rect
	private double bkspeed = 20.0; // offset change speed

	private Resources res;
	private Rect rSrc = null;
	private Rect rDest = null;
	private Bitmap bmpBubble = null;

	private Random myRand = null;

	private int maxParticles = 500; // max particles supported by game engine
	public int maxFish = 24; // max fish supported by game engine
	private int maxFood = 100; // max fish food supported by game engine
	private int maxAnim = 20; // max animations game engine
	private int maxBabies = 4; // max babies in this game mode

	private bubble[] bubbles = null;
	private fishfood[] fishdrops = null;
	private fish[] fishes = null;
	private anim[] anims = null;

	private ImageManager iMgr = null;

	private int width = 0;
	private int height = 0;

	public game() {
		iMgr = ImageManager.getInstance();
		myRand = iMgr.getRandom();
	}

	public void init(SurfaceHolder surfaceHolder, Context context) {
		this.surfaceHolder = surfaceHolder;
		this.context = context;
		this.res = context.getResources();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		bk1 = BitmapFactory.decodeResource(res, R.drawable.blue3, options);
		bkAutoScroll = true;

		bmpBubble = BitmapFactory.decodeResource(res, R.drawable.bubble1);

		bubbles = new bubble[maxParticles]; // create array of pointers to
											// bubble particle
		for (int i = 0; i < maxParticles; i++)
			bubbles[i] = new bubble(); // make the objects

		fishdrops = new fishfood[maxFood]; // create array of pointers to
											// fish food
		for (int i = 0; i < maxFood; i++)
			fishdrops[i] = new fishfood(); // make the objects

		fishes = new fish[maxFish]; // create array of pointers to fish
		for (int i = 0; i < maxFish; i++) {
			fishes[i] = new fish();
			fishes[i].setBubblesRef(bubbles, maxParticles);
		}

		anims = new anim[maxAnim]; // create array of pointers to animations
		for (int i = 0; i < maxAnim; i++)
			anims[i] = new anim();

	}

	public void setSurfaceSize(int width, int height) {
		this.width = width;
		this.height = height;

		// Rects are only built for a positive size; until then rDest stays null and doDraw skips
		// the background image.
		if (this.width > 0 && this.height > 0) {
			// The source rect assumes a 480x800 region of the background, which is then stretched
			// over the whole surface.
			rSrc = new Rect(0, 0, 480, 800);
			rDest = new Rect(0, 0, this.width, this.height);
		}
	}

	// callback to setbubbles factor
	public void setNumBubbles(int bubbles_factor) {
		this.bubble_factor = bubbles_factor;
	}

	// allow babies
	public void allowBabies(boolean bAllow) {
		bAllowMating = bAllow;
		if (!bAllowMating) { // if we disable mating make existing babies
								// "growup"
			for (int i = 0; i < this.maxFish; i++) {
				if (this.fishes[i].bActive && this.fishes[i].bIsBaby) {
					// Action 1 with babyCounter 1 makes the baby grow up from now on instead of
					// staying a baby.
					this.fishes[i].startAction(1);
					this.fishes[i].babyCounter = 1;
					this.fishes[i].babyCounterLastTime = System
							.currentTimeMillis();
				}
			}
		}
	}

	// limit number of babies, extra babies "growup"
	public void setMaxBabies(int babies) {
		maxBabies = babies;
		int numbabies = 0;
		for (int i = 0; i < this.maxFish; i++) {
			if (this.fishes[i].bActive && this.fishes[i].bIsBaby) {
				numbabies++;
				// Babies beyond the new limit are told to grow up, in array order; the first
				// maxBabies found remain babies.
				if (numbabies > maxBabies) {
					this.fishes[i].startAction(1);
					this.fishes[i].babyCounter = 1;
					this.fishes[i].babyCounterLastTime = System
							.currentTimeMillis();
				}
			}
		}
	}

	// set blue and pink starting fish numbers
	public void setFishSelection(int numBlue, int numPink) {
		// Babies survive a reselection; the new fish fill the freed slots, and requests past
		// maxFish are dropped silently.
		for (int i = 0; i < this.maxFish; i++) { // kill all existing non babies
			if (!fishes[i].bIsBaby)
				this.fishes[i].bActive = false;
		}
		for (int i = numBlue; i > 0; i--)
			AddFish(0);
		for (int i = numPink; i > 0; i--)
			AddFish(1);
	}

	/**
	 * Takes the first free slot; if every slot is active the fish is not added.
	 */
	public void AddFish(int fType) {
		for (int i = 0; i < this.maxFish; i++) {
			if (!fishes[i].bActive) {
				fishes[i].fishType = fType;
				fishes[i].initImages(res);
				fishes[i].spawn(width, height);
				break;
			}
		}
	}

	public void setBkMode(int bkmode) {
		this.bkgndmode = bkmode;

		// The old bitmap is recycled before decoding the new one; mode 0 or any value above 4
		// leaves bk1 null and doDraw falls back to the plain colour.
		if (bk1 != null)
			bk1.recycle();
		bk1 = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		if (bkgndmode == 1) {
			bk1 = BitmapFactory.decodeResource(res, R.drawable.blue3, options);
		} else if (bkgndmode == 2) {
			bk1 = BitmapFactory.decodeResource(res, R.drawable.coral1, options);
		} else if (bkgndmode == 3) {
			bk1 = BitmapFactory.decodeResource(res, R.drawable.aquarium1,
					options);
		} else if (bkgndmode == 4) {
			bk1 = BitmapFactory.decodeResource(res, R.drawable.aquarium2,
					options);
		}
	}

	/*
	 * calculate offset from a 0.0 to 1.0 value corresponding to portrait
	 * scrolling screen position
	 */
	public void setOffset(float px) {
		// px of 0.0..1.0 maps to 0..480 source pixels, clamped to 0..479; e.g. 0.5 gives 240. This
		// also moves the auto-scroll position.
		offset = 480.0f * px;
		if (offset < 0)
			offset = 0;
		else if (offset > 479)
			offset = 479;

		bkpos = offset;
		if (rSrc != null)
			rSrc.set((int) offset, 0, (int) offset + 480, 800);
	}

	public void setScrollingBG(boolean bScroll) {
		bkAutoScroll = bScroll;
	}

	public void setMatingTimer(long mateTimer) {
		// Sets both the current countdown and the value it resets to after each mating.
		matingTimer = mateTimer;
		matingTimerDefault = mateTimer;
	}

	/*
	 * handle touch: act on the first fish found under the touch, if none drop
	 * food if it's up top or tell fish to go there. index is the optional
	 * specified fish index to move.
	 */
	public void touch(float px, float py, int index) {
		double distX, distY;
		double w, h;

		// first see if we're in range of any of the fishes.
		// if so shrink it or start its touch action
		boolean touchedFish = false;
		for (int i = 0; i < this.maxFish; i++) {
			if (this.fishes[i].bActive) {
				distX = px - fishes[i].x;
				distY = py - fishes[i].y;
				w = fishes[i].getWidth() / 2;
				h = fishes[i].getHeight() / 2;
				if (distX > -w && distX < w && distY > -h && distY < h) {
					// A fish enlarged past its default scale is shrunk by a tap; otherwise the tap
					// starts its touch action. Only the first fish hit in array order reacts.
					if (fishes[i].fScale > fishes[i].defaultScale)
						fishes[i].shrink();
					else
						fishes[i].startTouchAction();
					touchedFish = true;
					break;
				}
			}
		}
		if (!touchedFish) {
			// A touch in the top eighth of the screen drops food, as long as a free food slot
			// exists.
			if (py < height / 8) { // we will always drop food from the top
				for (int i = 0; i < this.maxFood; i++) {
					if (!fishdrops[i].bActive) {
						fishdrops[i].spawnhere(px, py);
						break;
					}
				}
			} else {
				// Only indices 0..3 pick a single fish; any other index, including -1, sends every
				// idle fish (actionType 0) to the point.
				if (index >= 0 && index < 4) { // if fish specified tell it where to go to
					if (this.fishes[index].bActive
							&& this.fishes[index].actionType == 0) {
						this.fishes[index].setTarget(px, py);
					}
				} else {// tell all the fishes to go to that position.
					for (int i = 0; i < this.maxFish; i++) {
						if (this.fishes[i].bActive
								&& this.fishes[i].actionType == 0) {
							this.fishes[i].setTarget(px, py);
						}
					}
				}
			}
		}
	}

	public void doDraw(Canvas c) {
		int i;

		if (bkgndmode == 0) {
			c.drawColor(Color.rgb(16, 16, 64));
		} else if (bkgndmode > 0 && bk1 != null && rDest != null) {
			c.drawBitmap(bk1, rSrc, rDest, null);
		}

		// draw fish food, fish, bubbles and animations
		for (i = 0; i < maxFood; i++) {
			if (fishdrops[i].bActive) {
				fishdrops[i].doDraw(c);
			}
		}
		for (i = 0; i < maxFish; i++) {
			if (fishes[i].bActive) {
				fishes[i].doDraw(c);
			}
		}
		for (i = 0; i < maxParticles; i++) {
			if (bubbles[i].bActive) {
				bubbles[i].doDraw(c, this.bmpBubble);
			}
		}
		for (i = 0; i < maxAnim; i++) {
			if (anims[i].bActive) {
				anims[i].doDraw(c);
			}
		}

	}

	/*
	 * move game objects and handle game mechanics. elapsed is the time in ms
	 * since last call
	 */

	public void doMove(long elapsed) {
		int i, j;

		// auto scroll bg
		if (bkgndmode > 0 && bkAutoScroll) {
			bkpos += bkspeed * elapsed / 1000.0;
			// The source window ping-pongs between x 0 and 479 of the background, reversing speed
			// at each end; at 20 px/s a full sweep takes about 24 s.
			if (bkpos > 479) {
				bkpos = 479;
				this.bkspeed = -bkspeed;
			} else if (bkpos < 0) {
				bkpos = 0;
				this.bkspeed = -bkspeed;
			}
			if (rSrc != null) {
				rSrc.set((int) bkpos, 0, (int) bkpos + 480, 800);
			}
		}

		// update matingtimer
		matingTimer -= elapsed;
		// The timer is held at zero rather than going negative, so doMating sees exactly zero once
		// it has run out.
		if (matingTimer < 0)
			matingTimer = 0;

		// Move animations
		for (i = 0; i < maxAnim; i++) {
			if (anims[i].bActive) {
				anims[i].doMove(elapsed, width, height);
			}
		}

		// Move fish food
		for (i = 0; i < maxFood; i++) {
			if (fishdrops[i].bActive) {
				fishdrops[i].doMove(elapsed, width, height);

				// first check if this is targetted by some fish
				boolean bIsTarget = false;
				// Only one fish chases each drop: a drop that is already a target is left alone,
				// otherwise the first active fish not chasing food takes it.
				for (j = 0; j < maxFish; j++) {
					if (fishes[j].bActive && fishes[j].bHasTarget == true
							&& fishes[j].bTargetIsFood == true
							&& fishes[j].foodTarget == fishdrops[i]) {
						bIsTarget = true;
						break;
					}
				}
				if (!bIsTarget) { // if not then see if there's an available
					// fish that isn't aiming for food
					for (j = 0; j < maxFish; j++) {
						if (fishes[j].bActive
								&& (!fishes[j].bHasTarget || !fishes[j].bTargetIsFood)) {
							fishes[j].setFoodTarget(fishdrops[i]);
							break;
						}
					}
				}

				// Test collision with fish
				double distX, distY;
				double w, h;
				double w2, h2;
				for (j = 0; j < maxFish; j++) {
					if (fishes[j].bActive) {
						distX = fishes[j].x - fishdrops[i].x;
						distY = fishes[j].y - fishdrops[i].y;
						w = fishes[j].getWidth() / 2;
						h = fishes[j].getHeight() / 2;
						w2 = fishes[j].getWidth() / 4;
						h2 = fishes[j].getHeight() / 4;
						// Inside half the fish's size the fish starts anim mode 1; only inside a
						// quarter does it eat the drop and grow. The break means at most one fish
						// reacts to a drop per frame.
						if (distX > -w && distX < w && distY > -h && distY < h) {
							fishes[j].startAnimMode(1);
							if (distX > -w2 && distX < w2 && distY > -h2
									&& distY < h2) {
								fishdrops[i].die();
								fishes[j].grow();
							}
							break;
						}
					}
				}

			}
		}

		// Move fish
		for (i = 0; i < maxFish; i++) {
			if (fishes[i].bActive) {
				fishes[i].doMove(elapsed, width, height);
			}
		}

		// Handle mating
		if (bAllowMating && matingTimer == 0)
			this.doMating();
		// checkMating runs every frame, even when matingTimer is not zero, so pairs already
		// heading out can finish, or are stopped if mating was disabled.
		this.checkMating();

		// Move Bubbles and Particles
		for (i = 0; i < maxParticles; i++) {
			if (bubbles[i].bActive) {
				bubbles[i].doMove(elapsed, width, height);
			}
		}

		// check if it's time to do bubbles
		if ((System.currentTimeMillis() - lastBubbleTime) > minBubbleTime) {
			// nextInt(100) gives 0..99, so with bubble_factor 95 only 96..99 pass: about a 4%
			// chance per check, and at most one check per minBubbleTime.
			if (myRand.nextInt(100) > bubble_factor) {
				for (i = 0; i < maxParticles; i++) { // spawn a new bubble
					if (!bubbles[i].bActive) {
						bubbles[i].spawn(width, height);
						lastBubbleTime = System.currentTimeMillis();
						break;
					}
				}
			}
			// The timer is reset even when no bubble spawned, so a failed roll still waits another
			// minBubbleTime before the next try.
			lastBubbleTime = System.currentTimeMillis();
		}

		// check if we should do bubbles from fish
		if ((System.currentTimeMillis() - lastFishBubbleTime) > minFishBubbleTime) {
			for (int f = 0; f < maxFish; f++) {
				if (fishes[f].bActive) {
					// Fish use a factor two higher, capped at 98 so at least the value 99 can
					// still pass; with the default 95 the test is > 97, about 2% per fish every
					// 5000 ms.
					int fbfactor = bubble_factor + 2;
					if (fbfactor > 98)
						fbfactor = 98;
					if (myRand.nextInt(100) > fbfactor) { // slightly lower probability to make fish bubbles
						createBubble((float) fishes[f].x, (float) fishes[f].y);
						fishes[f].startAnimMode(3);
					}
				}
			}
			lastFishBubbleTime = System.currentTimeMillis();
		}

	}

	public void doMating() { // check for matching couples that are currentely
								// swimming around
		// and attempts to make them mate if possible

		// first check for any male female pair coming close
		for (int i = 0; i < this.maxFish - 1; i++) {
			if (fishes[i].bActive && fishes[i].actionType == 0
					&& !fishes[i].bIsBaby && fishes[i].x > 0 && fishes[i].y > 0
					&& fishes[i].x < width && fishes[i].y < height) {
				boolean bFish1Male = true;
				if (fishes[i].fishType == 1 || fishes[i].fishType == 3)
					bFish1Male = false;
				for (int j = i + 1; j < this.maxFish; j++) {
					if (fishes[j].bActive && fishes[j].actionType == 0
							&& !fishes[j].bIsBaby && fishes[j].x > 0
							&& fishes[j].y > 0 && fishes[j].x < width
							&& fishes[j].y < height) {
						boolean bFish2Male = true;
						if (fishes[j].fishType == 1
								|| fishes[j].fishType == 3)
							bFish2Male = false;
						// Types 1 and 3 count as female and all others as male, so only mixed
						// pairs qualify.
						if (bFish1Male != bFish2Male) {
							double xdiff = fishes[j].x - fishes[i].x;
							double ydiff = fishes[j].y - fishes[i].y;
							// Both centres must lie within 10 px of each other on each axis.
							if (xdiff > -10 && xdiff < 10 && ydiff > -10
									&& ydiff < 10) { // nearby couple
								// nextInt(100) > 50 passes for 51..99, a 49% chance per close
								// pair.
								if (myRand.nextInt(100) > 50) {// random chance
									// now set a number of conditions and order
									// both fish to swim to a point outside the
									// screen.
									boolean spareSpots = false;
									int numbabies = 0;
									for (int k = 0; k < this.maxFish; k++) {
										if (!fishes[k].bActive)
											spareSpots = true;
										else if (fishes[k].bIsBaby)
											numbabies += 1;
									}
									if (spareSpots) {
										if(numbabies<this.maxBabies){
											fishes[i].stopAction();
											fishes[j].stopAction();
											double x1;
											// Both fish are sent to the same x one and a half fish
											// widths past the nearer side edge, keeping their own
											// y; that shared x is stored in actionFlag1 so
											// checkMating can pair them again.
											x1 = -(fishes[i].width * 1.5);
											if (fishes[i].x > (width / 2))
												x1 = width + fishes[i].width * 1.5;
											double y1 = fishes[i].y;
									        fishes[i].setTarget((float) x1, (float) y1);
											y1 = fishes[j].y;
											fishes[j].setTarget((float) x1, (float) y1);
											fishes[i].startAction(2);
											fishes[j].startAction(2);
											fishes[i].actionFlag1 = (long) x1;
											fishes[j].actionFlag1 = fishes[i].actionFlag1;
											this.AddAnim(fishes[i].x, fishes[i].y - 20,
													1);
											this.AddAnim(fishes[j].x, fishes[j].y - 20,
													1);
											// The timer is only reset when a mating actually
											// starts; otherwise it stays at zero and doMating runs
											// again on the next frame.
											matingTimer = matingTimerDefault;
										}
									} // if sparespot
									// After a close pair's roll passes, the inner search for fish
									// i stops even if no mating started, so fish i pairs with at
									// most one partner per pass.
									break;
								} // if sometime random
							} // if nearby couple
						} // if male and female
					}
				}
			}
		}

	}

	public void checkMating() { // check if you have 2 "couple" fish around in
								// correct location then spawn baby
		for (int i = 0; i < this.maxFish; i++) {
			if (fishes[i].bActive && fishes[i].actionType == 2) {
				if(!bAllowMating){
					fishes[i].stopAction();
				}
				else{
					// actionObjective1 set with actionObjective2 clear marks a fish of an action-2
					// pair that has reached its spot; the partner must carry the same actionFlag1
					// exit x, which doMating copies to both.
					if (fishes[i].actionObjective1 && !fishes[i].actionObjective2 && i < this.maxFish - 1) { // they're already set up
						for (int j = i + 1; j < this.maxFish; j++) {
							if (fishes[j].bActive && fishes[j].actionType == 2) { // fish are both ready
								if (fishes[j].actionObjective1
										&& !fishes[j].actionObjective2
										&& fishes[j].actionFlag1 == fishes[i].actionFlag1) { // fish are situated correctly
									fishes[i].actionObjective2 = true;
									fishes[j].actionObjective2 = true;
									fishes[i].stopAction();
									fishes[j].stopAction();
									// create a new fish
									int numbabies = 0;
									for (int k = 0; k < this.maxFish; k++) {
										if(fishes[k].bActive && fishes[k].bIsBaby)
											numbabies++;
									}
									// The baby count is taken again here because babies may have
									// been added since doMating started the pair; if the cap is
									// reached the pair still ends its action but no baby appears.
									if (numbabies < this.maxBabies) {
										for (int k = 0; k < this.maxFish; k++) {
											if (!fishes[k].bActive) {
												fishes[k].fishType = fishes[i].fishType;
												if (myRand.nextInt(100) > 49)
													fishes[k].fishType = fishes[j].fishType;
												fishes[k].initImages(res);
												// The baby spawns at the first parent's x and the
												// second parent's y.
												fishes[k].spawnbaby(
														fishes[i].x, fishes[j].y);
												fishes[k].stopAction();
												break;
											}
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}

	public void createBubble(float _x, float _y) {
		for (int i = 0; i < maxParticles; i++) { // spawn a new bubble at touch coordinates
			if (!bubbles[i].bActive) {
				bubbles[i].spawnhere(_x, _y, 3);
				break;
			}
		}
	}

	public void AddAnim(double px, double py, int animType) {
		// Only type 1 is handled; other types do nothing. The heart spawns within ±10 px of the
		// point.
		if (animType == 1) { // heart
			for (int i = 0; i < this.maxAnim; i++) { // use first free slot
				if (!anims[i].bActive) {
					anims[i].bmpImage = BitmapFactory.decodeResource(res,
							R.drawable.heart);
					anims[i].spawnhere(
							myRand.nextDouble() * 20.0 - 10.0 + px,
							myRand.nextDouble() * 20.0 - 10.0 + py);
					break;
				}
			}
		}
	}
}
