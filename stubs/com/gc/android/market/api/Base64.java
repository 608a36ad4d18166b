// Stand-in for android-market-api's com.gc.android.market.api.Base64 (not served); hands on to java.util.Base64.
package com.gc.android.market.api;

public class Base64 {
    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
