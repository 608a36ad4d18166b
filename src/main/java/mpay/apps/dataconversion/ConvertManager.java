package mpay.apps.dataconversion;

import android.graphics.BitmapFactory;

/**
 * Conversions used when an image is decoded for a product.
 */
public class ConvertManager {

    /**
     * The largest power of two that, used as BitmapFactory.Options.inSampleSize, keeps the decoded
     * image (size read with inJustDecodeBounds) at least reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
