// Stand-in for the Newland SDK's com.newland.common.util.StreamFileWriter.
package com.newland.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies stream into file, closes both; any IOException returns false.
 */
public class StreamFileWriter {
    public static boolean write(File f, InputStream in) {
        try (InputStream is = in; OutputStream out = new FileOutputStream(f)) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
