/*
 * Loads images at a reduced size and fits them to a target rectangle. decodeSampledBitmap reads
 * the whole stream into memory, measures the image in a bounds-only pass, and then decodes it once
 * more at the largest power-of-two subsample that still meets both minimums. cropBitmap then
 * scales that result to cover the target, centres it, and draws it into a new ARGB_8888 bitmap of
 * exactly the requested size.
 */
package com.zenretro.wallpapers.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /**
     * Decodes the stream subsampled by the largest power of two that still leaves the larger side
     * at least sideLength and the pixel count at least numOfPixels, so the caller can crop it
     * to size. Returns null when the stream is no image.
     */
    public static Bitmap decodeSampledBitmap(int sideLength, int numOfPixels, InputStream in,
                                             BitmapFactory.Options options) throws IOException {
        // All bytes are buffered because the image is decoded twice and a stream cannot be
        // rewound; the finally block closes the stream even if reading fails.
        byte[] data;
        try {
            data = in.readAllBytes();
        } finally {
            in.close();
        }
        // When the caller passes options, they are changed in place: inJustDecodeBounds and
        // inSampleSize stay set after the call returns.
        if (options == null) options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills outWidth and outHeight without allocating pixels; for data that is no image,
        // BitmapFactory sets both to -1, so the loop below never runs.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth, height = options.outHeight;
        int sampleSize = 1;
        // A 400x400 image with sideLength 100 and numOfPixels 10000 goes from 1 to 2 (200, 40000)
        // and from 2 to 4 (100, 10000), then stops at 8 (50 < 100), so it decodes to 100x100. The
        // long cast keeps the pixel product from overflowing int.
        while (Math.max(width, height) / (sampleSize * 2) >= sideLength
                && (long) (width / (sampleSize * 2)) * (height / (sampleSize * 2)) >= numOfPixels) {
            sampleSize *= 2;
        }
        // Must be reset, or the second decode would return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // Returns null for data that is no image.
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Scales the bitmap to cover width x height and cuts off what stands over, centred. Without
     * scaleUp a smaller bitmap is not enlarged but centred. With recycle the source is recycled.
     */
    public static Bitmap cropBitmap(Matrix matrix, Bitmap source, int width, int height,
                                    boolean scaleUp, boolean recycle) {
        // Uses the larger ratio so that both sides reach the target: a 200x100 source cropped to
        // 50x50 gets max(0.25, 0.5) = 0.5 and becomes 100x50.
        float scale = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight());
        // With the scale capped at 1, a small source keeps its size; its offset below is positive,
        // so it lands centred on transparent margins.
        if (!scaleUp) scale = Math.min(scale, 1f);
        // setScale replaces whatever the caller's matrix held, so any matrix can be passed in. The
        // translation centres the scaled image: in the 200x100 example it is (50 - 100) / 2 = -25
        // horizontally and 0 vertically.
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - source.getWidth() * scale) / 2, (height - source.getHeight() * scale) / 2);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Filtering smooths the scaled pixels, which blends colours at hard edges.
        new Canvas(cropped).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Recycling happens only after drawing, because the source is read during drawBitmap.
        if (recycle) source.recycle();
        return cropped;
    }
}
