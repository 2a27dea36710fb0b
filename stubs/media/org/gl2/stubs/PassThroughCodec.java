// Stand-in for the device's media codecs, which do not run under Robolectric: a shadow of
// MediaCodec in which every codec passes its input through unchanged ("encoded" video is raw
// YUV 4:2:0, "AAC" is raw 16-bit PCM), and getInputImage/getOutputImage give an I420 image over
// the codec buffer, sized from the configured format.
package org.gl2.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class PassThroughCodec extends ShadowMediaCodec {

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // Big enough for a 1920x1088 frame (video) or 64 KiB of PCM (audio).
        int size = name.startsWith("video/") ? 1920 * 1088 * 3 / 2 : 64 * 1024;
        CodecConfig config = new CodecConfig(size, size, (in, out) -> out.put(in));
        if (encoder) addEncoder(name, config); else addDecoder(name, config);
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected Image getImage(boolean input, int index) {
        MediaFormat f = input ? getInputFormat() : getOutputFormat();
        // This always builds an I420 image, even for an audio codec; Android gives null for a
        // buffer it cannot offer as flexible YUV.
        return new I420Image(getBuffer(input, index),
                f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** A YUV_420_888 image with three planes laid out as I420 over one buffer. */
    static class I420Image extends Image {
        private final int width, height;
        private final Plane[] planes;

        I420Image(ByteBuffer buffer, int width, int height) {
            this.width = width;
            this.height = height;
            int ySize = width * height, cSize = ySize / 4;
            planes = new Plane[] {
                    plane(buffer, 0, ySize, width),
                    plane(buffer, ySize, cSize, width / 2),
                    plane(buffer, ySize + cSize, cSize, width / 2) };
            mIsImageValid = true;
        }

        private static Plane plane(ByteBuffer buffer, int offset, int size, int rowStride) {
            ByteBuffer b = buffer.duplicate();
            b.clear();
            b.position(offset);
            b.limit(offset + size);
            ByteBuffer slice = b.slice();
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return slice; }
            };
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { mIsImageValid = false; }
    }
}
