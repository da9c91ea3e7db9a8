/*
 * Drives SlideshowEngine on a 180x320 TestSurface under Robolectric, with ShadowMovie decoding the
 * GIF, and checks the pixels and frame counts it posts. Each test sets the image index in the
 * default preferences and the engine settings in the "preferences" file. It then advances the
 * paused main looper with idle so that the engine's scheduled redraws run. Colours are compared
 * with the tolerance of assertColor.
 */
package com.zenretro.wallpapers;

import static com.zenretro.wallpapers.common.SettingsActivityTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.zenretro.wallpapers.shadows.ShadowMovie;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMovie.class)
public class MySecondWallpaperServiceTest {
    // The shipped assets/wallpapers, in the order the asset manager lists them.
    private static final int BLUE = 0, GREEN = 1, GIF = 2;

    private MySecondWallpaperService service;
    /**
     * One surface per test instance; its frames counter and bitmap carry over across every engine
     * shown on it within a test.
     */
    private final TestSurface surface = new TestSurface(180, 320);

    @Before
    public void setUp() {
        // External storage is reported as mounted before setupService creates the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.setupService(MySecondWallpaperService.class);
    }

    @Test
    public void stillImageFillsSurfaceAndFollowsImageIndex() {
        setImageIndex(GREEN);
        surface.show(service);
        // Both the centre and the bottom-right corner are green, so the image covers the whole
        // surface.
        assertColor(0xFF28A03C, pixel(90, 160));
        assertColor(0xFF28A03C, pixel(179, 319));
        // The preference changes without re-showing the engine; 40 ms of looper time is enough for
        // the next draw to pick up the new index.
        setImageIndex(BLUE);
        idle(40);
        assertColor(0xFF1E50C8, pixel(0, 0));
    }

    @Test
    public void gifPlaysItsFramesAsTimePasses() {
        setImageIndex(GIF);
        MySecondWallpaperService.SlideshowEngine engine = surface.show(service);
        assertColor(0xFFDC2828, pixel(90, 160));
        assertColor(0xFFDC2828, pixel(179, 319));
        // Frame zero is red at time 0; after 240 ms a later, yellow frame is due.
        idle(240);
        assertColor(0xFFF0D21E, pixel(90, 160));
        // A single-frame GIF (the tests' own asset still/single.gif) has a duration of 0.
        ReflectionHelpers.setField(engine, "folder", "still");
        engine.fileNames = new String[] {"single.gif"};
        setImageIndex(0);
        idle(200);
        // With a duration of 0, the engine still draws the only frame after 200 ms.
        assertColor(0xFF9933CC, pixel(90, 160));
    }

    @Test
    public void noImagesSaysNoPhotosFound() {
        MySecondWallpaperService.SlideshowEngine engine = surface.show(service);
        // With an empty list, the visibility change forces a redraw of the empty state.
        engine.fileNames = new String[0];
        engine.onVisibilityChanged(true);
        assertEquals(Color.BLACK, pixel(0, 0));
        // White text is searched for in a band 60 px wide and 16 px tall around the middle of the
        // surface, rather than at one exact pixel.
        boolean white = false;
        for (int x = 60; x < 120; x++) {
            for (int y = 160; y < 176; y++) white |= pixel(x, y) == Color.WHITE;
        }
        assertTrue(white);
    }

    @Test
    public void indexPastTheLastImageDrawsNothing() {
        // Index 3 is one past the three assets; the fresh bitmap stays fully transparent (0), so
        // nothing was drawn.
        setImageIndex(3);
        surface.show(service);
        assertEquals(0, pixel(90, 160));
    }

    @Test
    public void doubleTapRedrawsAtOnceWhileTheSettingIsOn() {
        MySecondWallpaperService.SlideshowEngine engine = surface.show(service);
        int frames = surface.frames;
        // The taps come at 0, 50 and 150 ms after time: the second down is 100 ms after the up.
        doubleTap(engine, 1000);
        // No idle runs between the taps, so the single extra frame comes from the double tap
        // itself.
        assertEquals(frames + 1, surface.frames);
        // commit writes synchronously, so the engine sees the disabled setting on the next tap.
        settings().edit().putBoolean(service.getString(R.string.preferences_doubletap_key), false).commit();
        doubleTap(engine, 2000);
        assertEquals(frames + 1, surface.frames);
    }

    @Test
    public void zeroDurationInSettingsStopsRedraws() {
        surface.show(service);
        int frames = surface.frames;
        idle(200);
        // Five frames in 200 ms of looper time, one every 40 ms.
        assertEquals(frames + 5, surface.frames);
        // The new duration stops further posts even though the engine is neither hidden nor
        // recreated.
        settings().edit().putString(service.getString(R.string.preferences_duration_key), "0").commit();
        idle(200);
        assertEquals(frames + 5, surface.frames);
    }

    @Test
    public void hiddenDestroyedSurfaceOrEngineStopsDrawing() {
        List<Consumer<MySecondWallpaperService.SlideshowEngine>> stops = List.of(
                engine -> engine.onVisibilityChanged(false),
                engine -> engine.onSurfaceDestroyed(surface),
                engine -> engine.onDestroy());
        for (Consumer<MySecondWallpaperService.SlideshowEngine> stop : stops) {
            // Each stop runs on a freshly shown engine; frames is read after the stop, so only
            // later redraws would count.
            stop.accept(surface.show(service));
            int frames = surface.frames;
            idle(200);
            assertEquals(frames, surface.frames);
            // An idle looper means the pending redraw callbacks were removed, not merely skipped
            // when they ran.
            assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    private void doubleTap(MySecondWallpaperService.SlideshowEngine engine, long time) {
        // MotionEvent.obtain takes the down time, the event time, the action, x, y and the meta
        // state.
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        engine.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        engine.onTouchEvent(MotionEvent.obtain(time + 150, time + 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }

    private void setImageIndex(int index) {
        // The image index is kept in the default preferences, apart from the "preferences" file
        // that settings() opens.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putInt("imageindex", index).commit();
    }

    private SharedPreferences settings() {
        return service.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private int pixel(int x, int y) {
        // Reads the last frame drawn, because every lockCanvas draws into this same bitmap.
        return surface.bitmap.getPixel(x, y);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
