package mpay.apps.imageprocessing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import mpay.apps.mpayconnect.R;

/**
 * Image helpers for product photos: bytes to and from a Bitmap, scaling, Base64 for requests and
 * the screen size; and the receipt logo, downloaded or bundled, for the printers. The constructor keeps the context that getScreenSize reads.
 */
public class ProcessingManager {

    private static Context mContext;

    public ProcessingManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        if (bm == null || newHeight <= 0 || newWidth <= 0) {
            return bm;
        }
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }

    public static Bitmap getBitmapFromByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] getByteArrayFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static String convertImageTo64Base(Bitmap bitmap) {
        byte[] data = getByteArrayFromBitmap(bitmap);
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Width (x) and height (y) of the display in pixels. */
    public static Point getScreenSize() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The bundled logo, decoded from its raw resource; the stream is closed afterwards. */
    public static Bitmap bundledLogo(Resources r) {
        InputStream is = r.openRawResource(R.drawable.mpay_logo);
        BitmapDrawable bmpDraw = new BitmapDrawable(r, is);
        try {
            is.close();
        } catch (IOException e) {}
        return bmpDraw.getBitmap();
    }

    /** Downloads and decodes the logo at url; the stream is closed afterwards. */
    public static Bitmap downloadLogo(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
