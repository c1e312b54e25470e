/*
 * Animates one sprite sheet on a canvas and moves it. The constructor reads this sprite's
 * behaviour from string arrays indexed by its layer ID. render is called for each drawn frame: it
 * advances the animation frame on a timer, moves the sprite every 40 ms, applies swing or spin,
 * and draws the current frame. Callers steer it with setters: setTempCounter together with the
 * temp directions moves it at double speed in other directions for that many steps, and setActive
 * starts a grow-and-shrink pulse on layers below 3. The position Point is kept by reference, so
 * the caller and the sprite share it.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class Sprite {

	private int layerID;
	private float angleCurrent;

	// trajectory random data
	private int[] directions;
	private Random randomGenerator = new Random();
	/**
	 * Sign of the swing or spin: each render adds angleRatio*0.5 degrees to angleCurrent.
	 */
	private int angleRatio;

	// timers
	private long timer = 0;
	/**
	 * Time of the last move step; the position changes at most once per 40 ms.
	 */
	private long moveTimer;
	/**
	 * Minimum ms between animation frames; at 0 the frame advances on nearly every render.
	 */
	private long frameLifeTime = 0;

	// sprite position parameters
	private Point position;
	/**
	 * Move steps left in which tempXDirection and tempYDirection replace the normal directions.
	 */
	private int tempCounter = 0;
	private int tempYDirection = 0;
	private int tempXDirection = 0;
	private int displayHeight;
	private int frameCount = 1;
	private int frameCurrent = 0;
	private int spriteWidth = 0;
	private int spriteHeight = 0;
	private boolean rotate;
	private boolean pendulum;
	private float scaleRatio;
	private boolean trajectoryRandom = false;
	private boolean active;

	private int xDelta;
	private int yDelta;
	private int xDirection, yDirection;
	private Bitmap spriteBitmap;
	private Rect drawRect;

	/**
	 * Layer must be a valid index into spritePosition, trajectoryRandom and spriteType, whose
	 * reads are unguarded; other arrays fall back to defaults when an entry is missing or not a
	 * number.
	 */
	public Sprite(Context context, int Layer, Bitmap sprite, Point position, float scale, int displayWidth, int displayHeight) {
		// The two values a random direction can take.
		directions = new int[2];
		directions[0] = -1;
		directions[1] = 1;
		this.layerID = Layer;
		this.displayHeight = displayHeight;
		this.scaleRatio = 1;

		moveTimer = 0;
		setActive(false);

		// with an explicit position use the configured values, otherwise randomise them for random trajectories
		if (context.getResources().getStringArray(R.array.spritePosition)[Layer].length() > 0) {
			try {
				this.yDelta = Integer.valueOf(context.getResources()
						.getStringArray(R.array.gravityPower)[Layer]);

			} catch (Exception ex) {
				this.yDelta = 0;
			}
			try {
				this.xDelta = Integer.valueOf(context.getResources()
						.getStringArray(R.array.windPower)[Layer]);

			} catch (Exception ex) {
				this.xDelta = 0;
			}
			try {
				this.frameLifeTime = Integer.valueOf(context.getResources()
						.getStringArray(R.array.frameDelay)[Layer]);

			} catch (Exception ex) {

			}
		} else if (Boolean.valueOf(context.getResources().getStringArray(
				R.array.trajectoryRandom)[Layer])) {
			this.trajectoryRandom = true;

			// Random scale from 0.5 to 1.0 in steps of 0.1: nextInt(6) gives 0 to 5, then 5 is
			// added and the sum divided by 10.
			this.scaleRatio = (float)(randomGenerator.nextInt(6)+5)/10;
			try {
				this.yDelta = Integer.valueOf(context.getResources()
						.getStringArray(R.array.gravityPower)[Layer]);

			} catch (Exception ex) {
				this.yDelta = 0;
			}
			try {
				this.xDelta = Integer.valueOf(context.getResources()
						.getStringArray(R.array.windPower)[Layer]);

			} catch (Exception ex) {
				this.xDelta = 0;
			}
			// A nonzero configured speed gains 0 or 1 so random sprites differ slightly; a zero
			// speed stays zero.
			if (yDelta != 0) {
				yDelta += randomGenerator.nextInt(2);
			}
			if (xDelta != 0) {
				xDelta += randomGenerator.nextInt(2);
			}
			try {
				this.frameLifeTime = Integer.valueOf(context.getResources()
						.getStringArray(R.array.frameDelay)[Layer]);
				this.frameLifeTime += randomGenerator.nextInt(100);
			} catch (Exception ex) {

			}
		}
		// Layer 0 swings or spins the opposite way to the other layers.
		if (Layer == 0)
			angleRatio = -1;
		else
			angleRatio = 1;


		if (context.getResources().getStringArray(R.array.spriteType)[Layer]
				.equals("rotate"))
			rotate = true;
		else if (context.getResources().getStringArray(R.array.spriteType)[Layer]
				.equals("pendulum"))
			pendulum = true;
		try {
			xDirection = Integer.valueOf(context.getResources()
					.getStringArray(R.array.windDirection)[Layer]);
		}
		catch (Exception ex) {
			this.xDirection = 0;
		}
		try {
			yDirection = Integer.valueOf(context.getResources()
					.getStringArray(R.array.gravityDirection)[Layer]);
		}
		catch (Exception ex) {
			this.yDirection = 0;
		}
		try {

			this.frameCount = Integer.valueOf(context.getResources()
					.getStringArray(R.array.spriteFrames)[Layer]);
		} catch (Exception ex) {

		}
		drawRect = new Rect(0, 0, 0, 0);
		this.position = position;
		spriteBitmap = sprite;
		spriteHeight = spriteBitmap.getHeight();
		// Width of one frame: a 318-pixel sheet with 3 frames gives 106; frameCount stays 1 if
		// spriteFrames cannot be parsed.
		spriteWidth = round((double) spriteBitmap.getWidth()/frameCount);
		drawRect = new Rect(0, 0, spriteWidth, spriteHeight); 
	}

	/**
	 * Heading in degrees from the current step vector, moved into 0..359 and then shifted by 90,
	 * so results lie in 90..449; a purely rightward step gives 90.
	 */
	private int getAngleNew() {
		int angle = 0;

		if (tempCounter > 0) {
			angle = (int)Math.toDegrees(Math.atan2((yDelta*tempYDirection),(xDelta*tempXDirection)));
		} else {
			angle = (int)Math.toDegrees(Math.atan2((yDelta*yDirection),(xDelta*xDirection)));
		}	
		if (angle < 0) {
			angle = angle + 360;
		}
		return angle+90;
	}
	/**
	 * Rounds halves up for non-negative values: 2.5 gives 3 and 2.4 gives 2.
	 */
	private int round(double d){ 
		int l = (int) d; 
		return d - l < 0.5 ? l : l + 1; 
	}
	public void render(Canvas canvas, int xPixelOffset) {
		long now = System.currentTimeMillis();

		// frame animation
		if (now > timer + frameLifeTime) {
			timer = now;
			this.frameCurrent++;
			if (this.frameCurrent >= frameCount) this.frameCurrent = 0;
		}
		// Source window over the sheet: frame 2 at width 106 reads x 212 to 318.
		this.drawRect.left = frameCurrent*spriteWidth;
		this.drawRect.right = this.drawRect.left + spriteWidth;
		long time = System.currentTimeMillis();
		// Movement runs on its own 40 ms clock, independent of frameLifeTime.
		if ( time > moveTimer + 40 ) {
			moveTimer = time;
			if (tempCounter > 0) {
				// Temporary steps move twice as far, and each one uses up one tempCounter.
				position.x += tempXDirection * xDelta *2; 

				position.y += tempYDirection * yDelta *2; 
				tempCounter--; 
			}
			else {
				position.x += xDirection * xDelta; 

				position.y += yDirection * yDelta; 
			}
			// The pendulum reverses at plus or minus 10 degrees; rotation returns to 0 after a
			// full turn either way.
			if (pendulum) {
				if (angleCurrent >= 10)
					angleRatio = -1;
				else if (angleCurrent <= -10)
					angleRatio = 1;
			} else if (rotate) if (angleCurrent >= 360 || angleCurrent <= -360) angleCurrent = 0;
			trajectoryRandom();
		}

		// draw current frame on canvas

		Rect dest = new Rect(position.x + xPixelOffset, position.y, position.x
				+ xPixelOffset + spriteWidth, position.y + spriteHeight);
		// save and restore keep the scale and rotate calls from affecting later draws on the same
		// canvas.
		canvas.save();
		if (this.trajectoryRandom) {
			canvas.scale(scaleRatio, scaleRatio,position.x + xPixelOffset,
					 position.y  + spriteHeight/2); 
		}
		// The angle advances per render call, not per move step, so swing speed follows the frame
		// rate.
		if (pendulum || rotate){
			angleCurrent = angleCurrent + angleRatio*0.5f;
			canvas.rotate(angleCurrent, position.x + xPixelOffset + spriteWidth/2, position.y +spriteHeight);
		}
		// Pulse on layers below 3: the scale grows by 0.05 per render until it passes 2, then
		// active is cleared and it shrinks by 0.05 per render while above 1; this scale compounds
		// with the random scale applied above.
		if (this.layerID < 3) {
			if (this.isActive()) {
				scaleRatio+=.05f; 
				if (scaleRatio>2) setActive(false); 
			} else if (scaleRatio > 1) {
				scaleRatio-=.05f; 
			}
			canvas.scale(scaleRatio, scaleRatio, position.x + xPixelOffset+ spriteWidth/2,
					position.y + spriteHeight/2);

		}

		canvas.drawBitmap(spriteBitmap, drawRect, dest, null);
		canvas.restore();
	}

	/**
	 * Called once per move step; only layer IDs 0 to 49 can equal nextInt(50), giving those layers
	 * a 1 in 50 chance per step.
	 */
	private void trajectoryRandom() {
		// occasionally pick a new random horizontal direction
		if (this.trajectoryRandom && randomGenerator.nextInt(50) == this.layerID) {
			xDirection = directions[randomGenerator.nextInt(2)];
		}

	}


	/**
	 * For layers 0 to 19 there is a 1 in 20 chance per call of a new heading: x becomes -1, 0 or
	 * 1, and when x is 0, y is forced to -1 or 1, so the heading is never zero on both axes.
	 */
	private void trajectoryButterfly() {
		if (randomGenerator.nextInt(20) == this.layerID) {
			xDirection = (randomGenerator.nextInt(3) - 1);
			if (xDirection == 0) {
				yDirection = directions[randomGenerator.nextInt(2)];
			} else
				yDirection = (randomGenerator.nextInt(3) - 1);
		}
	}

	public int getLayerID() {
		return this.layerID;
	}

	public Point getPosition() {
		return position;
	}

	/**
	 * Stores the given Point itself, not a copy.
	 */
	public void setPosition(Point position) {
		this.position = position;
	}

	public int getYPosition() {
		return this.position.y;
	}

	public int getXPosition() {
		return this.position.x;
	}

	public void setYPosition(int yPosition) {
		this.position.y = yPosition;
	}

	public void setXPosition(int xPosition) {
		this.position.x = xPosition;
	}



	public int getWidth() {
		return spriteWidth;
	}



	public int getHeight() {
		return spriteHeight;
	}




	public void setTempYDirection(int tempDirection) {
		this.tempYDirection = tempDirection;
	}

	public int getYDirection() {
		return yDirection;
	}

	public void setYDirection(int YDirection) {
		this.yDirection = YDirection;
	}
	public void setTempXDirection(int tempWindDirection) {
		this.tempXDirection = tempWindDirection;

	}

	public void setTempCounter(int tempCounter) {
		this.tempCounter = tempCounter;

	}



	public boolean isTrajectoryRandom() {
		return trajectoryRandom;
	}

	public int getXDirection() {
		return xDirection;
	}

	public void setXDirection(int xDirection) {
		this.xDirection = xDirection;
	}

	public int getYDelta() {
		return yDelta;
	}

	public void setYDelta(int yDelta) {
		this.yDelta = yDelta;
	}

	public void setXDelta(int xDelta) {
		this.xDelta = xDelta;
	}



	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
}
