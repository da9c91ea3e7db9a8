/*
 * Drives SettingsActivity under Robolectric through its preference list, the two-column thumbnail
 * strip, the image viewer with arrows, saving to the gallery, choosing the live wallpaper, the
 * store and share links, and ObservableScrollView. Thumbnails load asynchronously, so
 * waitForThumbnails alternates real sleeps with looper idles until all three show. tapThumbnail
 * relies on image i sitting in column i % 2 at row i / 2. Slides and posted work run only when
 * idle advances the paused main looper. The image index lives in the default preferences, the
 * other settings in the "preferences" file.
 */
package com.zenretro.wallpapers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenretro.wallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    // The shipped assets/wallpapers, in the order the asset manager lists them.
    private static final int BLUE = 0, GREEN = 1, GIF = 2;

    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly created and
     * resumed activity.
     */
    private final SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

    @Test
    public void opensWithPreferencesAndThumbnails() {
        // The count covers every row of the preference screen.
        assertEquals(7, activity.getPreferenceScreen().getPreferenceCount());
        waitForThumbnails();
        LinearLayout even = activity.findViewById(R.id.thumbs_wrapper);
        LinearLayout odd = activity.findViewById(R.id.thumbs_wrapper2);
        // Three assets split by index parity: 0 and 2 go in the first column, 1 in the second.
        assertEquals(2, even.getChildCount());
        assertEquals(1, odd.getChildCount());
        // Each thumbnail is a square of half the screen width minus 12; for a width of 480 that is
        // 228.
        int side = SettingsActivity.screenWidth / 2 - 12;
        Bitmap green = bitmapOf(odd.getChildAt(0));
        assertEquals(side, green.getWidth());
        assertEquals(side, green.getHeight());
        assertColor(0xFF28A03C, green.getPixel(0, 0));
        // The first column's second child is the GIF, index 2, whose thumbnail shows red at its
        // centre.
        assertColor(0xFFDC2828, bitmapOf(even.getChildAt(1)).getPixel(side / 2, side / 2));
    }

    @Test
    public void setAsWallpaperSlidesInStripThenShowsBack() {
        clickPreference("setaswallpaper");
        assertEquals(View.VISIBLE, visibility(R.id.thumbs_scroll));
        assertEquals(View.GONE, visibility(R.id.backBtn));
        // The back button stays hidden while the strip slides in and shows after 400 ms of looper
        // time.
        idle(400);
        assertEquals(View.VISIBLE, visibility(R.id.backBtn));
    }

    @Test
    public void thumbnailTapStoresIndexAndOpensViewer() {
        tapThumbnail(GREEN);
        assertEquals(GREEN, defaultPreferences().getInt("imageindex", -1));
        assertEquals(View.VISIBLE, visibility(R.id.images_scroll_container));
        LinearLayout images = activity.findViewById(R.id.images_container);
        assertEquals(1, images.getChildCount());
        Bitmap shown = bitmapOf(images.getChildAt(0));
        // The viewer image leaves thumbMargin on every side of the screen.
        assertEquals(SettingsActivity.screenWidth - 2 * activity.thumbMargin, shown.getWidth());
        assertEquals(SettingsActivity.screenHeight - 2 * activity.thumbMargin, shown.getHeight());
        // The bottom-left pixel is checked, so the image is filled to its edges.
        assertColor(0xFF28A03C, shown.getPixel(0, shown.getHeight() - 1));
        assertEquals(View.VISIBLE, visibility(R.id.leftbackBtn));
        assertEquals(View.VISIBLE, visibility(R.id.rightbackBtn));
    }

    @Test
    public void arrowsStepThroughImagesAndHideAtTheEnds() {
        tapThumbnail(GREEN);
        // From green (1), right goes to the GIF (2), the last image, so the right arrow is hidden.
        activity.findViewById(R.id.rightbackBtn).performClick();
        assertColor(0xFFDC2828, shownPixel());
        assertEquals(View.GONE, visibility(R.id.rightbackBtn));
        // Two steps left reach blue (0), the first image; the left arrow hides and the right arrow
        // returns.
        activity.findViewById(R.id.leftbackBtn).performClick();
        activity.findViewById(R.id.leftbackBtn).performClick();
        assertColor(0xFF1E50C8, shownPixel());
        assertEquals(View.GONE, visibility(R.id.leftbackBtn));
        assertEquals(View.VISIBLE, visibility(R.id.rightbackBtn));
    }

    @Test
    public void downloadWritesJpegToGalleryOrSaysItFailed() throws Exception {
        tapThumbnail(BLUE);
        // The expected path is the asset's own name under DCIM/Wallpapers.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Wallpapers/blue.jpg");
        activity.findViewById(R.id.download).performClick();
        try (FileInputStream in = new FileInputStream(saved)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // (200, 200) is the centre of the 400x400 asset, so the file holds the full image and
            // not a crop.
            assertColor(0xFF1E50C8, bitmap.getPixel(200, 200));
        }
        assertEquals("File downloaded to gallery", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));

        saved.delete();
        // mkdirs of a child turns the target path into a directory, so writing the JPEG fails and
        // the failure toast must show.
        new File(saved, "in the way").mkdirs();
        activity.findViewById(R.id.download).performClick();
        // Only the newest toast is read, so it must be the failure message and not the earlier
        // success.
        assertEquals("Failed to download to gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooseStoresIndexClosesAndStartsWallpaperPicker() {
        clickPreference("setaswallpaper");
        tapThumbnail(GIF);
        // The index is overwritten after the tap, to show that Choose writes the viewed image's
        // index again.
        defaultPreferences().edit().putInt("imageindex", BLUE).commit();
        activity.findViewById(R.id.choose).performClick();
        assertEquals(GIF, defaultPreferences().getInt("imageindex", -1));
        assertEquals(View.GONE, visibility(R.id.images_scroll_container));
        assertEquals(View.GONE, visibility(R.id.thumbs_scroll));
        // The picker intent names the wallpaper service by its class name as the live wallpaper
        // component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(activity, "com.zenretro.wallpapers.MySecondWallpaperService"),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    @Test
    public void backClosesViewerThenStripThenScreen() {
        clickPreference("setaswallpaper");
        tapThumbnail(BLUE);
        // The first back closes only the viewer and leaves the strip open.
        activity.onBackPressed();
        idle(400);
        assertEquals(View.GONE, visibility(R.id.images_scroll_container));
        assertEquals(View.VISIBLE, visibility(R.id.thumbs_scroll));
        // The strip's own back button hides both the strip and itself once the slide has run.
        activity.findViewById(R.id.backBtn).performClick();
        idle(400);
        assertEquals(View.GONE, visibility(R.id.thumbs_scroll));
        assertEquals(View.GONE, visibility(R.id.backBtn));
        assertFalse(activity.isFinishing());
        // With only the strip open, back closes the strip and does not finish the activity.
        clickPreference("setaswallpaper");
        activity.onBackPressed();
        idle(400);
        assertEquals(View.GONE, visibility(R.id.thumbs_scroll));
        // With nothing open, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensMarketOrElseWebStore() {
        clickPreference("rate");
        // While activities are not checked, Robolectric starts any intent, so the market URI goes
        // out first.
        assertEquals(Uri.parse("market://details?id=com.zenretro.wallpapers"),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri web = Uri.parse(activity.getString(R.string.playstore_url) + "?id=com.zenretro.wallpapers");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web store URI gets a handler.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // With checks on, starting an intent that no activity resolves throws, so the market link
        // fails and the activity falls back to the web address.
        shadowOf(activity.getApplication()).checkActivities(true);
        clickPreference("rate");
        // The fallback keeps the same id query as the market link.
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareOpensShareAddressWithEncodedStoreAddressAndTitle() {
        clickPreference("share");
        String store = activity.getString(R.string.playstore_url) + "?id=com.zenretro.wallpapers";
        // The title is percent-encoded, with spaces written as %20.
        assertEquals(activity.getString(R.string.share_facebook_url) + "?u=" + Uri.encode(store)
                        + "&t=app%20title%20whatever",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void moreWallpapersShowsInterstitialStandIn() {
        clickPreference("morewallpapers");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsAreKeptInPreferencesFile() {
        // The duration row opens a list dialog; its item 2 stores "30000". Each idle(0) lets the
        // dialog show and close.
        clickPreference(activity.getString(R.string.preferences_duration_key));
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        idle(0);
        // A single click flips random to true and double tap to false, judged by the stored values
        // below.
        clickPreference(activity.getString(R.string.preferences_random_key));
        clickPreference(activity.getString(R.string.preferences_doubletap_key));

        // These settings go to the "preferences" file and not to the default preferences.
        SharedPreferences stored = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        assertEquals("30000", stored.getString(activity.getString(R.string.preferences_duration_key), null));
        assertTrue(stored.getBoolean(activity.getString(R.string.preferences_random_key), false));
        assertFalse(stored.getBoolean(activity.getString(R.string.preferences_doubletap_key), true));
    }

    @Test
    public void observableScrollViewReportsScrollsAndTakesNoTouch() {
        ObservableScrollView scroll = activity.findViewById(R.id.images_scroll);
        tapThumbnail(BLUE);
        int[] reported = new int[4];
        // The listener receives the new offsets first and the old ones after them.
        scroll.setScrollViewListener((view, l, t, oldl, oldt) -> {
            reported[0] = l;
            reported[1] = t;
            reported[2] = oldl;
            reported[3] = oldt;
        });
        LinearLayout images = activity.findViewById(R.id.images_container);
        // A 3000 px wide child gives the view room to scroll; idle(0) lets layout run before the
        // scroll.
        images.addView(new View(activity), new LinearLayout.LayoutParams(3000, 10));
        idle(0);
        // scrollTo moves from 0 to 50, which the listener reports as l = 50 and oldl = 0.
        scroll.scrollTo(50, 0);
        assertEquals(50, reported[0]);
        assertEquals(0, reported[2]);

        long now = System.currentTimeMillis();
        // A drag from x 200 to x 10 is consumed, since every dispatch returns true, yet it leaves
        // the offset at 50.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float x = action == MotionEvent.ACTION_DOWN ? 200 : 10;
            assertTrue(scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0)));
        }
        assertEquals(50, scroll.getScrollX());
    }

    private void waitForThumbnails() {
        LinearLayout even = activity.findViewById(R.id.thumbs_wrapper);
        LinearLayout odd = activity.findViewById(R.id.thumbs_wrapper2);
        // Polls for at most 200 rounds of 20 ms, about 4 s of real time, and then returns
        // silently; the assertions that follow fail if loading is incomplete.
        for (int i = 0; i < 200 && even.getChildCount() + odd.getChildCount() < 3; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    private void tapThumbnail(int index) {
        waitForThumbnails();
        // Index i sits in the first column when even and in the second when odd, at row i / 2.
        LinearLayout column = activity.findViewById(index % 2 == 0 ? R.id.thumbs_wrapper : R.id.thumbs_wrapper2);
        column.getChildAt(index / 2).performClick();
    }

    private void clickPreference(String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the Preference object by identity at each adapter row, then taps that row.
            if (activity.findPreference(key) == list.getAdapter().getItem(i)) list.performItemClick(null, i, i);
        }
    }

    private int shownPixel() {
        Bitmap shown = bitmapOf(((LinearLayout) activity.findViewById(R.id.images_container)).getChildAt(0));
        // Reads the centre pixel of the first image shown in the viewer.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static Bitmap bitmapOf(View imageView) {
        // Expects an ImageView holding a BitmapDrawable; any other view or drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The colours match within JPEG's rounding. */
    public static void assertColor(int expected, int actual) {
        // All four bytes are compared, alpha included, each within 6: 0xFF28A03C against
        // 0xFF2AA03A differs by 0, 2, 0 and 2, so it passes.
        for (int shift = 0; shift < 32; shift += 8) {
            int difference = Math.abs(((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF));
            // The message shows both colours in hex for the failing channel.
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), difference <= 6);
        }
    }
}
