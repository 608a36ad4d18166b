/*
 * Checks DUKPTServer key derivation and the TripleDES helpers against fixed hex vectors built from
 * one base key and a series of KSNs. Derived keys are compared in upper case. The encrypt and
 * decrypt helpers return lower-case hex, so each output is compared in the case its method
 * returns.
 */
package mpay.apps.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** ANSI X9.24-1 test keys: BDK 0123456789ABCDEFFEDCBA9876543210, KSN FFFF9876543210E0000n. */
public class DukptTripleDesTest {
    private static final String BDK = "0123456789ABCDEFFEDCBA9876543210";

    @Test
    public void keysForTheFirstTransaction() {
        String ksn = "FFFF9876543210E00001";
        assertEquals("042666B49184CF5C68DE9628D0397B36", DUKPTServer.GetPinKeyVar(ksn, BDK));
        assertEquals("042666B4917BCFA368DE9628D0C67BC9", DUKPTServer.GetDataKeyVar(ksn, BDK));
        assertEquals("448D3F076D8304036A55A3D7E0055A78", DUKPTServer.GetDataKey(ksn, BDK));
    }

    @Test
    public void counterWithSeveralBitsWalksEachStep() {
        // counter 3 = two key steps; PIN key of the published sequence
        assertEquals("0DF3D9422ACA561A47676D07AD6BAD05", DUKPTServer.GetPinKeyVar("FFFF9876543210E00003", BDK));
    }

    @Test
    public void dataIsEncryptedCbcWithZeroIvAndDecryptedToLowerCase() {
        String key = DUKPTServer.GetDataKey("FFFF9876543210E00001", BDK);
        // The 17 ASCII characters become 34 hex digits; 14 more zero digits make 48, the 24 bytes
        // of three 8-byte blocks that match the length of the cipher text expected below.
        String plain = TripleDES.Hex2String("4012345678909D987".getBytes()) + "00000000000000";

        String cipher = TripleDES.encrypt_CBC(plain, key);

        assertEquals("fc0d53b7ea1fda9ee68aaf2e70d9b9506229be2aa993f04f", cipher);
        // The cipher is upper-cased first, so decrypt_CBC is fed upper-case hex even though
        // encrypt_CBC produced lower case.
        assertEquals(plain, TripleDES.decrypt_CBC(cipher.toUpperCase(), key));
    }

    @Test
    public void ecbWithEqualHalvesIsSingleDes() {
        // Both 16-digit halves are equal, so encrypt-decrypt-encrypt with the same DES key reduces
        // to one single-DES encryption.
        String key = "133457799BBCDFF1133457799BBCDFF1";
        assertEquals("85e813540f0ab405", TripleDES.encrypt("0123456789ABCDEF", key));
        assertEquals("0123456789abcdef", TripleDES.decrypt("85E813540F0AB405", key));
    }
}
