/*
 * Holds one background layer bitmap and draws it each frame, with speed, direction and mode flags
 * read from string arrays indexed by the image id. A layer that is neither tailing nor pendulum
 * stays at the origin. A pendulum layer starts centred and bounces between its edges so the screen
 * stays covered. A tailing layer drifts, wraps after one bitmap length and draws an extra copy
 * behind its motion. Each render call both advances the position one step and draws it, so the
 * caller's frame rate sets the visible speed.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

public class Background {

	private int backgroundHeight = 0;
	private int backgroundWidth = 0;
	private Point position;
	private Rect drawRect;
	private int id;
	private Bitmap backgroundBitmap;
	private boolean isStatic;
	private int xDelta = 0;
	private int yDirection = 0;
	private int yDelta = 0;
	private int xDirection = 0;
	private boolean pendulum = false;
	private boolean tailing = false;

	public Background(Context context, int imageId, Bitmap bitmap, int screenWidth, int screenHeight) {
		id = imageId;
		// Speeds are per mille of the larger screen side: with a 1920-pixel side and a power of 3
		// the step is 5.76, truncated to 5 pixels; a missing or unparsable entry leaves the step
		// and direction at 0.
		float delta = 0;
		float maxScreenSize = screenWidth > screenHeight ? screenWidth : screenHeight;

		try {
			delta = maxScreenSize * Integer.valueOf(context.getResources().getStringArray(R.array.backYPower)[imageId]) / 1000F;
		}
		catch (Exception e) {

		}

		// Keep any nonzero speed at least one pixel per frame
		if (delta > 0 && delta < 1)
			yDelta = 1;
		else
			yDelta = (int) delta;

		try {
			xDirection = Integer.valueOf(context.getResources().getStringArray(R.array.backXDirection)[imageId]);
		}
		catch (Exception e) {

		}

		// Reset so a failed X-power lookup yields 0 instead of reusing the vertical delta.
		delta = 0;

		try {
			delta = maxScreenSize * Integer.valueOf(context.getResources().getStringArray(R.array.backXPower)[imageId]) / 1000F;
		}
		catch (Exception e) {

		}

		// Keep any nonzero speed at least one pixel per frame
		if (delta > 0 && delta < 1)
			xDelta = 1;
		else
			xDelta = (int) delta;

		try {
			yDirection = Integer.valueOf(context.getResources().getStringArray(R.array.backYDirection)[imageId]);
		}
		catch (Exception e) {

		}

		backgroundBitmap = bitmap;
		backgroundHeight = bitmap.getHeight();
		backgroundWidth = bitmap.getWidth();

		tailing = Boolean.parseBoolean(context.getResources().getStringArray(R.array.backgroundTailing)[imageId]);
		pendulum = Boolean.parseBoolean(context.getResources().getStringArray(R.array.backgroundPendulum)[imageId]);

		// Position pendulum and tailing backgrounds according to the width and Height of each background
		if (tailing || pendulum) {
			// Centres an oversized bitmap: a 1400-pixel-wide bitmap on a 1080-pixel screen starts
			// at x = -160, leaving equal overhang on both sides.
			position = new Point(-(backgroundWidth - screenWidth) / 2, -(backgroundHeight - screenHeight) / 2);
		}
		else {
			position = new Point(0, 0);
		}

		drawRect = new Rect(0, 0, backgroundWidth, backgroundHeight);
		isStatic = Boolean.parseBoolean(context.getResources().getStringArray(R.array.backgroundStatic)[imageId]);
	}

	/**
	 * left and top only offset where the bitmap is drawn; position itself is changed here, so each
	 * call is one animation step.
	 */
	public void render(Canvas canvas, int left, int top, int screenWidth, int screenHeight) {

		// Don't let a tailing background move too far
		if (tailing && !pendulum) {
			// Once the offset on an axis passes one full bitmap size, that axis snaps back to 0 so
			// the wrapped copy stays aligned.
			if (getXPos() > backgroundWidth || getXPos() < -backgroundWidth)
				setXPos(0);
			if (getYPos() > backgroundHeight || getYPos() < -backgroundHeight)
				setYPos(0);
		}

		if (!tailing && pendulum) {
			// Direction flips one step before either edge: with bitmap width 1400, screen 1080 and
			// xDelta 5, x turns left at -5 or above and right at -315 or below, keeping x between
			// -320 and 0 so no gap shows.
			if (getXPos() >= -xDelta)
				xDirection = -1;
			if (getXPos() <= -(backgroundWidth - screenWidth - xDelta))
				xDirection = 1;
			if (getYPos() >= -yDelta)
				yDirection = -1;
			if (getYPos() <= -(backgroundHeight - screenHeight - yDelta))
				yDirection = 1;
		}

		if (tailing || pendulum) {
			setYPos(position.y + (yDirection * yDelta));
			setXPos(position.x + (xDirection * xDelta));
		}

		// The source rectangle is restored to the full bitmap width every frame, so the whole
		// bitmap is always drawn.
		drawRect.left = 0;
		drawRect.right = backgroundWidth;

		Rect destRect = new Rect(position.x + left, position.y + top, position.x + backgroundWidth + left, position.y + top + backgroundHeight);
		canvas.drawBitmap(backgroundBitmap, drawRect, destRect, null);

		// A tailing layer also draws the copy trailing its motion, so there is no gap.
		if (tailing && !pendulum) {
			// The copy sits on the side the layer moves away from: moving right with width 1000 at
			// x = 600, the main image covers 600 to 1600 and the copy -400 to 600.
			if (xDirection > 0) {
				Rect subDestRect = new Rect(position.x - backgroundWidth + left, position.y + top, position.x + left, position.y + top + backgroundHeight);
				canvas.drawBitmap(backgroundBitmap, drawRect, subDestRect, null);
			}

			if (xDirection < 0) {
				Rect subDestRect = new Rect(position.x + backgroundWidth + left, position.y + top, position.x + (backgroundWidth * 2) + left, position.y + top + backgroundHeight);
				canvas.drawBitmap(backgroundBitmap, drawRect, subDestRect, null);
			}

			if (yDirection > 0) {
				Rect subDestRect = new Rect(position.x + left, position.y + top - backgroundHeight, position.x + backgroundWidth + left, position.y + top);
				canvas.drawBitmap(backgroundBitmap, drawRect, subDestRect, null);
			}

			if (yDirection < 0) {
				Rect subDestRect = new Rect(position.x + left, position.y + top + backgroundHeight, position.x + backgroundWidth + left, position.y + top + (backgroundHeight * 2));
				canvas.drawBitmap(backgroundBitmap, drawRect, subDestRect, null);
			}

		}
	}

	public int getId() {
		return id;
	}

	public Point getPosition() {
		return position;
	}

	/**
	 * Replaces the Point that setXPos and setYPos mutate; a Point obtained earlier from
	 * getPosition no longer follows the layer.
	 */
	public void setPosition(Point position) {
		this.position = position;
	}

	public int getYPos() {
		return position.y;
	}

	public int getXPos() {
		return position.x;
	}

	public void setYPos(int y) {
		position.y = y;
	}

	public void setXPos(int x) {
		position.x = x;
	}

	public int getWidth() {
		return backgroundWidth;
	}

	public int getHeight() {
		return backgroundHeight;
	}

	/**
	 * Returns the current vertical direction, which the pendulum bounce sets to -1 or 1.
	 */
	public int getGravity() {
		return yDirection;
	}

	public boolean isStatic() {
		return isStatic;
	}

	public boolean isRepeating() {
		return tailing;
	}
	
	public boolean isPendulum() {
		return pendulum;
	}
}
