// Stand-in for the Newland SDK's com.newland.core.util.StreamFileWriter.
package com.newland.core.util;

import java.io.FileWriter;
import java.io.IOException;

public class StreamFileWriter {
    public static boolean write(String path, String value) {
        try (FileWriter out = new FileWriter(path)) {
            out.write(value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
