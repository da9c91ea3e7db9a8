// Stand-in for the host's android.graphics.Movie, which has no GIF decoder under Robolectric: a
// Robolectric shadow that decodes the GIF with the JDK's own reader (javax.imageio) and draws the
// frame due at the set time. Applied with @Config(shadows = ShadowMovie.class).
package com.zenretro.wallpapers.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@Implements(Movie.class)
public class ShadowMovie {

    private final List<Bitmap> frames = new ArrayList<>();
    /** The time at which each frame ends, in ms from the start. */
    private final List<Integer> frameEnds = new ArrayList<>();
    private int width, height, time;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(is));
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ((ShadowMovie) Shadow.extract(movie)).decode(reader);
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private void decode(ImageReader reader) throws IOException {
        IIOMetadataNode screen = node(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        BufferedImage composed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int end = 0;
        for (int i = 0; i < reader.getNumImages(true); i++) {
            IIOMetadataNode image = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode descriptor = node(image, "ImageDescriptor");
            IIOMetadataNode control = node(image, "GraphicControlExtension");
            // Each frame is painted over the one before it and the GIF's disposal method is
            // ignored, unlike Android's Movie, which follows it.
            composed.getGraphics().drawImage(reader.read(i),
                    Integer.parseInt(descriptor.getAttribute("imageLeftPosition")),
                    Integer.parseInt(descriptor.getAttribute("imageTopPosition")), null);
            frames.add(Bitmap.createBitmap(composed.getRGB(0, 0, width, height, null, 0, width),
                    width, height, Bitmap.Config.ARGB_8888));
            // GIF delays are in hundredths of a second.
            end += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
            frameEnds.add(end);
        }
    }

    private static IIOMetadataNode node(Object tree, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) tree).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return frameEnds.get(frameEnds.size() - 1);
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        time = relativeMilliseconds;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int frame = 0;
        while (frame < frames.size() - 1 && time >= frameEnds.get(frame)) frame++;
        canvas.drawBitmap(frames.get(frame), x, y, paint);
    }
}
