// Stand-in for the Newland SDK's com.newland.driver.support.DeviceSupportChecker (check of the terminal's capabilities).
package com.newland.driver.support;

public class DeviceSupportChecker {
    /** The stand-in terminal supports the security commands. */
    public static boolean isSupported() {
        return true;
    }
}
