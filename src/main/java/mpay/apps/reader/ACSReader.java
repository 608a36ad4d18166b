package mpay.apps.reader;

import android.content.Context;

/**
 * Holder for an ACS smart-card reader. The payment screen only creates it; no reader operation is
 * called on it.
 */
public class ACSReader {

	public ACSReader(Context context) {
	}
}
