// Stand-in for android_serialport_api.SerialPort, the JNI serial-port class of the HDX terminal (a device
// that can't be had here). The device's stream is kept in a file instead of the tty: what the app writes is
// appended to <java.io.tmpdir>/serialport/<device name>, and the printer's status poll (ESC v) is answered
// with a status byte of 0 ("ready"). It never opens the real device path.
package android_serialport_api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialPort {

    private static final int ESC = 0x1B;

    private final FileOutputStream file;
    private final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        File dir = new File(System.getProperty("java.io.tmpdir"), "serialport");
        dir.mkdirs();
        file = new FileOutputStream(new File(dir, device.getName()), true);
    }

    /** The file that holds what was written to the given device. */
    public static File streamFile(String deviceName) {
        return new File(new File(System.getProperty("java.io.tmpdir"), "serialport"), deviceName);
    }

    public InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    Integer b = null;
                    while (b == null && !closed) {
                        b = replies.poll(100, TimeUnit.MILLISECONDS);
                    }
                    return b == null ? -1 : b;
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                if (len == 0) return 0;
                int b = read();
                if (b < 0) return -1;
                buf[off] = (byte) b;
                int n = 1;
                Integer next;
                while (n < len && (next = replies.poll()) != null) {
                    buf[off + n++] = next.byteValue();
                }
                return n;
            }

            @Override
            public int available() {
                return replies.size();
            }
        };
    }

    public OutputStream getOutputStream() {
        return new OutputStream() {
            private int last = -1;

            @Override
            public void write(int b) throws IOException {
                file.write(b);
                if (last == ESC && (b & 0xFF) == 'v') {
                    replies.add(0);
                }
                last = b & 0xFF;
            }

            @Override
            public void flush() throws IOException {
                file.flush();
            }
        };
    }

    public void close() {
        closed = true;
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
