/*
 * Loads, scales and holds the wallpaper's bitmaps and sounds in one shared instance returned by
 * getAnInstance. loadResources registers every raw resource with a SoundPool, then walks the asset
 * root twice: first it decodes assets whose names contain "sprite" into sprites, sized from string
 * arrays read in matching order, then it decodes assets containing "background" into grounds,
 * scaled to the display. getBackground and getOverlay decode a single image on demand with the
 * same fit-and-crop math. All three decoding methods share the is field and the two Options
 * objects; bitmapOptions only reads image bounds and options does the real decode.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class Resources {

	private static Resources resources = null;
	/**
	 * Scaled sprite sheets in the order they were added; index n lines up with entry n of
	 * spriteSize and spriteFrames.
	 */
	public ArrayList<Bitmap> sprites;
	/**
	 * Backgrounds in asset-list order, blank_stub entries at their own size and the rest sized to
	 * the display.
	 */
	public ArrayList<Bitmap> grounds;
	private InputStream is;
	private BitmapFactory.Options options;
	/**
	 * Once loadResources sets inJustDecodeBounds, a decode with these options only fills outWidth
	 * and outHeight and returns no bitmap.
	 */
	private BitmapFactory.Options bitmapOptions;
	public SoundPool soundPool;
	/**
	 * IDs from SoundPool.load in R.raw field order; an entry whose field cannot be read stays 0.
	 */
	public int[] soundsIDs;



	public static Resources getAnInstance() {
		if (resources == null) {
			resources = new Resources();
		}
		return resources;
	}

	private Resources() {
		sprites = new ArrayList<Bitmap>();
		grounds = new ArrayList<Bitmap>();
		options = new BitmapFactory.Options();
		bitmapOptions = new BitmapFactory.Options();
		soundPool = null;
	}

	/**
	 * Always returns true, since IO failures are only printed and leave whatever was added before
	 * them. Both lists are cleared first, so a second call rebuilds them rather than appending.
	 */
	public boolean loadResources(Context context, int displayWidth, int displayHeight) {
		String[] list;
		System.gc();
		options.inPurgeable = true;
		System.gc();
		bitmapOptions.inJustDecodeBounds = true;
		System.gc();
		sprites.clear();
		System.gc();
		grounds.clear();
		System.gc();

		// load sounds
		soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		// Each public static field of R.raw holds a resource ID, read reflectively with getInt.
		Field[] fields = R.raw.class.getFields(); 
		soundsIDs = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			try {
				soundsIDs[i] = soundPool.load(context, fields[i].getInt(fields[i]), 1);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			}
		}



		// Counts sprites actually added and indexes spriteSize and spriteFrames, so the nth sprite
		// added uses the nth entries.
		int imageCounter = 0;
		int spriteSize = 0;
		try {
			list = context.getAssets().list("");
			for (int i = 0; i < list.length; i++) {
				System.gc();
				if (list[i].contains("sprite")) {
					is = context.getAssets().open(list[i]);

					// Bounds-only pass that fills outWidth and outHeight for the sizing below.
					BitmapFactory.decodeStream(is, null, bitmapOptions);
					is.reset();

					// spriteSize is the sprite height as a percentage of displayHeight.
					spriteSize = Integer.parseInt(context.getResources().getStringArray(R.array.spriteSize)[imageCounter]);
					int frames = Integer.parseInt(context.getResources().getStringArray(R.array.spriteFrames)[imageCounter]);
					// trim the scaled width until it splits evenly into frames
					for (int k = 0; k < 101; k++) {
						// Integer math runs left to right: with displayHeight 800, spriteSize 10,
						// a 400x100 image and 3 frames, 800*10/100*400/100 is 320; k 0 gives
						// 106.67, k 1 gives 106.33 and k 2 gives 318/3 = 106, so the sheet becomes
						// 318x80. If no k up to 100 fits, nothing is added and imageCounter stays
						// put.
						double result = (double) (displayHeight *spriteSize/100* bitmapOptions.outWidth /bitmapOptions.outHeight - k)/frames;
						if (isInt(result)) {
							// The same stream is decoded a second time, rewound by the reset
							// after the bounds pass.
							sprites.add(Bitmap.createScaledBitmap(
									BitmapFactory.decodeStream(is, null, options),
									displayHeight*spriteSize/100*bitmapOptions.outWidth /bitmapOptions.outHeight - k,
									displayHeight *spriteSize/100
									, true));
							imageCounter++;
							break;
						}
					}
					is.close();

				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			float screenRatio;
			float bitmapRatio;
			float bitmapHeight;
			float bitmapWidth;
			System.gc();
			imageCounter = 0;
			list = context.getAssets().list("");

			// Display width over height, compared with each image's ratio to choose which side is
			// fitted.
			screenRatio = (float) displayWidth / displayHeight;
			for (int i = 0; i < list.length; i++) {
				System.gc();
				if (list[i].contains("background")) {
					is = context.getAssets().open(list[i]);
					// A blank_stub is added unscaled but still uses up one index of the background
					// arrays.
					if (list[i].contains("blank_stub")) {
						imageCounter++;
						grounds.add(BitmapFactory.decodeStream(is, null, null));
						is.close();
					} else {



						BitmapFactory.decodeStream(is, null, bitmapOptions);
						is.reset();
						bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
						// Only a background that is static and neither tailing nor pendulum is
						// cropped to exactly the display on both axes.
						if (context.getResources().getStringArray(R.array.backgroundStatic)[imageCounter].equals("true")
								&& context.getResources().getStringArray(R.array.backgroundTailing)[imageCounter].equals("false")
								&& context.getResources().getStringArray(R.array.backgroundPendulum)[imageCounter].equals("false")) {



							bitmapWidth = displayWidth;
							// Relatively wider screen: fit the width and crop the taller result
							// around its vertical center. Otherwise fit the height and crop
							// horizontally: a 1080x1920 display with a 1000x1000 image scales it
							// to 1920x1920 and starts the crop at x 420.
							if (screenRatio > bitmapRatio) {
								bitmapHeight = bitmapWidth / bitmapRatio;
								grounds.add(Bitmap.createBitmap(
										Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
										(int) (bitmapWidth - displayWidth) / 2, (int) (bitmapHeight - displayHeight) / 2, displayWidth, displayHeight));
							} else {
								bitmapHeight = displayHeight;
								bitmapWidth = bitmapHeight * bitmapRatio;
								grounds.add(Bitmap.createBitmap(
										Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
										(int) (bitmapWidth - displayWidth) / 2, (int) (bitmapHeight - displayHeight) / 2, displayWidth, displayHeight));
							}
							System.gc();
						} else {

							// For the other backgrounds, a relatively wider screen fits the width
							// and crops vertically from x 0; otherwise the whole height-fitted
							// image is kept, even when it is wider than the display.
							if (screenRatio > bitmapRatio) {
								bitmapWidth = displayWidth;
								bitmapHeight = bitmapWidth / bitmapRatio;
								grounds.add(Bitmap.createBitmap(
										Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
										0, (int) (bitmapHeight - displayHeight) / 2, displayWidth, displayHeight));
							} else {
								bitmapHeight = displayHeight;
								bitmapWidth = bitmapHeight * bitmapRatio;
								grounds.add(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true));
							}
							System.gc();
						}
						imageCounter++;
						is.close();

					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.gc();
		return true;

	}
	/**
	 * True when d has no fractional part, such as 106.0, but not 106.33.
	 */
	private static boolean isInt(double d) {
		int l = (int) d;
		return d - l == 0;
	}

	/**
	 * assetIndex is the index in the full asset list, not a count of matching
	 * "ground" entries.
	 */
	public Bitmap getBackground(Integer assetIndex, Context context,
			int displayWidth, int displayHeight) {
		// Returns null when no asset containing "ground" sits at assetIndex, or when reading
		// fails.
		String[] list;
		Bitmap bitmap = null;

		try {
			float bitmapWidth;
			float bitmapHeight;
			float screenRatio;
			float bitmapRatio;
			list = context.getAssets().list("");
			screenRatio = (float) displayWidth / displayHeight;

			for (int i = 0; i < list.length; i++) {
				// Any name containing "background" also contains "ground", so both kinds can be
				// fetched here.
				if (list[i].contains("ground"))

					if (i == assetIndex) {
						is = context.getAssets().open(list[i]);


						// Relies on bitmapOptions already being bounds-only, which loadResources
						// sets.
						BitmapFactory.decodeStream(is, null, bitmapOptions);
						is.reset();
						bitmapRatio = (float) bitmapOptions.outWidth/ bitmapOptions.outHeight;
						if (screenRatio > bitmapRatio) {

							bitmapWidth = displayWidth;
							bitmapHeight = bitmapWidth / bitmapRatio;

							bitmap = Bitmap.createBitmap(
									Bitmap.createScaledBitmap(
											BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
											(int) (bitmapWidth -displayWidth)/2, (int) (bitmapHeight - displayHeight) / 2, displayWidth, displayHeight);
						} else {

							bitmapHeight = displayHeight;
							bitmapWidth = bitmapHeight * bitmapRatio;

							bitmap = Bitmap.createBitmap(
									Bitmap.createScaledBitmap(
											BitmapFactory.decodeStream(is, null,options), (int) bitmapWidth, (int) bitmapHeight, true), 
											(int) (bitmapWidth -displayWidth)/2, (int) (bitmapHeight - displayHeight) / 2, displayWidth, displayHeight);

						}
						is.close();

						return bitmap;
					}
			}
		} catch (IOException e) {

			e.printStackTrace();
		}


		return bitmap;
	}

	/**
	 * Picks an overlay drawable by its position among R.drawable fields named with "overlay",
	 * scales it to cover width by height and center-crops it to exactly that size.
	 */
	public Bitmap getOverlay(Context context, int overlayIndex, int width, int height) {
		// Set here as well, so this method does not depend on loadResources having run first.
		bitmapOptions.inJustDecodeBounds = true;
		int id = 0;
		String name = "";
		Field[] drawables = com.prisator.halloweenfireflieshdlwp.R.drawable.class.getFields();
		for (int i = 0; i < drawables.length; i++) {
			if (drawables[i].getName().contains("overlay")){
				// Picks the overlayIndex-th drawable whose name contains "overlay", counted in reflection
				// field order.
				if (id == overlayIndex) {
					name = drawables[i].getName();
					break;
				} else id++;
			}
		}
		// Returns null when fewer than overlayIndex+1 overlays exist.
		if (name == "") return null;		float bitmapWidth;
		float bitmapHeight;
		is = context.getResources().openRawResource(context.getResources().getIdentifier(name, 
				"drawable", context.getPackageName()));
		BitmapFactory.decodeStream(is, null, bitmapOptions);
		try {
			is.reset();
		} catch (IOException e) {
			e.printStackTrace();
		}
		float displayRatio = (float) width / height;
		float bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
		Bitmap bitmap; 
		// Relatively wider target: fit the width and crop vertically around the center; otherwise
		// fit the height and crop horizontally around the center.
		if (displayRatio > bitmapRatio) {
			bitmapWidth = width;
			bitmapHeight = bitmapWidth / bitmapRatio;
			bitmap = Bitmap.createBitmap(
					Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
					0, (int) (bitmapHeight - height) / 2, width, height);
		} else {
			bitmapHeight = height;
			bitmapWidth = bitmapHeight * bitmapRatio;
			bitmap = Bitmap.createBitmap(
					Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is, null, options), (int) bitmapWidth, (int) bitmapHeight, true), 
					(int) (bitmapWidth - width) / 2, 0, width, height);
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
}
