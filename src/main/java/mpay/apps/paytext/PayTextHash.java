package mpay.apps.paytext;

import java.security.MessageDigest;

/**
 * The secure hash that PayText requests and replies carry: SHA-256 over the ISO-8859-1 bytes of
 * the joined fields, as upper-case hex (the same digest the QR host checksums use).
 */
public class PayTextHash {

	private static final char[] HEX_TABLE = "0123456789ABCDEF".toCharArray();

	public static String genSecureHash(String input) {
		try {
			byte[] data = MessageDigest.getInstance("SHA-256").digest(input.getBytes("ISO-8859-1"));
			StringBuilder sb = new StringBuilder(data.length * 2);
			for (byte b : data) {
				sb.append(HEX_TABLE[(b >> 4) & 0xf]).append(HEX_TABLE[b & 0xf]);
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
