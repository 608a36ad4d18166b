package mpay.apps.paytext;

import mpay.apps.gui.SummaryFragment;

/**
 * The secure hash that PayText requests and replies carry: SHA-256 over the ISO-8859-1 bytes of
 * the joined fields, as upper-case hex (the same digest the QR host checksums use).
 */
public class PayTextHash {

	public static String genSecureHash(String input) {
		return SummaryFragment.genSecureHash("SHA-256", input);
	}
}
