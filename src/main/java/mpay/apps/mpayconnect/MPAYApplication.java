package mpay.apps.mpayconnect;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.IOException;

import android_serialport_api.SerialPort;

/**
 * The application: holds the app-wide event bus and the printer's serial port.
 */
public class MPAYApplication extends Application {

    /** The HDX terminal's printer port. */
    private static final String PRINTER_PORT = "/dev/ttyS1";
    private static final int PRINTER_BAUDRATE = 115200;

    private static final Bus eventBus = new MainThreadBus();

    private SerialPort mSerialPort = null;

    /**
     * One bus for the whole app. Posts may come from any thread (the kernel socket thread posts
     * too); subscribers always receive them on the main thread.
     */
    public static Bus getEventBus() {
        return eventBus;
    }

    public SerialPort getSerialPort() throws SecurityException, IOException {
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File(PRINTER_PORT), PRINTER_BAUDRATE, 0);
        }
        return mSerialPort;
    }

    public void closeSerialPort() {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
