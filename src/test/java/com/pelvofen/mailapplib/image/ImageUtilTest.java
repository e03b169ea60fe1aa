package com.pelvofen.mailapplib.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics really encode and decode the PNG, so the decoded sizes are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Test
    public void decodesWithTheSmallerRatioAsSampleSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ratios 3 (300/100) and 4 (400/100): the smaller one is the sample size
        Bitmap bmp = ImageUtil.decodeSampledBitmap(file.getPath(), 100, 100);
        // Sample size 3 gives 400 / 3 = 133 by 300 / 3 = 100.
        assertEquals(133, bmp.getWidth());
        assertEquals(100, bmp.getHeight());

        // The requested size is larger than the image, so it is decoded at full size.
        Bitmap small = ImageUtil.decodeSampledBitmap(file.getPath(), 1000, 1000);
        assertEquals(400, small.getWidth());
    }

    @Test
    public void noPathWithoutAProviderRow() {
        Context context = RuntimeEnvironment.getApplication();
        // No row answers this URI, so there is no path.
        assertNull(ImageUtil.getFilePathFromUri(Uri.parse("content://media/none/1"), context));
    }
}
