/*
 * A single fish in the tank. Each frame the caller passes elapsed milliseconds to doMove, which
 * eases the scale back toward defaultScale and runs any scripted action through doActionMove.
 * Unless that action owns movement, doMove steers toward a wander point, a touched point or a food
 * pellet by ramping realdx/realdy toward a signed target speed. doDraw then picks the left- or
 * right-facing bitmap from realdx and draws it scaled around (x, y), while the animation modes
 * swap which pair of frames from fishImagesList is current. Bubbles come from a pool handed in by
 * setBubblesRef, which must be called before anything spawns bubbles.
 */
package com.sp.fishtankfree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Random;

public class fish {

	public double x,y;
	/**
	 * dx/dy are the target velocities in pixels per second chosen from the target's direction;
	 * realdx/realdy are the actual velocities, which move toward them by accel per second and are
	 * what moves the fish.
	 */
	public double dx, dy,realdx,realdy,targetX,targetY;
	public boolean bActive;
	/**
	 * 0 facing left, 1 facing right, as set by doDraw; startAction(1) copies it to choose the dash
	 * direction.
	 */
	public int curDirection;
	/**
	 * Unscaled size; getWidth/getHeight multiply it by fScale.
	 */
	public double width, height;
	public int fishType;
	
	public Paint rPaint;
	
	/**
	 * Offset from (x, y) to the bitmap's top-left corner, recomputed by doDraw for each facing.
	 */
	public double xoff, yoff;
	
	public boolean bHasTarget;
	public boolean bTargetIsFood;
	public fishfood foodTarget;
	/**
	 * True when the current target is a wander point from chooseNextTarget rather than a touch or
	 * food target.
	 */
	public boolean bOwnTarget;
	
	public Bitmap fishImageLeft;
	public Bitmap fishImageRight;
	public Bitmap fishImage;
	
	/**
	 * Holds up to 20 frames; initImages fills 12 in a fixed order, even slots facing left and odd
	 * facing right, and startAnimMode and doAnim index those slots directly.
	 */
	public Bitmap fishImagesList[];
	
	public int numFishImages;
	
	public double speed;
	public double accel;
	public double maxSpeed;
	public double defaultMaxSpeed;

	private Random r;
	
	
	// Fish animations
	// 0 = normal
	// 1 = eating
	// 2 = grinning
	// 3 = bubble
	public int animMode;
	public long animLastTime;
	/**
	 * Frame interval in ms for each animation mode.
	 */
	public long animTime[];
	/**
	 * Frame step within the current mode; resetAnim sets it to -1 so the next tick lands on frame
	 * 0.
	 */
	public int animFlag;
	/**
	 * Ticks left before a non-normal animation mode falls back to mode 0.
	 */
	public int animCounter;
	
	public boolean bMale;
	
	public Rect fDest;
	/**
	 * fScale is the current scale; growth can push it up to defaultScale plus maxScale, and
	 * growCounter/shrinkCounter hold the ms of growth or extra shrinking still to apply.
	 */
	public double fScale;
	public double defaultScale;
	public double maxScale;
	public double growRate;
	public double shrinkRate;
	public long growCounter;
	public long shrinkCounter;
	
	public boolean bIsBaby;
	/**
	 * Screen exits a baby may still make during actions; at zero it leaves the tank for good.
	 */
	public long babyCounter;
	public long babyCounterLastTime;

	private bubble bubbles[];
	private int maxParticles;
	
	// Action handling
	public long actionType;
	/**
	 * For action 1, actionFlag1 is the direction (0 left, 1 right) and actionFlag2 the speed in
	 * px/s; for action 4, actionFlag1 is -1 up or 1 down, actionFlag2 the speed and actionFlag3
	 * the float time counted down in elapsed ms.
	 */
	public long actionFlag1;
	public long actionFlag2;
	public long actionFlag3;
	public long actionTimeout;
	/**
	 * When true the action moves the fish itself and normal steering in doMove is skipped.
	 */
	public boolean actionHandleMove;
	public boolean actionObjective1;
	public boolean actionObjective2;
	public double actionStartX;
	public double actionStartY;
	public long actionRunningTime;
	
	public fish() {
		dx = 0;
		dy = -5;
		realdx = 0;
		realdy = 0;
		bActive = false;
		fishType = 0;
		xoff=0.0;yoff=0.0;
		rPaint = null;
		fishImageLeft = null;
		fishImageRight = null;
		fishImage = null;
		fishImagesList = new Bitmap[20];
		numFishImages = 0;
		speed = 60.0;
		accel = 60.0;
		maxSpeed = 60.0;
		defaultMaxSpeed = 60.0;
		
		bHasTarget = false;
		bTargetIsFood = false;
		foodTarget = null;
		bOwnTarget = false;
		curDirection = 0;
		width = 0.0;
		height = 0.0;
		
		ImageManager im=ImageManager.getInstance();
		if (im!=null) {
			rPaint = im.getPaint();
			r=im.getRandom();
		}

		animMode=0;
		animLastTime=0;
		animTime=new long[20];
		animFlag=0;
		animCounter=9999;
		
		bMale = true;
		
		fDest=new Rect(0,0,0,0);
		
		fScale=0.9;
		defaultScale=0.9;
		maxScale=0.9;
		growRate=0.2;
		shrinkRate=0.01;
		growCounter=0;
		shrinkCounter=0;
		
		bIsBaby=false;
		babyCounter=3;
		babyCounterLastTime=0;
		
		bubbles=null;
		maxParticles=0;
		
		actionType=0;
		actionFlag1=0;
		actionFlag2=0;
		actionFlag3=0;
		// Any action is stopped after 120000 ms of running time by doActionMove.
		actionTimeout=1000*120;
		actionHandleMove=true;
		actionStartX=0;
		actionStartY=0;
		actionRunningTime=0;
		this.actionObjective1=false;
		this.actionObjective2=false;
		
		x=0;y=0;
		
		width=120;
		// 120 by 84 pixels before scaling.
		height=width*0.7;
		
		// Every animation mode ticks once per 100 ms.
		for(int i=0;i<20;i++) animTime[i]=100;
		
		this.actionType=0;
	}
	
	public void setBubblesRef(bubble _bubbles[],int particles) {
		bubbles=_bubbles;
		maxParticles=particles;
	}
	
	/**
	 * Returns the slot the image went into, or 20 once all slots are full; if ImageManager is
	 * absent nothing is stored and the returned slot stays empty.
	 */
	public int addFishImage(Resources res, int id) {
		int fishImgIndex = numFishImages;
		
		if (fishImgIndex>=20) return numFishImages;
			
		ImageManager im=ImageManager.getInstance();
		if (im!=null) {
			fishImagesList[numFishImages]=im.getBMP(res,id);
			numFishImages ++;
		}
		
		return fishImgIndex;
	}
	
	/**
	 * For a fishType other than 0 or 1 nothing is loaded, and the left/right images come from
	 * whatever slots 0 and 1 already hold.
	 */
	public void initImages(Resources res) {
		numFishImages = 0;
		bMale = true;
		
		if (fishType == 0) {
			// blue
			bMale = true;
			addFishImage(res,R.drawable.chillblue_left1);  // 0
			addFishImage(res,R.drawable.chillblue_right1);  // 1
			addFishImage(res,R.drawable.chillblue_eat_left);  // 2
			addFishImage(res,R.drawable.chillblue_eat_right);  // 3
			addFishImage(res,R.drawable.chillblue_grin_left);  // 4
			addFishImage(res,R.drawable.chillblue_grin_right);  // 5
			addFishImage(res,R.drawable.chillblue_bubble_left);  // 6
			addFishImage(res,R.drawable.chillblue_bubble_right);  // 7
			addFishImage(res,R.drawable.chillblue_left3);  // 8
			addFishImage(res,R.drawable.chillblue_right3);  // 9
			addFishImage(res,R.drawable.chillblue_left2);  // 10
			addFishImage(res,R.drawable.chillblue_right2);  // 11
		} else if (fishType == 1){
			// pink
			bMale=false;
			addFishImage(res,R.drawable.chillpink_left1);  // 0
			addFishImage(res,R.drawable.chillpink_right1);  // 1
			addFishImage(res,R.drawable.chillpink_eat_left);  // 2
			addFishImage(res,R.drawable.chillpink_eat_right);  // 3
			addFishImage(res,R.drawable.chillpink_grin_left);  // 4
			addFishImage(res,R.drawable.chillpink_grin_right);  // 5
			addFishImage(res,R.drawable.chillpink_bubble_left);  // 6
			addFishImage(res,R.drawable.chillpink_bubble_right);  // 7
			addFishImage(res,R.drawable.chillpink_left3);  // 8
			addFishImage(res,R.drawable.chillpink_right3);  // 9
			addFishImage(res,R.drawable.chillpink_left2);  // 10
			addFishImage(res,R.drawable.chillpink_right2);  // 11
		}
		
		fishImageLeft=fishImagesList[0];
		fishImageRight=fishImagesList[1];
	}
	
	/**
	 * Places the fish at a random spot at adult scale with no target or action; zero dimensions
	 * fall back to 800 by 400 so nextInt gets a positive bound.
	 */
	public void spawn(int screenwidth,int screenheight) {
		if (screenwidth==0) screenwidth=800;
		if (screenheight==0) screenheight=400;
		
		x=r.nextInt(screenwidth);
		y=r.nextInt(screenheight);
		bActive = true;
		targetX=0;
		targetY=0;
		realdx=0;
		realdy=0;
		dx=0.0;
		dy=0.0;
		bOwnTarget = false;
		bHasTarget = false;
		
		defaultScale=0.9;
		fScale=defaultScale;
		bIsBaby=false;
		
		stopAction();
		this.actionType=0;
		
		// 40 plus a value in [-10, 10) gives [30, 50); a nextDouble of 0.25 gives 35.
		speed = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		accel = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		maxSpeed = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		
		defaultMaxSpeed=maxSpeed;
		
	}
	
	/**
	 * Like spawn but at a given point, at scale 0.4 and with three screen exits left before the
	 * baby leaves.
	 */
	public void spawnbaby(double _x,double _y) {
		x=_x;
		y=_y;
		realdx=0;
		realdy=0;
		dx=0.0;
		dy=0.0;
	
		bActive = true;
		targetX=0;
		targetY=0;
		bOwnTarget = false;
		bHasTarget = false;
		
		defaultScale=0.4;
		fScale=defaultScale;
		bIsBaby=true;

		stopAction();
		this.actionType=0;
		
		speed = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		accel = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		maxSpeed = 40.0 + ((r.nextDouble() * 20.0) - 10.0);
		
		this.defaultMaxSpeed=maxSpeed;
		
		babyCounter=3;
	}
	

	public int getWidth() {
		// Truncated toward zero: width 120 at scale 0.9 gives 108.
		return (int)(width * fScale);
	}
	
	public int getHeight() {
		return (int)(height * fScale);
	}
	
	/**
	 * Adds 200 ms of growth; at growRate 0.2 per second that is about 0.04 of scale. Cancels any
	 * pending extra shrink.
	 */
	public void grow() {
		this.growCounter += 200;
		this.shrinkCounter = 0;
	}

	/**
	 * Adds 1000 ms of shrinking at growRate on top of the slow shrinkRate drift, and cancels
	 * pending growth.
	 */
	public void shrink() {
		this.shrinkCounter += 1000;
		this.growCounter = 0;
	}
	
	public void chooseNextTarget(int maxwidth, int maxheight) {
		targetX=r.nextDouble() * maxwidth;
		// Keeps wander targets out of the top 100 pixels, where doMove drops an idle fish's target
		// anyway.
		targetY=(r.nextDouble() * (maxheight-100)) + 100;
		bHasTarget = true;
		bOwnTarget = true;
		bTargetIsFood = false;
		
		maxSpeed=defaultMaxSpeed;
	}
	
	/**
	 * Ignored while an action runs; a touched point is chased 20 px/s faster than the default top
	 * speed.
	 */
	public void setTarget(float px,float py) {
		
		if (this.actionType==0) {
			targetX=px;
			targetY=py;
			bHasTarget=true;
			bTargetIsFood = false;
			bOwnTarget=false;
			maxSpeed = defaultMaxSpeed + 20;
		}
	}
	
	/**
	 * The pellet's position is read afresh in every doMove; the chase runs 40 px/s faster than the
	 * default top speed.
	 */
	public void setFoodTarget(fishfood ff) {
		
		if (this.actionType==0) {
			bHasTarget=true;
			bTargetIsFood=true;
			foodTarget=ff;
			bOwnTarget=false;
			maxSpeed = defaultMaxSpeed + 40;
		}
	}
	
	/**
	 * Order per call: scale update, then the action step, then steering and movement, then
	 * animation and the baby counter refill. elapsed is in ms, and every rate here is per second.
	 */
	public void doMove(long elapsed,int maxwidth, int maxheight) {
		// grow/shrink
		if (growCounter > 0) {
			fScale=fScale+( (growRate * elapsed)/1000.00);
			if (fScale > defaultScale+maxScale) {
				// The cap is defaultScale plus maxScale, 1.8 with the defaults.
				fScale = defaultScale+maxScale;
				growCounter = 0;
			}
			growCounter = growCounter - elapsed;
			if (growCounter < 0) growCounter = 0;
		} else if (fScale > defaultScale) {
			// Without growth the scale drifts down by shrinkRate per second, and by growRate more
			// while shrinkCounter runs, never below defaultScale.
			fScale=fScale-( (shrinkRate * elapsed)/1000.00);

			if (shrinkCounter > 0) {
				fScale=fScale-( (growRate * elapsed)/1000.00);
				shrinkCounter = shrinkCounter - elapsed;
				if (shrinkCounter < 0) shrinkCounter = 0;
			}
			
			if (fScale < defaultScale) {
				fScale = defaultScale;
				shrinkCounter = 0;
			}
		}

		if (actionType > 0) {
		
			// Runs before steering, so an action that ends here leaves actionType at 0 and
			// steering resumes in the same frame.
			doActionMove(elapsed,maxwidth,maxheight);
		}
	
		if (actionType==0 || actionHandleMove==false) {
			if (bHasTarget==false) this.chooseNextTarget(maxwidth,maxheight);
		
			// Follows the pellet each frame and drops the target once the pellet is gone or
			// inactive.
			if (bHasTarget==true && bTargetIsFood==true) {
				if (this.foodTarget!=null) {
					targetX=foodTarget.x;
					targetY=foodTarget.y;
					
					if (foodTarget.bActive == false) bHasTarget = false;
				} else {
					bHasTarget = false;
				}
			}
			
			if (bHasTarget == false) {
				// Aiming at the current position changes neither dx nor dy below, so the previous
				// target velocity stays.
				targetX=x;
				targetY=y;
			}
			
			// Work out dx/dy based on current target
	
			// Scale speed based on scaled fish
			double tempspeed = speed * (1.0 - (((fScale-defaultScale)/maxScale)));
			// A larger fish swims slower: at fScale 1.35 with defaults 0.9/0.9 the factor is 0.5,
			// then floored to 70% of speed.
			if (tempspeed < (speed * 0.7)) tempspeed = (speed * 0.7);
		
			// Each axis gets the full tempspeed on its own, so diagonal travel at 40 per axis is
			// about 56.6 px/s; an axis already level with the target keeps its old value.
			if (targetX < x) {
				dx = -tempspeed;
			} else if (targetX > x) {
				dx = tempspeed;
			} 
			if (targetY < y) {
				dy = -tempspeed;
			} else if (targetY > y) {
				dy = tempspeed;
			} 
	
			// Accel the real dx and dy up to our target dx and dy
			if (realdx < dx) {
				// With accel 40 and a 16 ms frame the step is 0.64 px/s, clamped so it never
				// passes dx.
				realdx=realdx+( (accel * elapsed)/1000.00);
				if (realdx > dx) realdx = dx;
			} else if (realdx > dx) {
				realdx=realdx-( (accel * elapsed)/1000.00);
				if (realdx < dx) realdx = dx;
			}
	
			if (realdy < dy) {
				realdy=realdy+( (accel * elapsed)/1000.00);
				if (realdy > dy) realdy = dy;
			} else if (realdy > dy) {
				realdy=realdy-( (accel * elapsed)/1000.00);
				if (realdy < dy) realdy = dy;
			}
	
			x = x + (realdx * elapsed/1000.00);
			y = y + (realdy * elapsed/1000.00);
	
			double cdx = x - targetX;
			double cdy = y - targetY;
			
			double dist = Math.sqrt((cdx * cdx) + (cdy * cdy));
		
			// Under 5 px the target counts as reached. Under 50 px a non-food approach sets speed
			// to a share of maxSpeed, for example 25 px and maxSpeed 40 give 20, never below 10.
			// speed feeds tempspeed on the next frame.
			if (dist < 5.0) {
				bHasTarget = false;
				foodTarget = null;
			} else if (dist < 50.0) {
				
				if (this.bTargetIsFood) {
					if (speed > 40) speed = 40;
				} else {
					speed = (dist / 50.0) * maxSpeed;
					if (speed < 10.0) speed = 10.0;
				}
			} else {
				speed=maxSpeed;
			}
			
			// An idle fish in the top 100 pixels gives up its target, and the next frame picks a
			// wander point lower down.
			if (y < 100 && this.actionType == 0) {
				bHasTarget = false;
				foodTarget = null;
			}
			
			// A wander target counts as reached once x is within 5 px, whatever y is.
			if (bOwnTarget==true && cdx > -5 && cdx < 5 && this.actionType==0) {
				bHasTarget = false;
				foodTarget = null;
				bOwnTarget = false;
			}
		}
		this.doAnim();
		
		// A baby gets its three exits back after 30 s without losing one.
		if (this.bIsBaby == true && this.babyCounter < 3) {
			long curTime=System.currentTimeMillis();
			if ((curTime-babyCounterLastTime) > 30000) {
				babyCounter = 3;
			}
		}
	}
	
	public void doDraw(Canvas c) {
		// First draw defaults to facing left.
		if (fishImage==null) {
			fishImage=fishImageLeft;
			xoff=0.0;
			yoff=-(getHeight()/2);
			curDirection = 0;
		}
		
		// Between -3 and 3 px/s the previous facing is kept. The bitmap is centred vertically on y
		// and shifted left by two-thirds of its width facing right, a third facing left: at width
		// 108 that is -72 or -36.
		if (realdx > 3) {
			fishImage=fishImageRight;
			
			xoff=-((getWidth()*2)/3);
			yoff=-(getHeight()/2);
			curDirection = 1;
		} else if (realdx < -3) {
			fishImage=fishImageLeft;
			
			xoff=-(getWidth()/3);
			yoff=-(getHeight()/2);
			curDirection = 0;
		}
		
		if (fishImage!=null) {
			fDest.set((int)(x+xoff), (int)(y+yoff), 
										(int)(x+xoff+getWidth()), (int)(y+yoff+getHeight()));
			c.drawBitmap(fishImage,null,fDest,this.rPaint);
		}
	}
	
	/**
	 * Changes only on a real mode change; sets the frame pair and the tick budget, 6 ticks for
	 * eating, 8 grinning, 3 bubble, while mode 0 never counts down.
	 */
	public void startAnimMode(int mode) {
		if (mode != animMode) {
			resetAnim();
			animCounter=10;
			
			if (mode==0) {
				fishImageLeft=fishImagesList[0];
				fishImageRight=fishImagesList[1];
			} else if (mode==1) {
				fishImageLeft=fishImagesList[2];
				fishImageRight=fishImagesList[3];
				animCounter=6;
			} else if (mode==2) {
				fishImageLeft=fishImagesList[4];
				fishImageRight=fishImagesList[5];
				animCounter=8;
			} else if (mode==3) {
				fishImageLeft=fishImagesList[6];
				fishImageRight=fishImagesList[7];
				animCounter=3;
			}
			
			animMode = mode;
		}
	}
	
	public void stopAnimMode() {
		startAnimMode(0);
	}
	
	public void resetAnim() {
		animFlag=-1;
	}
	
	/**
	 * Advances one frame per animTime interval. Mode 0 shows slots 0/1, 8/9, 10/11, then 8/9 again
	 * with a reset; other modes hold their pair except eating, which flips between the eat and
	 * normal frames.
	 */
	public void doAnim() {
		long curTime=System.currentTimeMillis();
		
		if ((curTime-animLastTime) > animTime[animMode]) {
			animFlag++;
			if (animMode==0) {
				if (animFlag==0) {
					fishImageLeft=fishImagesList[0];
					fishImageRight=fishImagesList[1];
				} else if (animFlag==1) {
					fishImageLeft=fishImagesList[8];
					fishImageRight=fishImagesList[9];
				} else if (animFlag==2) {
					fishImageLeft=fishImagesList[10];
					fishImageRight=fishImagesList[11];
				} else {
					fishImageLeft=fishImagesList[8];
					fishImageRight=fishImagesList[9];
					resetAnim();
				}
				
				// Right after a reset animFlag is -1; nextInt(100) above 98 means only 99, a 1 in
				// 100 chance of grinning.
				if (animFlag==-1) {
					if (r.nextInt(100) > 98) {
						startAnimMode(2);
					}
				}
			} else if (animMode==1) {
				if (animFlag==0) {
					fishImageLeft=fishImagesList[2];
					fishImageRight=fishImagesList[3];
				} else {
					fishImageLeft=fishImagesList[0];
					fishImageRight=fishImagesList[1];
					resetAnim();
				}
			} else if (animMode==2) {
			}
			animLastTime = curTime;
			
			if (animMode != 0) {
				animCounter--;
				if (animCounter <= 0) stopAnimMode();
			}
		}
	}

	/**
	 * Ten bubbles within 20 px of the point, moved down by a third of the fish's height.
	 */
	public void createBubbleBurst(double _x,double _y) {
		for(int ii=0;ii<10;ii++) {
			double xofs = (r.nextDouble() * 40.0) - 20.0;
			double yofs = (r.nextDouble() * 40.0) - 20.0;
			createBubble((float)(_x + xofs), (float)(_y + yofs + (getHeight() / 3)));
		}
	}
	
	public void startTouchAction() {
		int act = 1;
		
		// 5 of the 10 values pick action 4, an even split with the dash.
		if (r.nextInt(10) >= 5) act = 4;
		
		startAction(act);
	}
	
	/**
	 * Only starts from idle. Action 1 dashes sideways and wraps, action 2 and 3 leave steering on,
	 * and action 4 shoots vertically and wraps; unknown codes return to idle with no target.
	 */
	public void startAction(int act) {

		if (this.actionType==0) {
			this.actionType=act;
			
			this.actionStartX=x;
			this.actionStartY=y;
			
			this.actionFlag1=0;
			this.actionFlag2=0;
			this.actionFlag3=0;
			this.actionObjective1=false;
			this.actionObjective2=false;
			this.actionHandleMove=true;
			
			this.actionRunningTime=0;
			
			if (this.actionType==1) {
				this.actionFlag1=curDirection;
				this.actionFlag2=3; // Initial speed
				createBubbleBurst(x,y);
			} else if (this.actionType==2) {
				this.actionHandleMove=false;
			} else if (this.actionType==3) {
				this.actionHandleMove=false;
				this.maxSpeed = defaultMaxSpeed + 100;
				// Nothing else gives this action a target: head past the left side, as doMating does
				targetX=-(width*1.5);
				targetY=y;
				bHasTarget=true;
				bTargetIsFood=false;
			} else if (this.actionType==4) {
				// direction flag, -1 = get `pushed' up, 1 = pushed down
				this.actionFlag1=-1;
				if (r.nextInt(10) >= 5) this.actionFlag1=1;

				this.actionFlag2=5; // Initial speed
				// time we float
				this.actionFlag3=5*60;
				createBubbleBurst(x,y);
			} else {
				this.actionType=0;
				
				bOwnTarget = false;
				bHasTarget = false;
			}
		}
	}
	
	/**
	 * Leaves actionHandleMove false, so normal steering runs again.
	 */
	public void stopAction() {
		this.actionType=0;
		
		this.actionStartX=0;
		this.actionStartY=0;
		
		this.actionFlag1=0;
		this.actionFlag2=0;
		this.actionFlag3=0;
		this.actionObjective1=false;
		this.actionObjective2=false;
		this.actionHandleMove=false;
		
		this.actionRunningTime=0;
	}
	
	/**
	 * A stop from the timeout sets actionType to 0, so no branch below runs in that frame.
	 */
	public void doActionMove(long elapsed,int maxwidth, int maxheight) {
		if (this.actionType != 0) {
			this.actionRunningTime = this.actionRunningTime + elapsed;
			if (this.actionRunningTime > this.actionTimeout) {
				stopAction();
			}
		}
		
		if (actionType==1){
			// Swim to any side and then out again to wait for new target
			// then stop
			if (this.actionObjective2==false) {
				// Accelerate to full speed
				this.actionFlag2=this.actionFlag2+((1200*elapsed)/1000);
				// Integer division on a long: a 16 ms frame adds 19 px/s, up to 800.
				if (this.actionFlag2 > 800) this.actionFlag2 = 800;
			} else {
				// Fade out 
				this.actionFlag2=this.actionFlag2-((2000*elapsed)/1000);
				// After the wrap and return, speed drops by 2000 px/s per second and the action
				// stops at 100, trailing five bubbles each frame.
				if (this.actionFlag2 < 100) {
					this.actionFlag2 = 100;
					stopAction();
				}
				for(int ii=0;ii<5;ii++) {
					double xofs = (r.nextDouble() * 20.0) - 10.0;
					double yofs = (r.nextDouble() * 20.0) - 10.0;
					createBubble((float)(x + xofs), (float)(y + yofs + (getHeight() / 3)));
				}
			}
			if (actionFlag1 == 0) {
				realdx = -this.actionFlag2;
				// Also integer division: 800 px/s over 16 ms moves 12 px.
				x=x-((this.actionFlag2*elapsed)/1000);
				// Leaving one edge puts the fish just past the other, marks the first objective
				// and costs a baby one exit.
				if (x < -getWidth()) {
					this.actionObjective1=true;
					x=getWidth() + maxwidth;
					
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			} else {
				realdx = this.actionFlag2;
				x=x+((this.actionFlag2*elapsed)/1000);
				if (x > getWidth()+maxwidth) {
					this.actionObjective1=true;
					x=-getWidth();
					
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			}
			
			// A baby with no exits left is removed. The slowdown starts once x comes back to the
			// start point plus one width when moving left, or minus one width when moving right.
			if (this.actionObjective1==true) {
	
				if (bIsBaby==true && babyCounter <= 0) {
					stopAction();
					
					bActive=false;
				}
				
				// Wait for our x value to be away from `origin' point
				if (actionFlag1==0 && x < (this.actionStartX + getWidth())) {
					this.actionObjective2=true;
				} else if (actionFlag1==1 && x > (this.actionStartX - getWidth())) {
					this.actionObjective2=true;
				}
			}
		} else if (actionType==2) {
			// Move in from either side - stay there
			if (this.actionObjective1==false) {
				// Marks leaving the screen; the action ends once actionObjective2 becomes true.
				if (x < -getWidth() || x > (getWidth()+maxwidth)) this.actionObjective1 = true;
			}
			if (actionObjective2==true) {
				// return to idle
				stopAction();
			}
		} else if (actionType==3) {
			// Swim off screen and die
			if (this.actionObjective1==false) {
				if (x < -getWidth() || x > (getWidth()+maxwidth)) this.actionObjective1 = true;
			}
			// The fish is deactivated once it is more than one width past either side.
			if (actionObjective1==true) {
				bActive = false;
			}
		} else if (actionType==4) {
			// Shoot up or down, float for a while, then slow down and stop
			if (this.actionObjective1==false) {
				// Accelerate to full speed
				this.actionFlag2=this.actionFlag2+((1200*elapsed)/1000);
				if (this.actionFlag2 > 800) this.actionFlag2 = 800;
			} else {
				// Fade out 
				this.actionFlag2=this.actionFlag2-((2000*elapsed)/1000);
				if (this.actionFlag2 < 100) {
					this.actionFlag2 = 100;
					this.actionObjective2=true;
				}
				for(int ii=0;ii<5;ii++) {
					double xofs = (r.nextDouble() * 20.0) - 10.0;
					double yofs = (r.nextDouble() * 20.0) - 10.0;
					createBubble((float)(x + xofs), (float)(y + yofs + (getHeight() / 3)));
				}
			}
			if (actionFlag1 == -1) {
				realdy = -this.actionFlag2;
				// Same wrap as the dash, but vertical.
				y=y-((this.actionFlag2*elapsed)/1000);
				if (y < -getHeight()) {
					this.actionObjective1=true;
					y=getHeight() + maxheight;
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			} else {
				realdy = this.actionFlag2;
				y=y+((this.actionFlag2*elapsed)/1000);
				if (y > getHeight()+maxheight) {
					this.actionObjective1=true;
					y=-getHeight();
					if (bIsBaby) {
						babyCounter--;
						babyCounterLastTime = System.currentTimeMillis();
					}
				}
			}
			
			// On finishing, a baby loses an exit, and at zero it swims off and is removed through
			// action 3.
			if (this.actionObjective2==true) {
				stopAction();
				
				if (bIsBaby==true) {
					babyCounter--;
					babyCounterLastTime=System.currentTimeMillis();
					if (bIsBaby==true && babyCounter <= 0) {
						startAction(3);  // Swim off screen and die
					}
				}
			} else {
				// Count down the float time until the fade out starts
				if (this.actionObjective1==false) {
					// The first objective starts the slowdown, and either this countdown or a wrap
					// can set it.
					this.actionFlag3=this.actionFlag3-elapsed;
					if (this.actionFlag3 <= 0) {
						this.actionObjective1=true;
						this.actionFlag3=0;
					}
				}
			}
		}
	}
	
	/**
	 * Uses the first inactive bubble in the pool; if none is free or the pool size is 0, no bubble
	 * is made.
	 */
	public void createBubble(float _x,float _y) {
		for(int i=0;i<maxParticles;i++) {
			if (bubbles[i].bActive==false) {
				bubbles[i].spawnhere(_x,_y,10);
				break;
			}
		}
	}
}
