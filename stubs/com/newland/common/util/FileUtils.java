// Stand-in for the Newland SDK's com.newland.common.util.FileUtils.
package com.newland.common.util;

import java.io.File;

public class FileUtils {
    public static boolean fileExists(File f) {
        return f.exists();
    }

    public static boolean pathExists(String path) {
        return new File(path).exists();
    }
}
