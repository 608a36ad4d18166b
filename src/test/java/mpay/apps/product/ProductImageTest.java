/*
 * Runs a product through the database and the preview screen in one test. A solid red 40x20 bitmap
 * is scaled to the screen size from ProcessingManager, turned into bytes and stored on a new
 * Product. The product is then found by code, renamed and repriced, and reloaded by id. Its image
 * bytes are finally handed to PreviewImage through the static Util.tempProdImage field. The
 * preview must show a bitmap the exact size of its ImageView whose centre pixel is still red.
 */
package mpay.apps.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mpay.apps.imageprocessing.ProcessingManager;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Product;
import mpay.apps.util.Util;

/**
 * A product added with a camera photo, edited, and its photo previewed (PreviewImage). The photo
 * is prepared as AddEditProduct does: scaled to the screen, stored as bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductImageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void productIsAddedEditedAndItsPhotoPreviewed() {
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The new instance is discarded; only its construction matters, and it is done before the
        // static getScreenSize call.
        new ProcessingManager(context);
        Point screen = ProcessingManager.getScreenSize();
        Product product = new Product();
        product.setProdName("Kopi");
        product.setProdCode("K01");
        product.setUPrice(3.5);
        product.setUOM("cup");
        product.setProdImage(ProcessingManager.getByteArrayFromBitmap(ProcessingManager.getResizedBitmap(photo, screen.x, screen.y)));
        new Product(context).addProductData(product);

        // The first match by product code is taken, so K01 must be the only such code in the test
        // database or get(0) could return another row.
        Product stored = new Product(context).searchProductData("prodCode", "K01").get(0);
        stored.setProdName("Kopi O");
        stored.setUPrice(4.0);
        new Product(context).updateProductData(stored);
        Product edited = new Product(context).getProductById(stored.getId());
        assertEquals("Kopi O", edited.getProdName());
        assertEquals(4.0, edited.getUPrice(), 0.001);

        // PreviewImage gets its picture through this static field, so it has to be set before the
        // activity is created below.
        Util.tempProdImage = edited.getProdImage();
        PreviewImage preview = Robolectric.setupActivity(PreviewImage.class);
        // Runs pending main-looper tasks so that work the activity posts after creation has
        // finished before the view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView view = preview.findViewById(R.id.previewImageView);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotNull(shown);
        // The shown bitmap is expected to be scaled to the laid-out view, not kept at the stored
        // size.
        assertEquals(view.getWidth(), shown.getWidth());
        assertEquals(view.getHeight(), shown.getHeight());
        // The centre is sampled because a uniformly red photo should stay red after any scaling.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
