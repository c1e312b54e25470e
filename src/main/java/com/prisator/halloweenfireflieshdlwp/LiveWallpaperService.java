/*
 * Runs an animated live wallpaper. Each engine draws background layers, sprite layers and an
 * optional overlay, using data from the object returned by Resources.getAnInstance, and repeats by
 * posting a Runnable to a Handler that calls Draw, which reposts itself while visible.
 * onSurfaceChanged loads resources for the surface size and builds the backgrounds and sprites
 * that Draw and the touch handler read. A touch activates a hit sprite and plays a random sound,
 * and pushes nearby random-trajectory sprites away for a short time. Preferences are read again
 * when the wallpaper becomes visible, and the sprites are rebuilt when the animation settings
 * change.
 */
package com.prisator.halloweenfireflieshdlwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

public class LiveWallpaperService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }
    
	// ###################### ENGINE
    class LiveWallpaperEngine extends Engine {
    	/**
    	 * Scroll fraction from onOffsetsChanged, used by Draw to pan backgrounds: with a 1440 px
    	 * background on a 720 px display, 0 gives x=0, 0.5 gives x=-360 and 1 gives x=-720.
    	 */
    	private float xOffset;
    	/**
    	 * Passed to sprite.render and subtracted from touch X, so sprite coordinates stay fixed
    	 * while the home screen scrolls.
    	 */
    	private int xPixelOffset;	//wallpaper pixel offset
    	private int displayWidth, displayHeight;
    	private Resources resources;		//for all Resources
    	private ArrayList<Background>backgrounds;
    	private SharedPreferences prefs;
    	/**
    	 * Sprite counts for each layer, indexed by layer ID in addObjects.
    	 */
    	private String layersCapacity[];
    	private ArrayList<Sprite> sprites;
    	
    	private Handler handler = new Handler(); // handler & runnables for a
    	// cycle animation
    	private Random randomGenerator = new Random();
    	private Runnable iteration;
    	/**
    	 * Kept so that onDestroy can cancel it; onPostExecute sets it to null once registration
    	 * finishes.
    	 */
    	AsyncTask<Void, Void, Void> registerTask;
    	/**
    	 * Stream ID of the last sound played, stopped when the wallpaper is hidden, its surface is
    	 * destroyed or the engine is destroyed.
    	 */
    	private int soundCurrent;
    	/**
    	 * Result of loadResources; sounds are only played or stopped when it is true.
    	 */
    	private boolean resourcesLoaded;
    	/**
    	 * Settings last applied, which onVisibilityChanged compares with to decide whether the
    	 * sprites must be rebuilt.
    	 */
    	private boolean animationsEnabled;
    	private int animationsNumber;
    	
    	
        private Bitmap overlayBitmap;
    	
    	public LiveWallpaperEngine(){
    		setTouchEventsEnabled(true);	//to handle touch events
    		// Draw reposts this same Runnable, so removeCallbacks(iteration) is enough to stop the
    		// loop.
    		iteration = new Runnable() {		//needs for animation
                public void run () {
                	Draw ();
                }
    		};
    		layersCapacity = getResources().getStringArray(R.array.spriteAmount);
    		prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		resourcesLoaded=false;
    		resources=Resources.getAnInstance();
    	}
    	
        public void onCreate(SurfaceHolder surfaceHolder) {
        	Initialize();
        	handler.post(iteration);
        }
        
        private void Initialize(){
    		// Registration runs off the main thread.
    		registerTask=new AsyncTask<Void, Void, Void>(){
    			protected Void doInBackground(Void... args) {
    				Utilities.register(getApplicationContext());
    				return null;
    			}
    			protected void onPostExecute(Void result) {
    				registerTask=null;
    			}
    		};
    		registerTask.execute(null, null, null);
        }
        
        void Draw(){
        	final SurfaceHolder holder = getSurfaceHolder();
        	Canvas c = null;
        	try {
    			c = holder.lockCanvas();
    			if (c != null) {	//canvas is available
    				// Background i is drawn and then sprite layer i, so higher indices cover lower
    				// ones. The overlay check sits inside this loop, so the overlay is drawn after
    				// every layer and the last draw ends up on top.
    				for(int i=0; i<(Math.max(resources.grounds.size(),resources.sprites.size())); i++){
    					if(i<backgrounds.size()){
        					// Preview centres both axes: a 1440x1280 background on a 720x1280
        					// display is drawn at (-360, 0).
        					if (isPreview()){
        						backgrounds.get(i).render(c, -(backgrounds.get(i).getWidth()-displayWidth)/2, -(backgrounds.get(i).getHeight()-displayHeight)/2, displayWidth, displayHeight);
        					}
        					else{
        						 // Outside preview, x follows xOffset: with the same sizes and
        						 // xOffset 0.25, x = -(int)(0.25*720) = -180.
        						 backgrounds.get(i).render(c, -(int) (xOffset*(backgrounds.get(i).getWidth()-displayWidth)), -(backgrounds.get(i).getHeight()-displayHeight)/2, displayWidth, displayHeight);
        					}
    					}
    					if(i<resources.sprites.size()){	//layer with sprites
    						renderLayer(c,i);
    					}
        				// listOverlay is stored as a string, and "-1" means no overlay;
        				// overlayBitmap is set in onSurfaceChanged or onVisibilityChanged.
        				if(Integer.valueOf(prefs.getString("listOverlay","-1"))!=-1){	//overlay is enabled
          				  	c.drawBitmap(overlayBitmap, -(overlayBitmap.getWidth()-displayWidth)/2, -(overlayBitmap.getHeight()-displayHeight)/2, null);
       				}
       			}
        		}
        		}
        		finally {
    			// Exceptions from unlocking are printed rather than thrown, so the loop still
    			// reschedules below.
    			if (c != null){
    				try {
                            holder.unlockCanvasAndPost(c);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
    			}
        	}
        	// Removing first keeps at most one pending iteration in the queue.
        	handler.removeCallbacks(iteration);
        	if(isVisible()){	//if visible, call Draw() iteration again
        		handler.post(iteration);
        	}
        }
        
        /**
         * Wraps sprites of one layer that have left the play area, then draws them. The area spans
         * 0 to 2*displayWidth across and 0 to displayHeight down.
         */
        private void renderLayer(Canvas c, int layerID){
			for(Sprite sprite: sprites){
				if(sprite.getLayerID()==layerID){
					// A sprite moving down past the bottom re-enters just above the top; a
					// random-trajectory sprite also gets a new x in [0, 2*displayWidth).
					if(sprite.getYPosition()>displayHeight && sprite.getYDirection()>0){
						sprite.setYPosition(-sprite.getHeight());
						if(sprite.isTrajectoryRandom()){
							sprite.setXPosition(randomGenerator.nextInt(displayWidth*2));
						}
					}
					else if(sprite.getYPosition()<-sprite.getHeight() && sprite.getYDirection()<0){
						// A sprite moving up past its own height above the top re-enters at the
						// bottom edge.
						sprite.setYPosition(displayHeight);
						if(sprite.isTrajectoryRandom()){
							sprite.setXPosition(randomGenerator.nextInt(displayWidth*2));
						}
					}
					if(sprite.getXPosition()>displayWidth*2 && sprite.getXDirection()>0){
						// Re-entry lands left of 0 by the sprite width plus a random margin: with
						// a width of 720 and a 40 px sprite, x falls between -279 and -40.
						sprite.setXPosition(-randomGenerator.nextInt(displayWidth/3)-sprite.getWidth());
						if(sprite.isTrajectoryRandom()){
							sprite.setYPosition(randomGenerator.nextInt(displayHeight));
						}
					}
					else if(sprite.getXPosition()<-sprite.getWidth() && sprite.getXDirection()<0){
						// A sprite moving left out of view re-enters at the right edge of the
						// doubled-width area.
						sprite.setXPosition(displayWidth*2);
						if(sprite.isTrajectoryRandom()){
							sprite.setYPosition(randomGenerator.nextInt(displayHeight));
						}
					}
					sprite.render(c, xPixelOffset);
				}
			}
        }
        
        private void soundPlay(){
			if(prefs.getBoolean("soundsEnabled", true)){	//sounds are enabled, play a random sound
				float streamMaxVolume= ((AudioManager)getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// Integer division turns the level into tens first: level 55 gives 5, so with a
				// maximum of 15 the volume is 15*5/100 = 0.75, and levels 50 to 59 all sound the
				// same.
				float volume=streamMaxVolume * (prefs.getInt("volumeLevel", 50)/10) /100;
				if (resourcesLoaded){
					// Plays one randomly chosen sound once at normal rate and keeps its stream ID
					// for stopping.
					soundCurrent=resources.soundPool.play(resources.soundsIDs[randomGenerator.nextInt(resources.soundsIDs.length)], volume, volume, 1, 0, 1f);
				}
			}
        }
        
        public void onTouchEvent(MotionEvent event) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		// Adding this to event.getX() gives the sprite-space X used by the push tests
        		// below.
        		float xTouchPixel = -xPixelOffset;	//in case that wallpaper has hidden offset
        		float yTouchPixel = event.getY();
        		if(sprites!=null && sprites.size()>0){
        				// Hit tests run from index 2 down to 0, so only the first hit sprite is
        				// activated and plays a sound; an index beyond the sprites is skipped.
        				if(sprites.size()>2 && (event.getX()-xPixelOffset>sprites.get(2).getXPosition() && event.getX()-xPixelOffset<(sprites.get(2).getXPosition()+sprites.get(2).getWidth()))&&
        				(event.getY()>sprites.get(2).getYPosition() && event.getY()<(sprites.get(2).getYPosition()+sprites.get(2).getHeight()))){
        					sprites.get(2).setActive(true);
        					soundPlay();
        				}else if(sprites.size()>1 && (event.getX()-xPixelOffset>sprites.get(1).getXPosition() && event.getX()-xPixelOffset<(sprites.get(1).getXPosition()+sprites.get(1).getWidth()))&&
                			   (event.getY()>sprites.get(1).getYPosition() && event.getY()<(sprites.get(1).getYPosition()+sprites.get(1).getHeight()))){
        					sprites.get(1).setActive(true);
        					soundPlay();
        				}else if((event.getX()-xPixelOffset>sprites.get(0).getXPosition() && event.getX()-xPixelOffset<(sprites.get(0).getXPosition()+sprites.get(0).getWidth()))&&
        				(event.getY()>sprites.get(0).getYPosition() && event.getY()<(sprites.get(0).getYPosition()+sprites.get(0).getHeight()))){
        					sprites.get(0).setActive(true);
        					soundPlay();
        				}
        		}
        		if(sprites!=null && sprites.size()>0){
        			// Each test checks which quadrant around the touch the sprite centre lies in,
        			// within half the display width in both axes, and pushes the sprite away from
        			// the touch: up-left, up-right, down-right or down-left. A centre exactly on
        			// the touch row or column matches no branch.
        			for(Sprite sprite:sprites){	//for touched layer with random trajectory
                    	if (sprite.isTrajectoryRandom()){
                    		if(sprite.getXPosition()+sprite.getWidth()/2>xTouchPixel+event.getX()-displayWidth/2 && sprite.getXPosition()+sprite.getWidth()/2<xTouchPixel+event.getX()
                    				&& sprite.getYPosition()+sprite.getHeight()/2>yTouchPixel-displayWidth/2 && sprite.getYPosition()+sprite.getHeight()/2<yTouchPixel){
                    			// The temporary direction lasts 10 to 19, as counted by the
                    			// sprite.
                    			sprite.setTempCounter(10+randomGenerator.nextInt(10));
                    			sprite.setTempYDirection(-1);
                    			sprite.setTempXDirection(-1);
                    		}
                    		else if(sprite.getXPosition()+sprite.getWidth()/2<xTouchPixel+event.getX()+displayWidth/2 && sprite.getXPosition()+sprite.getWidth()/2>xTouchPixel+event.getX()
                    				&& sprite.getYPosition()+sprite.getHeight()/2>yTouchPixel-displayWidth/2 && sprite.getYPosition()+sprite.getHeight()/2<yTouchPixel){
                    			sprite.setTempCounter(10+randomGenerator.nextInt(10));
                    			sprite.setTempYDirection(-1);
                    			sprite.setTempXDirection(1);
                    		}
                    		else if(sprite.getXPosition()+sprite.getWidth()/2<xTouchPixel+event.getX()+displayWidth/2 && sprite.getXPosition()+sprite.getWidth()/2>xTouchPixel+event.getX()
                    				&& sprite.getYPosition()+sprite.getHeight()/2<yTouchPixel+displayWidth/2 && sprite.getYPosition()+sprite.getHeight()/2>yTouchPixel){
                    			sprite.setTempCounter(10+randomGenerator.nextInt(10));
                    			sprite.setTempYDirection(1);
                    			sprite.setTempXDirection(1);
                    		}
                    		else if(sprite.getXPosition()+sprite.getWidth()/2>xTouchPixel+event.getX()-displayWidth/2 && sprite.getXPosition()+sprite.getWidth()/2<xTouchPixel+event.getX()
                    				&& sprite.getYPosition()+sprite.getHeight()/2<yTouchPixel+displayWidth/2 && sprite.getYPosition()+sprite.getHeight()/2>yTouchPixel){
                    			sprite.setTempCounter(10+randomGenerator.nextInt(10));
                    			sprite.setTempYDirection(1);
                    			sprite.setTempXDirection(-1);
                    		}
                    	}
                	}
        		}
        	}
            super.onTouchEvent(event);
        }
        
        private void addObjects(){
           // A new list replaces the old one on each call. Layers whose trajectoryRandom entry is
           // "true" get animationsNumber sprites when animations are on, and every other case uses
           // layersCapacity[i]; for example, animationsNumber 10 and spriteAmount 2 give 10 and 2
           // sprites when animations are on and 2 and 2 when off.
           sprites=new ArrayList<Sprite>();
            for (int i=0; i<resources.sprites.size(); i++){
            		for(int j=0; j<((prefs.getBoolean("animationsEnabled", true) && Boolean.valueOf(getApplicationContext().getResources().getStringArray(R.array.trajectoryRandom)[i]))?prefs.getInt("animationsNumber", 10):Integer.valueOf(layersCapacity[i])); j++){
                        sprites.add(new Sprite(getApplicationContext(),i, resources.sprites.get(i), getPoint(i), 0f, displayHeight, displayHeight));
    	            }
            }
            System.gc();
        }
        
        private Point getPoint(int layerID){
        	Point point;
        	try{
            	String position[]=getResources().getStringArray(R.array.spritePosition)[layerID].split("/");
            	   // The position "x/y" gives percentages of the first background measured from
            	   // its centre, minus half of one frame. With a 1440 px background, "-25/…", a
            	   // 400 px strip and 4 frames: x = -360 + 720 - 50 = 310.
            	   int x=backgrounds.get(0).getWidth()*(Integer.valueOf(position[0]))/100 + backgrounds.get(0).getWidth()/2-(resources.sprites.get(layerID).getWidth())/(Integer.valueOf(getApplicationContext().getResources().getStringArray(R.array.spriteFrames)[layerID]))/2;
            	   // Also subtracts the vertical crop that Draw applies; with a 1280 px background
            	   // on a 1280 px display, a 10% offset and a 100 px sprite, y = 128 + 640 - 50 -
            	   // 0 = 718.
            	   int y=backgrounds.get(0).getHeight()*(Integer.valueOf(position[1]))/100 + backgrounds.get(0).getHeight()/2-(resources.sprites.get(layerID).getHeight())/2-(backgrounds.get(0).getHeight()-displayHeight)/2;
            	point=new Point(x, y);
        	}catch(Exception e){
        		// Any failure, such as a missing entry, a bad number, no background or zero
        		// frames, falls back to a random point in the doubled-width area.
        		int x=randomGenerator.nextInt(displayWidth*2);
        		int y=randomGenerator.nextInt(displayHeight);
        		point=new Point(x, y);
        	}
    		return point;
        }
        
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
        		int height) {  
    		displayHeight=height;
    		displayWidth=width;
       		// Everything is reloaded for the new size, and the backgrounds are built before
       		// addObjects because getPoint reads backgrounds.get(0).
       		resourcesLoaded=resources.loadResources(getApplicationContext(), width, height);
			backgrounds=new ArrayList<Background>();
    		for(int i=0; i<resources.grounds.size(); i++){
    			backgrounds.add(new Background(getApplicationContext(),
    					i, resources.grounds.get(i), displayWidth, displayHeight));
    		}
            if(Integer.valueOf(prefs.getString("listOverlay","-1"))!=-1){
            	overlayBitmap=resources.getOverlay(getApplicationContext(), Integer.valueOf(prefs.getString("listOverlay","-1")), displayWidth, displayHeight);
            }
            addObjects();
            System.gc();
            super.onSurfaceChanged(holder, format, width, height);
        }
        
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
        		float yOffsetStep, int xPixelOffset, int yPixelOffset) {
        	// Only the horizontal offsets are kept, so vertical scrolling has no effect.
        	this.xPixelOffset=xPixelOffset;
        	this.xOffset=xOffset;
        }
        
        public void onSurfaceDestroyed(SurfaceHolder holder) {
        	if (resourcesLoaded){
				resources.soundPool.stop(soundCurrent);
			}
            handler.removeCallbacks(iteration);
            super.onSurfaceDestroyed(holder);
        }
        
		public void onVisibilityChanged(boolean visible) {
        	if (visible) {	//restart the cycle
        		// Fetched again so that changes made in the settings screen apply on return.
        		prefs=PreferenceManager.getDefaultSharedPreferences(LiveWallpaperService.this);
        		if(prefs.getBoolean("animationsEnabled", true)!=animationsEnabled){	//animations changed
        			if(prefs.getBoolean("animationsEnabled", true)){	//animations were enabled
    					// Sprite bitmaps are reloaded only if none are held.
    					if(resources.sprites==null){
    		       			resourcesLoaded=resources.loadResources(getApplicationContext(), displayWidth, displayHeight);
    					}
    					addObjects();
        			}else{	//animations were disabled
        				// When animations are turned off, random layers fall back to their
        				// spriteAmount counts on rebuild.
        				if (sprites!=null){
        					sprites.clear();
        					addObjects();
        				}
        			}
        		}else{
        			// With animations still on, only a change of count forces a rebuild.
        			if(prefs.getBoolean("animationsEnabled", true) && prefs.getInt("animationsNumber", 10)!=animationsNumber){	
        				if (sprites!=null){
        					sprites.clear();
        					addObjects();
        				}
        			}
        		}
        		if(Integer.valueOf(prefs.getString("listOverlay","-1"))!=-1){
        			overlayBitmap=resources.getOverlay(getApplicationContext(), Integer.valueOf(prefs.getString("listOverlay","-1")), displayWidth, displayHeight);
                }
        		// Recorded after any rebuild so that the next visibility change compares against
        		// what is now applied.
        		animationsEnabled=prefs.getBoolean("animationsEnabled", true);
        		animationsNumber=prefs.getInt("animationsNumber", 10);
                		handler.post(iteration);
            } else {
        		if (resourcesLoaded){
        			resources.soundPool.stop(soundCurrent);
        		}
        		// Stops the frame loop while hidden; the next visible call restarts it.
        		handler.removeCallbacks(iteration);
        		System.gc();
            }
        }
        
        public void onDestroy() {
        	if (resourcesLoaded){
				resources.soundPool.stop(soundCurrent);
			}
       		System.gc();
        	handler.removeCallbacks(iteration);
        	// Still non-null means registration has not finished, so it is cancelled.
        	if(registerTask!=null){
        		registerTask.cancel(true);
        	}
        	System.gc();
        }
    }
}
