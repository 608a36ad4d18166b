/*
 * Inflates every layout file in the app's src/main/res/layout under AppTheme, resolving each file
 * name to its R.layout field by reflection. Failures are collected rather than thrown, so one run
 * lists every layout that breaks.
 */
package mpay.apps.mpayconnect;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // AppTheme is applied so that the theme attributes the layouts reference resolve as they
        // do in the app.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout parent = new FrameLayout(context);
        List<String> failed = new ArrayList<>();
        int inflated = 0;
        // the app's own layouts; R.layout also holds the libraries' layouts
        for (String file : new File("src/main/res/layout").list()) {
            // A file with no matching R.layout field throws here and fails the test at once,
            // instead of being collected.
            Field field = R.layout.class.getField(file.replace(".xml", ""));
            try {
                // With attachToRoot false, the parent only supplies layout parameters and gains no
                // children.
                inflater.inflate(field.getInt(null), parent, false);
                inflated++;
            } catch (RuntimeException | LinkageError e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue("layouts that do not inflate: " + failed, failed.isEmpty());
        // More than 70 layouts must inflate, so an empty or wrong directory cannot pass with
        // nothing checked.
        assertTrue(inflated > 70);
    }
}
