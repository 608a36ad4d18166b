// Stand-in for the Newland SDK's com.newland.core.util.FileUtils.
package com.newland.core.util;

import java.io.File;

public class FileUtils {
    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
