/*
 * Runnable demonstration more than a check: it renders SettingsActivity's decor view, then the
 * wallpaper engine's first frame on a 1080x1920 TestSurface, and prints the preference titles and
 * the asset shown. The only assertion is that onCreateEngine returns a SlideshowEngine; the engine
 * that draws is a separate one that TestSurface.show builds.
 */
package com.zenretro.wallpapers;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.zenretro.wallpapers.common.SettingsActivity;
import com.zenretro.wallpapers.shadows.ShadowMovie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would: the launcher opens SettingsActivity, and the system binds the
 * live wallpaper and shows its engine on a phone-sized surface. Saves each screen as a PNG under
 * target/. Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMovie.class)
public class StartExample {

    @Test
    public void start() throws IOException {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view that setupActivity has already laid out.
        Bitmap settings = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(settings));
        save(settings, "target/settings.png");
        for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
            System.out.println("Settings shows: " + activity.getPreferenceScreen().getPreference(i).getTitle());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is marked mounted first, as in the service tests.
        MySecondWallpaperService service = Robolectric.setupService(MySecondWallpaperService.class);
        // The engine returned here is only type-checked and never shown.
        assertTrue(service.onCreateEngine() instanceof MySecondWallpaperService.SlideshowEngine);
        TestSurface surface = new TestSurface(1080, 1920);
        MySecondWallpaperService.SlideshowEngine engine = surface.show(service);
        save(surface.bitmap, "target/wallpaper.png");
        // The index uses default 0, the same key and default the tests use; fileNames is read from
        // the engine that drew.
        int index = PreferenceManager.getDefaultSharedPreferences(service).getInt("imageindex", 0);
        System.out.println("Wallpaper shows: wallpapers/" + engine.fileNames[index]);
    }

    private static void save(Bitmap bitmap, String path) throws IOException {
        // Relative paths resolve against the working directory; the PNG format ignores the quality
        // of 100.
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + path);
    }
}
