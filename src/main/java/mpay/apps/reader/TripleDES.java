package mpay.apps.reader;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mpay.apps.helper.Utility;

/**
 * 2-key triple DES (K1 K2 K1) on hex text: ECB, or CBC with a zero IV; no padding, so the data
 * must be whole 8-byte blocks. Results are lower-case hex.
 */
public class TripleDES {

    public static String encrypt(String hexData, String hexKey) {
        return run(Cipher.ENCRYPT_MODE, "ECB", hexData, hexKey);
    }

    public static String decrypt(String hexData, String hexKey) {
        return run(Cipher.DECRYPT_MODE, "ECB", hexData, hexKey);
    }

    public static String encrypt_CBC(String hexData, String hexKey) {
        return run(Cipher.ENCRYPT_MODE, "CBC", hexData, hexKey);
    }

    public static String decrypt_CBC(String hexData, String hexKey) {
        return run(Cipher.DECRYPT_MODE, "CBC", hexData, hexKey);
    }

    /** Bytes to lower-case hex text. */
    public static String Hex2String(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String run(int mode, String chaining, String hexData, String hexKey) {
        byte[] key = Utility.hex2Byte(hexKey);
        byte[] key3 = new byte[24];
        System.arraycopy(key, 0, key3, 0, 16);
        System.arraycopy(key, 0, key3, 16, 8);
        try {
            Cipher cipher = Cipher.getInstance("DESede/" + chaining + "/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(key3, "DESede");
            if (chaining.equals("CBC")) {
                cipher.init(mode, spec, new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(mode, spec);
            }
            return Hex2String(cipher.doFinal(Utility.hex2Byte(hexData)));
        } catch (GeneralSecurityException e) {
            // Data that is not whole 8-byte blocks, or a key that is not 16 bytes.
            throw new IllegalArgumentException(e);
        }
    }
}
