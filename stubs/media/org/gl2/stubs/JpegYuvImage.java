// Stand-in for Android's JPEG encoder, which does not run under Robolectric: a shadow of
// YuvImage whose compressToJpeg turns the NV21 data into a real JPEG through javax.imageio, with
// JFIF colour and the quality given.
package org.gl2.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                // Rows are read as width bytes apart and the data as NV21, whatever strides or
                // format the YuvImage was built with; Android's encoder honours the strides and
                // also takes YUY2.
                int c = w * h + (y / 2) * w + (x / 2) * 2;   // V then U
                float lum = yuv[y * w + x] & 255, v = (yuv[c] & 255) - 128f, u = (yuv[c + 1] & 255) - 128f;
                img.setRGB(x - rect.left, y - rect.top, rgb(lum + 1.402f * v)
                        << 16 | rgb(lum - 0.344136f * u - 0.714136f * v) << 8 | rgb(lum + 1.772f * u));
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality / 100f);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), p);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int rgb(float v) { return Math.max(0, Math.min(255, Math.round(v))); }
}
