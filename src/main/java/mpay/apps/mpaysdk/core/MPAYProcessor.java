/*
 * An empty Android Activity subclass that adds no behaviour of its own.
 */
package mpay.apps.mpaysdk.core;

import android.app.Activity;

public class MPAYProcessor extends Activity {
}
