// Stand-in for the WizarPOS built-in printer's native interface (a device that can't be had here).
// What the app sends between begin() and end() is appended to <java.io.tmpdir>/wizarpos-printer
// instead of going to the print head; textLines reads such an ESC/POS stream back as text lines.
package com.meltatia.jniinterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PrinterInterface {

    /** The file that holds what was printed. */
    public static File printedFile() {
        return new File(System.getProperty("java.io.tmpdir"), "wizarpos-printer");
    }

    private static FileOutputStream out;

    public static synchronized int open() {
        return 0;
    }

    public static synchronized int begin() {
        try {
            if (out == null) out = new FileOutputStream(printedFile(), true);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int write(byte[] data, int length) {
        if (out == null) return -1;
        try {
            out.write(data, 0, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public static synchronized int end() {
        if (out == null) return 0;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        out = null;
        return 0;
    }

    public static synchronized int close() {
        return 0;
    }

    /**
     * Reads an ESC/POS stream (this printer's, or the HDX serial stream) back as its text lines:
     * ESC and GS commands are skipped, raster images (GS v 0) with them.
     */
    public static List<String> textLines(File stream) throws IOException {
        byte[] b = Files.readAllBytes(stream.toPath());
        Charset gbk = Charset.forName("GBK");
        List<String> lines = new ArrayList<>();
        java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            if (c == 0x1B && i + 1 < b.length) {
                int cmd = b[i + 1];
                if (cmd == '@' || cmd == 'v') i += 2;
                else if (cmd == '#') i += 8;  // vendor setting ESC # # S L A N n
                else i += 3;                  // ESC a|E|-|d|! n
            } else if (c == 0x1D && i + 1 < b.length) {
                if (b[i + 1] == 'v' && i + 7 < b.length) {
                    int w = (b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256;
                    int h = (b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256;
                    i += 8 + w * h;
                } else {
                    i += 3;                   // GS ! n
                }
            } else {
                if (c == '\n') {
                    lines.add(new String(line.toByteArray(), gbk));
                    line.reset();
                } else if (c >= 0x20) {
                    line.write(c);
                }
                i++;
            }
        }
        if (line.size() > 0) lines.add(new String(line.toByteArray(), gbk));
        return lines;
    }
}
