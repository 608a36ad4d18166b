package mpay.apps.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;

/**
 * The signature pad: what was drawn, exported as a PNG with a transparent background. A PNG no
 * larger than getSignatureSize() is one of a blank pad.
 */
public class MyDrawClass extends MyTouchEventView {

    public MyDrawClass(Context context) {
        super(context);
    }

    public void clrButton() {
        path.reset();
        invalidate();
    }

    public byte[] getCurrentBitmapAsByteArray() {
        Bitmap bitmap = newBitmap();
        new Canvas(bitmap).drawPath(path, paint);
        return toPng(bitmap);
    }

    /** Size in bytes of the PNG of a blank pad of this size. */
    public int getSignatureSize() {
        return toPng(newBitmap()).length;
    }

    private Bitmap newBitmap() {
        return Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
    }

    private static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
