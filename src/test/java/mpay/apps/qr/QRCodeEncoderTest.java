/*
 * Checks that QRCodeEncoder produces a bitmap ZXing can read back. The text is encoded 350 pixels
 * wide, and the pixels are copied into an RGBLuminanceSource. The copy is binarized and decoded
 * with QRCodeReader, and the decoded text must equal the input.
 */
package mpay.apps.qr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeEncoderTest {

    @Test
    public void receiptQrReadsBackAsItsText() throws Exception {
        Bitmap qr = new QRCodeEncoder("19;1001", null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 350)
                .encodeAsBitmap();
        assertEquals(350, qr.getWidth());
        // Height is read from the bitmap rather than assumed, so the buffer fits whatever height
        // the encoder chose; 350 is also the row stride.
        int[] pixels = new int[350 * qr.getHeight()];
        qr.getPixels(pixels, 0, 350, 0, 0, 350, qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(350, qr.getHeight(), pixels)));
        assertEquals("19;1001", new QRCodeReader().decode(image).getText());
    }
}
