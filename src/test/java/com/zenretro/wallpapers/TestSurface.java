/*
 * Robolectric FakeSurfaceHolder whose canvas always draws into one ARGB bitmap, so tests can read
 * the last frame's pixels and count posts in frames. show builds an engine bound to this holder
 * and runs it in system order: created, surface created, surface changed to the bitmap's size,
 * then visible.
 */
package com.zenretro.wallpapers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The surface that the system hands a wallpaper engine: a Canvas over a Bitmap. Counts the frames
 * posted.
 */
class TestSurface extends ShadowSurfaceView.FakeSurfaceHolder {
    final Bitmap bitmap;
    int frames;

    TestSurface(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        // A new Canvas over the same bitmap each time; nothing is cleared between frames.
        return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // Posting only counts the frame; the pixels are already in the bitmap.
        frames++;
    }

    /** The service's engine on this surface, driven as the system drives it until it is visible. */
    MySecondWallpaperService.SlideshowEngine show(MySecondWallpaperService service) {
        // The anonymous subclass makes the engine's own lookups of its holder return this surface.
        MySecondWallpaperService.SlideshowEngine engine = service.new SlideshowEngine() {
            @Override
            public SurfaceHolder getSurfaceHolder() {
                return TestSurface.this;
            }
        };
        engine.onCreate(this);
        engine.onSurfaceCreated(this);
        engine.onSurfaceChanged(this, PixelFormat.RGBA_8888, bitmap.getWidth(), bitmap.getHeight());
        // Returned visible, so the first frame has already been drawn and counted.
        engine.onVisibilityChanged(true);
        return engine;
    }
}
