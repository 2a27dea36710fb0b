// Stand-in for Android's BitmapFactory file decoding: Robolectric's legacy ShadowBitmapFactory,
// except that a file that is not there decodes to null, as on Android, instead of to a made-up
// bitmap.
package org.gl2.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class FileBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String path) {
        // A non-image file still gives a made-up bitmap; Android returns null.
        return new File(path).isFile() ? ShadowBitmapFactory.decodeFile(path) : null;
    }
}
