package mpay.apps.reader;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mpay.apps.helper.Utility;

/**
 * Host side of ANSI X9.24 DUKPT (2-key triple DES). From a KSN (10 bytes, hex) and a BDK (16 bytes,
 * hex) it derives the initial key and then the transaction key for the KSN's 21-bit counter, and
 * returns one of its variants as upper-case hex.
 */
public class DUKPTServer {
    private static final String PIN_VARIANT = "00000000000000FF00000000000000FF";
    private static final String DATA_VARIANT = "0000000000FF00000000000000FF0000";
    private static final String KEY_MASK = "C0C0C0C000000000C0C0C0C000000000";

    /** Data variant of the transaction key, encrypted with itself (each half, 3DES ECB). */
    public static String GetDataKey(String ksn, String bdk) {
        byte[] variant = GetDataKeyVarBytes(ksn, bdk);
        byte[] left = tdes(variant, java.util.Arrays.copyOfRange(variant, 0, 8));
        byte[] right = tdes(variant, java.util.Arrays.copyOfRange(variant, 8, 16));
        return hex(concat(left, right));
    }

    /** Transaction key XOR 0000000000FF0000 0000000000FF0000. */
    public static String GetDataKeyVar(String ksn, String bdk) {
        return hex(GetDataKeyVarBytes(ksn, bdk));
    }

    /** Transaction key XOR 00000000000000FF 00000000000000FF. */
    public static String GetPinKeyVar(String ksn, String bdk) {
        return hex(xor(transactionKey(ksn, bdk), bytes(PIN_VARIANT)));
    }

    private static byte[] GetDataKeyVarBytes(String ksn, String bdk) {
        return xor(transactionKey(ksn, bdk), bytes(DATA_VARIANT));
    }

    /** Initial key from the BDK and the KSN with its counter cleared, then one step per counter bit set. */
    static byte[] transactionKey(String ksnHex, String bdkHex) {
        byte[] ksn = bytes(ksnHex);
        byte[] bdk = bytes(bdkHex);
        byte[] base = java.util.Arrays.copyOfRange(ksn, 0, 8);
        base[7] &= (byte) 0xE0;
        byte[] left = tdes(bdk, base);
        byte[] right = tdes(xor(bdk, bytes(KEY_MASK)), base);
        byte[] key = concat(left, right);

        // The right 8 bytes of the KSN hold the counter in their low 21 bits.
        long reg = 0;
        for (int i = 2; i < 10; i++) reg = (reg << 8) | (ksn[i] & 0xff);
        long counter = reg & 0x1FFFFFL;
        reg &= ~0x1FFFFFL;
        for (long bit = 0x100000L; bit > 0; bit >>= 1) {
            if ((counter & bit) != 0) {
                reg |= bit;
                key = nonReversibleKey(key, longBytes(reg));
            }
        }
        return key;
    }

    private static byte[] nonReversibleKey(byte[] key, byte[] data) {
        byte[] right = nrkHalf(key, data);
        byte[] left = nrkHalf(xor(key, bytes(KEY_MASK)), data);
        return concat(left, right);
    }

    private static byte[] nrkHalf(byte[] key, byte[] data) {
        byte[] kl = java.util.Arrays.copyOfRange(key, 0, 8);
        byte[] kr = java.util.Arrays.copyOfRange(key, 8, 16);
        return xor(des(kl, xor(data, kr)), kr);
    }

    private static byte[] des(byte[] key, byte[] block) {
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return c.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] tdes(byte[] key16, byte[] block) {
        return Utility.hex2Byte(TripleDES.encrypt(TripleDES.Hex2String(block), TripleDES.Hex2String(key16)));
    }

    private static byte[] longBytes(long v) {
        byte[] out = new byte[8];
        for (int i = 7; i >= 0; i--, v >>= 8) out[i] = (byte) v;
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] bytes(String hex) {
        return Utility.hex2Byte(hex);
    }

    private static String hex(byte[] b) {
        return TripleDES.Hex2String(b).toUpperCase(Locale.US);
    }
}
