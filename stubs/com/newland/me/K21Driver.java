// Stand-in for the Newland SDK's com.newland.me.K21Driver, the driver of the terminal (a device, not rebuilt).
// DeviceManager loads it by name; it is the connected Device and the session that the modules send their
// commands through. It hands out the module classes under src/main/java/com/newland and answers each command
// with the command's own nested response class, whose answers mean success. What the printer modules print is
// appended to the receipt file (system property newland.receipt, else <java.io.tmpdir>/newland/receipt.txt):
// text and scripts as lines, images as PNG (or PBM for raster rows) files beside it, named in "*image <file>"
// lines. The barcode scanner yields the code given by the system property newland.scan, else the text of the
// file named by newland.scan.file (default <java.io.tmpdir>/newland/scan.txt).
package com.newland.me;

import android.content.Context;

import com.newland.display.led.DigitalLedKeyboardDisplay;
import com.newland.emv.kernel.EmvSessionHandle;
import com.newland.me.command.printer.PrintRasterCommand;
import com.newland.me.command.printer.data.BitmapPrintCommand;
import com.newland.me.command.printer.data.LegacyPrintDataCommand;
import com.newland.me.command.printer.data.PrintDataCommand;
import com.newland.me.module.externalscan.ExternalScanModule;
import com.newland.me.module.pinpad.ExternalPinpadDevice;
import com.newland.me.module.printer.HardwarePrinter;
import com.newland.me.module.scanner.BarcodeScannerProvider;
import com.newland.me.module.serial.SerialModuleImpl;
import com.newland.me.module.serialrfcard.SerialExternalRFCard;
import com.newland.me.module.signature.SignatureBoard;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtypex.DeviceSession;
import com.newland.mtypex.protocol.CommandResponse;
import com.newland.printer.PrinterModule;
import com.newland.rfcard.K21RFCardModuleImpl;
import com.newland.security.K21SecurityModuleImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class K21Driver implements Device, DeviceSession {
    private static final Pattern IMAGE_PATH = Pattern.compile("/[^\\s;:]+\\.png");
    private final Context context;
    private final Map<Object, Object> modules = new HashMap<>();

    public K21Driver(Context context, DeviceConnParams params) {
        this.context = context;
    }

    public boolean isAlive() {
        return true;
    }

    public synchronized Object getStandardModule(ModuleType type) {
        return module(type);
    }

    public synchronized Object getExModule(String name) {
        return module(name);
    }

    private Object module(Object key) {
        if (!modules.containsKey(key)) modules.put(key, create(key));
        return modules.get(key);
    }

    /** The terminal's modules; the card readers, PIN input, storage, lights and SM module are not fitted. */
    private Object create(Object key) {
        if (key == ModuleType.COMMON_PRINTER) return new HardwarePrinter(this);
        if (key == ModuleType.COMMON_BARCODESCANNER) return new BarcodeScannerProvider(this);
        if (key == ModuleType.COMMON_RFCARDREADER) return new K21RFCardModuleImpl(this);
        if (key == ModuleType.COMMON_SECURITY) return new K21SecurityModuleImpl(this);
        if (key == ModuleType.EXTERNAL_PININPUT) return new ExternalPinpadDevice(this, context);
        if ("USB_SERIAL".equals(key)) return new SerialModuleImpl(this, context);
        if ("RFCARD".equals(key)) return new SerialExternalRFCard(this, context);
        if ("SIGNATURE".equals(key)) return new SignatureBoard(this, context);
        if ("EXTERNAL_SCAN".equals(key)) return new ExternalScanModule(this, context);
        if ("GUEST_DISPLAY".equals(key)) return new DigitalLedKeyboardDisplay(this, context);
        if ("EMV_INNERLEVEL2".equals(key)) return new EmvSessionHandle(this);
        return null;
    }

    /** Prints what a print command carries, then answers with the command's nested response class (or null). */
    public Object execute(Object command, long timeout, TimeUnit unit) {
        if (command instanceof PrintRasterCommand c) print(c.mode, c.data);
        if (command instanceof PrintDataCommand c) print(c.mode, c.data);
        if (command instanceof LegacyPrintDataCommand c) print(c.mode, c.data);
        if (command instanceof BitmapPrintCommand c) print(c.mode, c.data);
        if (command instanceof com.newland.driver.command.printer.PrintCommand c) print(c.mode, c.data);
        for (Class<?> answer : command.getClass().getDeclaredClasses()) {
            if (CommandResponse.class.isAssignableFrom(answer)) {
                try {
                    return answer.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    public static File receiptFile() {
        String def = new File(System.getProperty("java.io.tmpdir"), "newland/receipt.txt").getPath();
        return new File(System.getProperty("newland.receipt", def));
    }

    /**
     * Appends print data to the receipt. mode 'M': raster rows after a 6-byte header (BCD width, height,
     * offset), kept as a PBM image; 0: the path of a PNG file; 'J'/'Z': script or text in GBK, 0x60: script
     * in UTF-8, whose PNG paths are copied beside the receipt.
     */
    public static synchronized void print(int mode, byte[] data) {
        File receipt = receiptFile();
        receipt.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(receipt, true)) {
            String text;
            if (mode == 'M') {
                int width = bcd(data, 0), height = bcd(data, 2);
                File image = File.createTempFile("receipt-", ".pbm", receipt.getAbsoluteFile().getParentFile());
                try (OutputStream img = new FileOutputStream(image)) {
                    img.write(("P4\n" + width + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
                    img.write(data, 6, data.length - 6);
                }
                text = "*image " + image.getName();
            } else if (mode == 0) {
                text = "*image " + copyBeside(receipt, new String(data, Charset.forName("GBK")));
            } else {
                text = new String(data, mode == 0x60 ? StandardCharsets.UTF_8 : Charset.forName("GBK"));
                Matcher m = IMAGE_PATH.matcher(text);
                StringBuffer sb = new StringBuffer();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(copyBeside(receipt, m.group())));
                text = m.appendTail(sb).toString();
            }
            out.write((text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("receipt " + receipt, e);
        }
    }

    private static int bcd(byte[] b, int off) {
        return ((b[off] >> 4) & 15) * 1000 + (b[off] & 15) * 100 + ((b[off + 1] >> 4) & 15) * 10 + (b[off + 1] & 15);
    }

    /** The name of a copy of the image file beside the receipt (the printer module deletes its own). */
    private static String copyBeside(File receipt, String path) throws IOException {
        File src = new File(path);
        if (!src.isFile()) return path;
        File copy = File.createTempFile("receipt-", ".png", receipt.getAbsoluteFile().getParentFile());
        Files.copy(src.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy.getName();
    }

    /** The code that the run gives the scanner, or null. */
    public static String scannedCode() {
        String code = System.getProperty("newland.scan");
        if (code != null) return code;
        String def = new File(System.getProperty("java.io.tmpdir"), "newland/scan.txt").getPath();
        File file = new File(System.getProperty("newland.scan.file", def));
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static DeviceInfo deviceInfo() {
        return new DeviceInfo("N000000001");
    }

    public static byte[] random(int len) {
        byte[] r = new byte[len];
        new SecureRandom().nextBytes(r);
        return r;
    }
}
