package mpay.apps.encrypt;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password hashing based on SHA-256
 * and comparison against a stored hash
 */
public class PasswordEncryption {

    /**
     * Compare current  pass with new pass that user provide
     * @param currentPass that user already have
     * @param enteredPass a new pass that user entered
     * @return boolean
     */
    public static boolean compareEncryptedData(String currentPass, String enteredPass) {
        Log.i("","comparing passwords");
        if ( !currentPass.equals(PasswordEncryption.encryptPassword(enteredPass) ) ) {
            Log.i("","password mismatch");
            return false;
        }
        return true;
    }


    public static String encryptPassword(String resourceString) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        byte[] buffer = resourceString.getBytes();
        byte[] result = md.digest(buffer);
        String encryptedPassword = bin2hex(result);
        return encryptedPassword;
    }

    static String bin2hex(byte[] data) {

        return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
    }
}
