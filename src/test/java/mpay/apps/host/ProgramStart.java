/*
 * Starts the payment host and launches the program as the launcher does. It asserts that
 * MasterActivity's first started screen is ActivatePage, prints that screen's visible texts, and
 * writes its rendering to a PNG file. The host is stopped once, after the class's tests.
 */
package mpay.apps.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mpay.apps.mpayconnect.ActivatePage;
import mpayhost.PaymentHost;

/**
 * The README's start command: starts the payment host replacement, launches MasterActivity as the launcher does,
 * follows it to the screen it opens first, prints that screen's texts and saves it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    /**
     * Runs after the class's tests end, even if start failed, so the host does not outlive the
     * test class.
     */
    @AfterClass
    public static void stopHost() throws Exception {
        PaymentHost.stop();
    }

    @Test
    public void start() throws Exception {
        PaymentHost.start();
        System.out.println("Payment host replacement listening on 127.0.0.1 (data: " + PaymentHost.DIR + "/host.json)");
        // started fails the test unless the first activity MasterActivity starts is ActivatePage.
        Activity first = Robolectric.buildActivity(ActivatePage.class,
                AppRun.started(AppRun.launch().get(), ActivatePage.class)).setup().get();

        List<String> texts = new ArrayList<>();
        texts(first.getWindow().getDecorView(), texts);
        System.out.println("First screen: " + first.getClass().getSimpleName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        View root = first.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        assertEquals(true, texts.contains("Activate"));
    }

    /**
     * Walks the tree depth-first, parent before children. An invisible or gone view is skipped
     * along with all its children, and empty texts are left out.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
