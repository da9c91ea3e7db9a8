/*
 * Checks BitmapUtil under Robolectric: the subsampled decoding of a shipped asset and of bytes
 * that are no image, and the cover-and-centre cropping of a bitmap that is red on the left half
 * and blue on the right.
 */
package com.zenretro.wallpapers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void decodeSubsamplesNoFurtherThanTheAskedSizeAndGivesNullForNoImage() throws IOException {
        // blue.jpg is 400x400: a quarter of each side still leaves 100 and 100 * 100 pixels.
        Bitmap decoded = BitmapUtil.decodeSampledBitmap(100, 100 * 100,
                RuntimeEnvironment.getApplication().getAssets().open("wallpapers/blue.jpg"), null);
        // Sample size 4 is the last step that keeps both limits, so each side is 400 / 4.
        assertEquals(100, decoded.getWidth());
        assertEquals(100, decoded.getHeight());
        // Three arbitrary bytes are no image, so the decode returns null instead of throwing.
        assertNull(BitmapUtil.decodeSampledBitmap(100, 100, new ByteArrayInputStream(new byte[] {1, 2, 3}), null));
    }

    @Test
    public void cropScalesToCoverAndCutsEquallyFromBothSides() {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) source.setPixel(x, y, Color.BLUE);
        }
        // Half size covers 50x50 at 100x50; 25 columns are cut off on each side.
        Bitmap cropped = BitmapUtil.cropBitmap(new Matrix(), source, 50, 50, true, true);
        // The output always has the requested size, whatever the scale.
        assertEquals(50, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        // At half scale the red half covers scaled x 0 to 50, which shifts to -25 to 25, so output
        // columns 0 to 24 are red and columns 25 to 49 are blue.
        assertEquals(Color.RED, cropped.getPixel(0, 49));
        assertEquals(Color.RED, cropped.getPixel(23, 0));
        // Columns 23 and 26 sit clear of the seam at 25, where filtering blends the two colours.
        assertEquals(Color.BLUE, cropped.getPixel(26, 0));
        assertEquals(Color.BLUE, cropped.getPixel(49, 49));
    }
}
