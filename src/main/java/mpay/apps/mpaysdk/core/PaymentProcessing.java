/*
 * Declares an Android Activity subclass that adds no fields or methods.
 */
package mpay.apps.mpaysdk.core;

import android.app.Activity;

public class PaymentProcessing extends Activity {
}
