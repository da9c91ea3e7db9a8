/*
 * Runs a live wallpaper that repeatedly draws one picture from the "wallpapers" assets folder,
 * either a still image fitted to the surface or an animated GIF played through Movie. The service
 * creates a SlideshowEngine for each wallpaper instance; the engine lists the asset folder once,
 * reads its settings from the "preferences" file and keeps them current through the change
 * listener. advanceAndDraw reads the chosen index from the default shared preferences, reloads
 * that asset, paints it and, while visible, posts frameTask on the shared handler 40 ms later, so
 * frames repeat only while the duration setting is positive. Losing visibility, destroying the
 * surface and destroying the engine each remove the pending tasks, which ends the loop.
 */
package com.zenretro.wallpapers;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.zenretro.wallpapers.common.BitmapUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Live wallpaper that shows an image or animated GIF from the app's "wallpapers" assets folder.
 */
public class MySecondWallpaperService extends WallpaperService {

    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service,
     * and every posted frame or redraw task runs there, one at a time.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        // Each call yields a fresh engine with its own state, but all engines post to the single
        // handler above.
        return new SlideshowEngine();
    }

    /**
     * Checked exception used only to jump from the loading step to the "No photos found" screen
     * when the asset list is null or empty.
     */
    class NoPhotosException extends Exception {
    }

    /**
     * Holds all drawing state for one wallpaper surface and acts as its own preference listener,
     * so settings changes land directly in its fields.
     */
    class SlideshowEngine extends WallpaperService.Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Uptime at which GIF playback started; updateMovieTime measures elapsed time from it.
         */
        private long startTime;
        private float scaleX;
        private float scaleY;
        private Movie movie = null;
        /**
         * Stays -1 until a GIF is decoded; updateMovieTime then computes a modulo by -1, which
         * yields 0.
         */
        private int movieDuration = -1;
        private final Paint paint = new Paint();
        private final Matrix matrix = new Matrix();
        private int surfaceWidth = 0;
        private int surfaceHeight = 0;
        /**
         * Decode bounds are twice the surface width by the surface height, set in onSurfaceChanged
         * and passed to the bitmap decoder.
         */
        private int decodeWidth = 0;
        private int decodeHeight = 0;
        /**
         * Gates rescheduling: a draw reposts frameTask only while this is true.
         */
        private boolean visible = false;
        private Bitmap bitmap = null;
        private String currentPath = null;
        private int imageIndex = -1;
        /**
         * Zero means no image has been loaded since the last reset; a successful load stores the
         * current wall-clock time here.
         */
        private long lastChangeTime = 0;
        private boolean touchEnabled = true;
        private boolean isGif = false;
        /**
         * -1 marks that playback has not started; the first updateMovieTime call moves it to 0 and
         * records startTime.
         */
        private int movieTime = -1;
        Bitmap leftArrow = BitmapFactory.decodeResource(getResources(),R.drawable.slider_arrow_left);
        Bitmap rightArrow = BitmapFactory.decodeResource(getResources(),R.drawable.slider_arrow_right);

        private SharedPreferences preferences = null;
        private String folder = null;
        private int slideDuration = 0;
        private boolean randomOrder = false;
        private boolean doubleTapEnabled = false;
        /**
         * Asset names listed once in the constructor; stays null if listing fails, which later
         * shows the "No photos found" screen.
         */
        String[] fileNames = null;

        private final GestureDetector gestureDetector;

        /* The Runnable to advance to the next image */
        private final Runnable frameTask = new Runnable() {
            public void run() {
                // With a duration of 0 or less the 40 ms loop stops after one frame, so a GIF then
                // shows only a single still frame until the next draw request.
                if (slideDuration > 0) {
                    advanceAndDraw();
                }
            }
        };

        private final Runnable redrawTask = new Runnable() {
            public void run() {
                drawCurrentFrame();
            }
        };

        public SlideshowEngine() {
            super();
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTextSize(18);

            // Get the list of images to slide through
            folder = "wallpapers";
            try {
                // Names are relative to the folder, so each draw rebuilds the path as folder + "/"
                // + name.
                fileNames = getAssets().list(folder);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The listener is registered on this named file, while the image index is read from
            // the default shared preferences, so a change to "imageindex" reaches the listener
            // only if it is written to this file.
            preferences = getSharedPreferences("preferences", MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(this);

            frameCounter = 0;

            // Get the preferences
            // Settings are read once here with a null key so every field gets its stored or
            // default value before the first draw.
            onSharedPreferenceChanged(preferences, null);

            // The detector sees only events forwarded by onTouchEvent, which needs touch events
            // enabled in onCreate.
            gestureDetector = new GestureDetector(MySecondWallpaperService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // Resetting lastChangeTime before drawing makes the tapped redraw count as a
                    // fresh load; when the setting is off, returning false leaves the tap
                    // unhandled.
                    if (doubleTapEnabled) {
                        // Force an advance to the next image.
                        lastChangeTime = 0;
                        advanceAndDraw();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // touchEnabled is never changed from true, so touch delivery is always requested here.
            setTouchEventsEnabled(touchEnabled);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering stops callbacks into this engine, and removing both runnables keeps a
            // queued frame from drawing after destruction.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            handler.removeCallbacks(frameTask);
            handler.removeCallbacks(redrawTask);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Becoming visible draws right away, and that draw restarts the 40 ms loop; hiding
            // only removes queued tasks, so no further frames are drawn until the wallpaper is
            // visible again.
            if (visible) {
                advanceAndDraw();
            } else {
                handler.removeCallbacks(frameTask);
                handler.removeCallbacks(redrawTask);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            super.onSurfaceChanged(holder, format, w, h);
            surfaceWidth = w;
            surfaceHeight = h;
            // Decoding at twice the surface width gives the bitmap decoder room beyond the visible
            // width before loadBitmap fits the result to the surface.
            decodeWidth = w*2;
            decodeHeight = h;
            // The old bitmap is recycled because the draw below reloads it at the new size; if
            // drawing the recycled bitmap throws, the draw step's catch-all absorbs it.
            if (bitmap != null)
                bitmap.recycle();
            // Recomputed here because the GIF scale depends on the surface size; with no movie
            // decoded yet this does nothing.
            computeMovieScale();
            advanceAndDraw();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Resets the load timestamp so the first draw on the new surface is treated as a fresh
            // load.
            lastChangeTime = 0;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag keeps a draw that is already running from posting another frame
            // onto a surface that no longer exists.
            visible = false;
            handler.removeCallbacks(frameTask);
            handler.removeCallbacks(redrawTask);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                     int yPixelOffset) {
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The base call runs first, then the same event goes to the detector so double taps
            // can be recognized.
            gestureDetector.onTouchEvent(event);
        }
        public int frameCounter;

        /**
         * Main draw path: reads the saved index, reloads the asset, paints it and reschedules
         * itself through frameTask, so each tick decodes the image again.
         */
        void advanceAndDraw() {
            updateMovieTime();
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            String state = Environment.getExternalStorageState();

            // Drawing happens only when external storage reports mounted or mounted read-only; in
            // any other state nothing is drawn and no next frame is scheduled, so the loop stops.
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                try {
                    // Lock the canvas so we can draw on it
                    canvas = holder.lockCanvas();
                    // This check has no effect; the current image is reloaded on every call.
                    if ((!isGif && currentPath == null) || (isGif && movie == null) ||
                            slideDuration > 0 && lastChangeTime < System.currentTimeMillis() - slideDuration ||
                            lastChangeTime != 0) {
                    }
                    // Thrown after the canvas is locked, so the catch below can paint the message
                    // onto it and post it.
                    if (fileNames == null || fileNames.length < 1) {
                        Log.d("Wallpaper Slideshow", " .. none found");
                        throw new NoPhotosException();
                    }

                    // Defaults to 0 when no index has been saved; an index past the end of
                    // fileNames throws ArrayIndexOutOfBoundsException, caught as a
                    // RuntimeException, and the frame is posted without drawing.
                    imageIndex = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("imageindex", 0);

                    Log.d("Wallpaper Slideshow", "Drawframe index=" + imageIndex);


                    currentPath = folder + "/" + fileNames[imageIndex];

                    // The test is case-sensitive and matches anywhere in the path, so a name
                    // ending in ".GIF" goes down the bitmap path.
                    isGif = currentPath.contains(".gif");
                    if (isGif) {
                        InputStream movieStream = getAssets().open(currentPath);
                        if (movieStream == null)
                            throw new IOException("Unable to open gif");
                        try {
                            // The stream is closed in the finally block even if decoding throws;
                            // if decodeStream returns null, the duration call throws a
                            // NullPointerException, which the catch below turns into an undrawn
                            // frame.
                            movie = Movie.decodeStream(movieStream);
                            movieDuration = movie.duration();
                        } finally {
                            movieStream.close();
                        }
                        // Scale is recomputed after every decode because the new movie may have
                        // different dimensions.
                        computeMovieScale();
                    } else {
                        // Load the bitmap
                        bitmap = loadBitmap(currentPath);
                    }
                    lastChangeTime = System.currentTimeMillis();
                } catch (NoPhotosException e) {
                    // Sorry, no photos.
                    canvas.drawColor(Color.BLACK);
                    // The 30 px shift plus the 15 px lift in drawText leaves the message 15 px
                    // below the vertical centre, horizontally centred by the paint's CENTER
                    // alignment.
                    canvas.translate(0.0f, 30.0f);
                    canvas.drawText("No photos found", canvas.getWidth()/2.0f,
                                    canvas.getHeight()/2.0f  - 15, paint);
                    holder.unlockCanvasAndPost(canvas);
                    return;
                } catch (NullPointerException e) {
                    // Recycled bitmap - just return.  Another attempt to draw will be
                    // done after the next request.
                    holder.unlockCanvasAndPost(canvas);
                    // Returns before rescheduling, so after any loading failure the loop waits for
                    // the next external call such as a visibility or surface change.
                    return;
                } catch (RuntimeException e) {
                    // NullPointerException is itself a RuntimeException, so its catch must stay
                    // above this one for the code to compile.
                    holder.unlockCanvasAndPost(canvas);
                    return;
                } catch (IOException e) {
                    holder.unlockCanvasAndPost(canvas);
                    e.printStackTrace();
                    return;
                }

                try {

                    // Draw the bitmap
                    if (canvas != null) {
                        // Scaling is applied around drawing at the origin, so an image wider than
                        // the surface is cut off on the right and one taller is cut off at the
                        // bottom; save and restore keep the scale from affecting later draws.
                        if (isGif) {
                            canvas.save();
                            canvas.scale(scaleX, scaleY);
                            movie.setTime(movieTime);
                            movie.draw(canvas, 0, 0, paint);
                            canvas.restore();
                        } else {
                            // Black is painted first so any area the bitmap does not cover shows
                            // black rather than the previous frame.
                            canvas.drawColor(Color.BLACK);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                        }
                    }
                } catch (Throwable t) {
                    // Drawing errors are ignored; the next frame tries again.
                }

                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                    }
                }

                // Reschedule the next redraw
                handler.removeCallbacks(frameTask);
                // Existing callbacks are removed first, so at most one frameTask is queued no
                // matter how many draws run.
                if (visible) {
                    handler.postDelayed(frameTask, 40);
                }
            }
        }

        /**
         * Same steps as advanceAndDraw except that it uses the imageIndex field, last set from
         * preferences, instead of reading the saved index again.
         */
        void drawCurrentFrame() {
            updateMovieTime();
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            String state = Environment.getExternalStorageState();

            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                try {
                    // Lock the canvas so we can draw on it
                    canvas = holder.lockCanvas();
                    if ((fileNames == null || fileNames.length < 1)) {
                        Log.d("Wallpaper Slideshow", " .. none found");
                        throw new NoPhotosException();
                    }

                        Log.d("Wallpaper Slideshow", "Drawframe index=" + imageIndex);


                        currentPath = folder + "/" + fileNames[imageIndex];

                        isGif = currentPath.contains(".gif");
                        if (isGif) {
                            InputStream movieStream = getAssets().open(currentPath);
                            if (movieStream == null)
                                throw new IOException("Unable to open gif");
                            try {
                                movie = Movie.decodeStream(movieStream);
                                movieDuration = movie.duration();
                            } finally {
                                movieStream.close();
                            }
                            computeMovieScale();
                        } else {
                            // Load the bitmap
                            bitmap = loadBitmap(currentPath);
                        }
                        lastChangeTime = System.currentTimeMillis();
                } catch (NoPhotosException e) {
                    // Sorry, no photos.
                    canvas.drawColor(Color.BLACK);
                    canvas.translate(0.0f, 30.0f);
                    canvas.drawText("No photos found", canvas.getWidth()/2.0f,
                            canvas.getHeight()/2.0f  - 15, paint);
                    holder.unlockCanvasAndPost(canvas);
                    return;
                } catch (NullPointerException e) {
                    // Recycled bitmap - just return.  Another attempt to draw will be
                    // done after the next request.
                    holder.unlockCanvasAndPost(canvas);
                    return;
                } catch (RuntimeException e) {
                    holder.unlockCanvasAndPost(canvas);
                    return;
                } catch (IOException e) {
                    holder.unlockCanvasAndPost(canvas);
                    e.printStackTrace();
                    return;
                }

                try {

                    // Draw the bitmap
                    if (canvas != null) {
                        if (isGif) {
                            canvas.save();
                            canvas.scale(scaleX, scaleY);
                            movie.setTime(movieTime);
                            movie.draw(canvas, 0, 0, paint);
                            canvas.restore();
                        } else {
                            canvas.drawColor(Color.BLACK);
                            canvas.drawBitmap(bitmap, 0, 0, paint);
                        }
                    }
                } catch (Throwable t) {
                    // Drawing errors are ignored; the next frame tries again.
                }

                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e) {
                    }
                }

                // Reschedule the next redraw
                handler.removeCallbacks(frameTask);
                if (visible) {
                    handler.postDelayed(frameTask, 40);
                }
            }
        }

        /**
         * Keeps the GIF position in step with elapsed uptime rather than the count of frames
         * drawn, so slow frames skip ahead instead of slowing playback.
         */
        private void updateMovieTime() {
            if (movieTime == -1) {
                movieTime = 0;
                startTime = SystemClock.uptimeMillis();
            } else {
                // Position within the loop: with 3700 ms elapsed and a 1500 ms duration, movieTime
                // is 700. A single-frame GIF has a duration of 0 and stays at 0.
                movieTime = movieDuration == 0 ? 0 : (int) ((SystemClock.uptimeMillis() - startTime) % movieDuration);
            }
        }

        private void computeMovieScale() {
            if (movie != null) {
                // Both aspects are width divided by height; before onSurfaceChanged the surface is
                // 0 by 0, so surfaceAspect is NaN, the comparison is false and both scales come
                // out 0.
                float aspect = movie.width() / (float) movie.height();
                float surfaceAspect = surfaceWidth / (float) surfaceHeight;
                float wantedWidth;
                float wantedHeight;

                // Fills the surface while keeping the movie's aspect: for a 200x100 movie (aspect
                // 2) on a 1080x1920 surface (aspect 0.5625), the else branch gives 3840x1920, so
                // both scales are 19.2.
                if (aspect <= surfaceAspect) {
                    wantedWidth = surfaceWidth;
                    wantedHeight = surfaceWidth / aspect;
                } else {
                    wantedWidth = surfaceHeight * aspect;
                    wantedHeight = surfaceHeight;
                }

                Log.d("Wallpaper Slideshow", "width " + wantedWidth + " height " + wantedHeight);

                // Because the wanted size keeps the movie's aspect, scaleX and scaleY are equal
                // and the picture is not distorted.
                scaleX = wantedWidth / movie.width();
                scaleY = wantedHeight / movie.height();
            }
        }

        /**
         * Returns a bitmap for the given asset path; a decode that yields null is replaced by a
         * blank ARGB_8888 bitmap the size of the surface.
         */
        private Bitmap loadBitmap(String resource) throws IOException {

            final int targetWidth =  surfaceWidth;
            final int targetHeight = surfaceHeight ;

            // For a 1080x1920 surface the decode bounds are 2160x1920, so this passes 2160 as the
            // largest side and 4147200 as the pixel count.
            Bitmap bitmap =
                    BitmapUtil.decodeSampledBitmap(
                            Math.max(decodeWidth, decodeHeight),
                            decodeWidth * decodeHeight,
                            getAssets().open(resource), null);
                    if (bitmap == null) {
                        // Bitmap could not be read from file.
                        bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    } else {
                        // Bitmap size differs from the wallpaper surface; fit it to the surface.
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // Only a decoded bitmap whose size differs from the surface is cropped;
                        // one that already matches is returned as it is.
                        if (bitmapWidth != targetWidth || bitmapHeight != targetHeight) {
                            try {
                                bitmap =
                                      BitmapUtil.cropBitmap(matrix, bitmap, targetWidth, targetHeight,
                                              true, true);
                            } catch (Exception e) {
                                // If cropping throws, the decoded bitmap is kept uncropped and
                                // drawn at its own size from the top-left corner.
                                e.printStackTrace();
                            }
                        }
                    }
            return bitmap;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Resources res = getResources();
            // A null key, passed by the constructor, reloads every setting; a non-numeric duration
            // string makes the number parsing throw NumberFormatException out of this method.
            if (key == null) {
                // When being initialized, simply get all preferences, no
                // matter which one was changed.
                slideDuration = Integer.valueOf(sharedPreferences.getString(res.getString(R.string.preferences_duration_key),
                                                               res.getString(R.string.preferences_duration_default)));
                randomOrder = sharedPreferences.getBoolean(res.getString(R.string.preferences_random_key),
                                              Boolean.valueOf(res.getString(R.string.preferences_random_default)));
                doubleTapEnabled = sharedPreferences.getBoolean(res.getString(R.string.preferences_doubletap_key),
                        Boolean.valueOf(res.getString(R.string.preferences_doubletap_default)));
                lastChangeTime = 0;
            } else if (key.equals(res.getString(R.string.preferences_duration_key))) {
                // Only the setting named by the key is reread; keys matching none of the branches
                // are ignored.
                slideDuration = Integer.parseInt(sharedPreferences.getString(key,
                        res.getString(R.string.preferences_duration_default)));
            } else if (key.equals(res.getString(R.string.preferences_random_key))) {
                randomOrder = sharedPreferences.getBoolean(key,
                        Boolean.valueOf(res.getString(R.string.preferences_random_default)));
            } else if (key.equals(res.getString(R.string.preferences_doubletap_key))) {
                doubleTapEnabled = sharedPreferences.getBoolean(key,
                        Boolean.valueOf(res.getString(R.string.preferences_doubletap_default)));
            }
            else if (key.equals("imageindex"))
            {
                // The index comes from the default shared preferences rather than the file passed
                // in, and it takes effect at the next drawCurrentFrame call.
                imageIndex = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("imageindex", 0);
                Log.d("Wallpaper Slideshow", "onshared index=" + imageIndex);
            }
        }
    }
}
