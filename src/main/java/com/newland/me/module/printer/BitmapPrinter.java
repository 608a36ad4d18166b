/*
 * Drives a device printer by turning bitmaps, text, raw bytes and scripts into device commands
 * sent through the inherited execute calls, or into a TTFPrint call. Bitmaps for raster printing
 * pass through flattenOnWhite and binarize and are centred on a 384-pixel line. They are then
 * packed one bit per pixel into chunks of at most bufferSize data bytes, each behind a six-byte
 * BCD header built by buildHeader. The script methods that take a bitmap map save those bitmaps as
 * PNG files under a shared folder, rewrite the script's path references to those files, print, and
 * then empty the folder. The String script variant hands the script to TTFPrint on a worker thread
 * and waits with a timeout, while the byte-array variants send it as a device command.
 */
package com.newland.me.module.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.newland.common.util.StreamFileWriter;
import com.newland.common.util.FileUtils;
import com.newland.me.command.printer.GetStatusCommand;
import com.newland.me.command.printer.InitCommand;
import com.newland.me.command.printer.PaperThrowCommand;
import com.newland.me.command.printer.PrintRasterCommand;
import com.newland.me.command.printer.SetDensityCommand;
import com.newland.me.command.printer.SetFontTypeCommand;
import com.newland.me.command.printer.SetLineSpaceCommand;
import com.newland.me.command.printer.SetWordStockCommand;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.log.DeviceLogger;
import com.newland.mtype.log.DeviceLoggerFactory;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.PaperSize;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.printer.WordStockType;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.AbstractDeviceModule;
import com.newland.mtypex.DeviceSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BitmapPrinter extends AbstractDeviceModule implements Printer {
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(BitmapPrinter.class);
    private static final String printBitmapDir = "/data/share/printBitmap";
    /**
     * Masks off alpha so toRasterBytes compares only RGB; any pixel whose RGB is not exactly white
     * becomes a printed dot.
     */
    private int whiteMask = 0xFFFFFF;
    /**
     * Upper bound on raster data bytes per chunk in print(int, Bitmap, ...); the six-byte header
     * is added on top of it.
     */
    private int bufferSize = 1024;
    /**
     * Written by the TTFPrint worker thread in printByScript(String, ...) and read by the caller
     * after its wait; it keeps the last value between calls.
     */
    private PrinterResult lastResult = PrinterResult.GENERAL_ERROR;

    public BitmapPrinter(DeviceSession deviceSession) {
        super(deviceSession);
    }

    public BitmapPrinter(DeviceSession deviceSession, int type) {
        super(deviceSession);
    }

    @Override
    public boolean Papercut() {
        // No cut is performed here; the method only reports false.
        return false;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Bytes per raster row, rounding a partial byte up: 384 px gives 48 and 385 px gives 49, with
     * the unused low bits of the last byte left zero.
     */
    protected int bytesForWidth(int widthPixels) {
        return widthPixels % 8 == 0 ? widthPixels / 8 : widthPixels / 8 + 1;
    }

    /**
     * Allocates the whole raster buffer, six header bytes plus one packed row per line, all zero,
     * which means no dots. Width, height and mode are each left-padded to four decimal digits and
     * packed by ISOUtils.str2bcd into two bytes, so a width of 384 is encoded from the string
     * 0384.
     */
    private byte[] buildHeader(int pixelHeight, int pixelWidth, int mode) {
        byte[] commandBytes = new byte[bytesForWidth(pixelWidth) * pixelHeight + 6];
        Arrays.fill(commandBytes, (byte) 0);

        String width = "" + pixelWidth;
        String height = "" + pixelHeight;
        String modeStr = "" + mode;
        width = ISOUtils.padleft(width, 4, '0');
        height = ISOUtils.padleft(height, 4, '0');
        modeStr = ISOUtils.padleft(modeStr, 4, '0');

        byte[] widthByte = ISOUtils.str2bcd(width, true);
        byte[] heightByte = ISOUtils.str2bcd(height, true);
        byte[] modeByte = ISOUtils.str2bcd(modeStr, true);

        // Header layout is width at bytes 0-1, height at 2-3 and mode at 4-5; pixel data starts at
        // byte 6, which byteIndex assumes.
        System.arraycopy(widthByte, 0, commandBytes, 0, 2);
        System.arraycopy(heightByte, 0, commandBytes, 2, 2);
        System.arraycopy(modeByte, 0, commandBytes, 4, 2);
        return commandBytes;
    }

    /**
     * Most significant bit first: column 0 maps to bit 7 and column 7 to bit 0 of the same byte.
     */
    private int bitOffset(int i) {
        return (7 - i % 8);
    }

    /**
     * Row-major index into the buffer from buildHeader, skipping the six header bytes: at 384 px,
     * column 10 of chunk row 2 lands at 48*2 + 10/8 + 6 = 103, bit 5.
     */
    private int byteIndex(int i, int rowOffset, int rowPixels) {
        return bytesForWidth(rowPixels) * rowOffset + (i / 8) + 6;
    }

    /**
     * Packs bitmap rows start to start+lines-1 into a raster buffer whose header carries lines as
     * height, rowPixels as width and mode. Rows are relative to the chunk, so bitmap row start is
     * row 0 in the buffer; the bitmap needs at least start+lines rows and rowPixels columns.
     */
    protected byte[] toRasterBytes(Bitmap bitmap, int start, int lines, int rowPixels, int mode) {
        byte[] result = buildHeader(lines, rowPixels, mode);
        for (int row = start; row < (start + lines); row += 1) {
            for (int col = 0; col < rowPixels; col += 1) {
                int byteIndex = byteIndex(col, row - start, rowPixels);
                int bitOffset = bitOffset(col);
                // Setting the bit marks a dot; pixels that stay white keep the zero from
                // buildHeader.
                if ((bitmap.getPixel(col, row) & whiteMask) != whiteMask)
                    result[byteIndex] = (byte) ((result[byteIndex] | (1 << bitOffset)) & 0xFF);
            }
        }
        return result;
    }

    @Override
    public void autoSetThreshold(boolean isAutoSetThreshold) {
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext printContext, byte[] content,
                                        long timeout, TimeUnit timeUnit) {

        // Null or empty content reports SUCCESS without touching the device; anything else goes to
        // print(PrintContext, byte[], ...).
        if (content == null || content.length == 0) {
            return PrinterResult.SUCCESS;
        } else {
            return print(printContext, content, timeout, timeUnit);
        }
    }

    @Override
    public boolean deleteFontsFile(Context context, String[] fontName) {
        // Deletes every named font file that exists; true if at least one was deleted.
        if (context == null || fontName == null)
            return false;

        boolean result = false;
        try {
            for (int i = 0; i < fontName.length; i++) {
                // Same fonts folder under the app files directory that getFontsPath copies assets
                // into.
                String FILE_DIR = context.getFilesDir() + File.separator + "fonts" + File.separator;
                File file = new File(FILE_DIR + fontName[i]);
                if (FileUtils.fileExists(file)) {
                    // A name with no file is skipped silently; an exception stops the loop and
                    // returns whatever result had been reached by then.
                    result = file.delete() || result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public String getFontsPath(Context context, String fontName, boolean isAssetsDir) {
        // Returns an absolute path, or null when an argument is null, the folder or asset cannot
        // be prepared, or the file is absent.
        String path = null;
        if (fontName == null || context == null)
            return path;

        try {
            boolean isFileOK = true;
            // Asset fonts are copied once into files/fonts and reused on later calls; an existing
            // copy is not refreshed from the assets.
            if (isAssetsDir) {
                final String FILE_DIR = context.getFilesDir() + File.separator + "fonts" + File.separator;
                File filesDir = new File(FILE_DIR);

                if (!filesDir.exists() && !filesDir.mkdir()) {
                    logger.error("mkdir fonts fails!!!");
                    return path;
                } else {
                    File file = new File(FILE_DIR + fontName);
                    if (!FileUtils.fileExists(file)) {
                        logger.debug(file + " is not exists ");
                        InputStream inputStream = null;
                        try {
                            inputStream = context.getAssets().open(fontName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return path;
                        }
                        // A failed write marks the file as not OK, which turns the returned path
                        // into null below.
                        isFileOK = StreamFileWriter.write(file, inputStream);
                    }

                    path = FILE_DIR + fontName;
                }
            } else {
                // System fonts are only looked up, never copied; the result depends on whether the
                // file exists at that path.
                path = "/system/fonts/" + fontName;
                isFileOK = FileUtils.pathExists(path);
            }

            if (isFileOK) {
                logger.debug("setFonts file is exists ! fileName=" + path);
                File file = new File(path);
                // Grants read, write and execute to every user rather than only the owner, because
                // ownerOnly is false in each call.
                file.setWritable(true, false);
                file.setReadable(true, false);
                file.setExecutable(true, false);
            } else {
                path = null;
                logger.error("setFonts failed isAssetsDir" + isAssetsDir + " isFileOK=" + isFileOK);
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PRINTER;
    }

    @Override
    public PrinterStatus getStatus() {
        // Any failure of the status command, including a result that cannot be cast, is reported
        // as BUSY rather than thrown.
        PrinterStatus status = null;
        try {
            GetStatusCommand.StatusResult rr =
                    (GetStatusCommand.StatusResult) execute(new GetStatusCommand());
            status = rr.getPrinterStatus();
        } catch (Exception e) {
            status = PrinterStatus.BUSY;
        }
        return status;
    }

    @Override
    public void init() {
        execute(new InitCommand());
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public void paperThrow(ThrowType throwType, int rows) {
        execute(new PaperThrowCommand(throwType, rows));
    }

    @Override
    public PrinterResult print(int start, Bitmap bitmap,
                               long timeout, TimeUnit timeUnit) {
        // Binarizing first makes every pixel pure black or pure white in RGB, which is what
        // toRasterBytes tests.
        bitmap = binarize(bitmap);
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int bufferSize = getBufferSize();
        // At 384 px wide a row is 48 bytes, so 1024 / 48 gives 21 rows,
        // sent as 1008 data bytes plus the header.
        int rowsPerChunk = bufferSize / bytesForWidth(width);    //每次最多能够发送的行数

        // For a 384x50 bitmap, rowsPerChunk is 21 and chunks of 21, 21 and 8 rows are sent at
        // offsets 0, 21 and 42.
        int rowOffset = 0;
        PrinterResult printerResult = null;
        while (rowOffset <= height) {
            // A full chunk is sent only when rows remain after it. The final chunk holds 1 to
            // rowsPerChunk rows and always goes through the else branch.
            if (rowOffset + rowsPerChunk < height) {
                // start is passed as the header mode field, so the horizontal offset from
                // print(Bitmap, ...) travels with every chunk. The results of these intermediate
                // commands are not read; only the final chunk's result is returned.
                byte[] imageBytes = toRasterBytes(bitmap, rowOffset, rowsPerChunk, width, start);
                PrintRasterCommand rasterCommand = new PrintRasterCommand(
                        (byte) 77,
                        PrintContext.defaultContext(), imageBytes);
                execute(rasterCommand, timeout, timeUnit);
                rowOffset += rowsPerChunk;
            } else {
                byte[] imageBytes = toRasterBytes(bitmap, rowOffset, height - rowOffset, width, start);
                PrintRasterCommand rasterCommand = new PrintRasterCommand(
                        (byte) 77,
                        PrintContext.defaultContext(), imageBytes);
                PrintRasterCommand.PrintRasterResult rr = (PrintRasterCommand.PrintRasterResult) execute(rasterCommand,
                        timeout, timeUnit);
                rowOffset = (height - rowOffset) + rowOffset;

                printerResult = rr.getPrinterResult();
                break;
            }
        }

        return printerResult;
    }

    /**
     * Produces a new mutable ARGB_8888 bitmap and leaves the input unchanged. Brightness weights
     * red 0.30, green 0.59 and blue 0.11; a pixel at 95 or below turns black, otherwise white.
     * Pure red gives 76 and prints, while pure green gives 150 and stays white.
     */
    public Bitmap binarize(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();

        // Flattening first means transparent areas become white instead of being judged by their
        // hidden RGB values, and every pixel ends up opaque.
        original = flattenOnWhite(original);
        Bitmap result = original.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int pixel = result.getPixel(x, y);
                // Alpha is kept in place, unshifted, and reapplied so that only the colour
                // channels change.
                int alpha = pixel & 0xFF000000;
                int red = (pixel & 0x00FF0000) >> 16;
                int green = (pixel & 0x0000FF00) >> 8;
                int blue = pixel & 0x000000FF;
                int brightness = (int) (0.59d * green + 0.30d * red + 0.11d * blue);

                if (brightness <= 95)
                    pixel = 0x00;
                else
                    pixel = 0xFF;
                result.setPixel(x, y, alpha | (pixel << 16) | (pixel << 8) | pixel);
            }
        }

        return result;
    }

    //弥补透明背景下打印一张白色背景的位图
    public Bitmap  flattenOnWhite(Bitmap original) {
        // Draws the original over an opaque white canvas of the same size, so partly transparent
        // pixels blend toward white.
        int width = original.getWidth();
        int height = original.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(original, new Rect(0, 0, width, height), new Rect(0, 0, width, height), null);
        return result;
    }

    // 直接输入数据的方式
    @Override
    public PrinterResult print(PrintContext printContext, byte[] data, long timeout, TimeUnit timeUnit) {
        // Null or empty data returns SUCCESS with no command sent; otherwise the bytes go to the
        // device unchanged with the caller's context.
        if (null != data) {
            if (data.length == 0) {
                return PrinterResult.SUCCESS;
            }
        } else {
            return PrinterResult.SUCCESS;
        }

        PrintRasterCommand command = new PrintRasterCommand(
                (byte) 90, printContext, data);
        PrintRasterCommand.PrintRasterResult rr = (PrintRasterCommand.PrintRasterResult)
                execute(command, timeout, timeUnit);
        return rr.getPrinterResult();
    }

    @Override
    public PrinterResult print(String s, long timeout, TimeUnit timeUnit) {
        if (s == null) {
            return PrinterResult.SUCCESS;
        }
        byte[] data = null;
        try {
            // Text is encoded as GBK before sending, and an unsupported charset surfaces as
            // DeviceRTException with code -105. Null text returns SUCCESS, but an empty string is
            // still sent.
            data = s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            throw new DeviceRTException(-105,
                    e.getMessage(), e);
        }
        PrintRasterCommand command = new PrintRasterCommand((byte) 90, PrintContext.defaultContext(), data);
        PrintRasterCommand.PrintRasterResult rr = (PrintRasterCommand.PrintRasterResult) execute(command, timeout, timeUnit);
        return rr.getPrinterResult();
    }


    public Bitmap scaleBitmap(Bitmap original, int newWidth) {
        int width = original.getWidth();
        int height = original.getHeight();
        // Scales width and height by the same factor, which keeps the aspect ratio: 576x300 scaled
        // to width 384 uses 0.667 and gives about 384x200, with filtering on.
        float newScale = ((float) newWidth) / width;
        Matrix matrix = new Matrix();
        matrix.postScale(newScale, newScale);
        original = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
        return original;
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // Bitmaps wider than 384 px are shrunk to exactly 384; narrower ones keep their size.
        if (bitmap != null && bitmap.getWidth() > 384)
            bitmap = scaleBitmap(bitmap, 384);

        // Centres the image: a 300 px bitmap gets offset (384-300)/2 = 42, and a 384 px one gets
        // 0.
        int start = (384 - bitmap.getWidth()) / 2;
        print(start, bitmap, timeout, timeUnit);
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, String script, Map<String, Bitmap> bitmaps,
                                       long timeout, TimeUnit timeUnit) {
        String data = script;

        // A null or empty script returns SUCCESS before any file work.
        if (data == null || (data != null && data.equals(""))) {
            return PrinterResult.SUCCESS;
        }
        try {
            boolean needRecycle = false;
            // done starts true so the finally block still clears the PNG folder if setup fails
            // before the worker starts. It is set false just before start and true again when the
            // worker ends.
            final AtomicBoolean done = new AtomicBoolean(true);
            try {
                File file = new File(printBitmapDir);
                // Clears leftovers from earlier calls; deleteRecursively empties the folder but
                // leaves the folder itself in place.
                deleteRecursively(file);

                if (bitmaps != null) {
                    Set<Map.Entry<String, Bitmap>> pathObjs = bitmaps.entrySet();
                    Iterator iterator = pathObjs.iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, Bitmap> entry = (Map.Entry) iterator.next();
                        // needRecycle is reset for each entry, so only copies made by scaleBitmap
                        // are recycled and the caller's bitmaps are left alone.
                        needRecycle = false;
                        String path = entry.getKey();
                        Bitmap newBitmap = entry.getValue();
                        // Maximum width is 384 px, or 576 px when Build.MODEL equals one specific
                        // device model.
                        int maxLen = 384;
                        if ("CPOS X5".equals(Build.MODEL)) {
                            maxLen = 576;
                        }
                        if (newBitmap != null && newBitmap.getWidth() > maxLen) {
                            newBitmap = this.scaleBitmap(newBitmap, maxLen);
                            needRecycle = true;
                        }

                        file = new File(printBitmapDir);
                        if (!file.exists()) {
                            file.mkdirs();
                            file.setWritable(true, false);
                            file.setReadable(true, false);
                            file.setExecutable(true, false);
                        }

                        // Each entry gets its own uniquely named PNG in the shared folder,
                        // readable and writable by all users; the map key is not used in the file
                        // name.
                        file = File.createTempFile("bitmap", ".png", file);
                        file.setWritable(true, false);
                        file.setReadable(true, false);
                        file.setExecutable(true, false);
                        FileOutputStream stream = new FileOutputStream(file);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                        stream.close();
                        if (needRecycle && !newBitmap.isRecycled()) {
                            newBitmap.recycle();
                        }

                        // Rewrites plain references of the form path:<key> followed by a newline
                        // to the temp file's absolute path; a key not followed directly by a
                        // newline is left unchanged.
                        if (data.indexOf("path:" + path + "\n") != -1) {
                            data = data.replace("path:" + path + "\n", "path:" + file.getAbsolutePath() + "\n");
                        }

                        if (data.indexOf("path:yz:0;" + path + "\n") != -1) {
                            data = data.replace("path:yz:0;" + path + "\n", "path:yz:0;" + file.getAbsolutePath() + "\n");
                        }

                        // The key is quoted in the regex, so it matches literally. Lazy ".*?"
                        // covers any "path:yz:<options>" prefix in front of the key.
                        Pattern pattern = Pattern.compile("path:yz:.*?" + Pattern.quote(path));
                        Matcher matcher = pattern.matcher(data);

                        String prefix;
                        while (matcher.find()) {
                            prefix = matcher.group();
                            // Cuts the key off the match to keep just the path:yz:<options> part,
                            // then replaces that prefix plus key plus newline, so the options
                            // survive while the key becomes the file path.
                            prefix = prefix.substring(0, prefix.length() - path.length());
                            data = data.replace(prefix + path + "\n", prefix + file.getAbsolutePath() + "\n");
                        }
                    }
                }

                // lock and done form the handshake between the worker and this thread; done is
                // checked while holding lock, so a notify sent before the wait starts is not lost.
                final Object lock = new Object();
                final String scriptFinal = data;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The script is passed as UTF-8 bytes together with its byte length,
                            // unlike the GBK used by the byte-array overloads.
                            int ret = TTFPrint.getInstance().PrintScipt(scriptFinal.getBytes("UTF-8"), scriptFinal.getBytes("UTF-8").length);
                            logger.error(">>>SDK2.0 TTFPrint ret=" + ret);
                            // Maps the native return code to a PrinterResult: 0 success, -6 data
                            // error, 2 out of paper, 4 heat limited, 8 busy, 112 or 1024
                            // destroyed, 2048 PPSERR, and anything else general error.
                            if (ret == 0) {
                                lastResult = PrinterResult.SUCCESS;
                            } else if (ret == -6) {
                                lastResult = PrinterResult.DATA_ERROR;
                            } else if (ret == -7) {
                                lastResult = PrinterResult.GENERAL_ERROR;
                            } else if (ret == 8) {
                                lastResult = PrinterResult.BUSY;
                            } else if (ret == 2) {
                                lastResult = PrinterResult.OUTOF_PAPER;
                            } else if (ret == 4) {
                                lastResult = PrinterResult.HEAT_LIMITED;
                            } else if (ret == 112 || ret == 1024) {
                                lastResult = PrinterResult.DESTROYED;
                            } else if (ret == 2048) {
                                lastResult = PrinterResult.PPSERR;
                            } else {
                                lastResult = PrinterResult.GENERAL_ERROR;
                            }
                        } catch (Exception e) {
                            lastResult = PrinterResult.GENERAL_ERROR;
                            e.printStackTrace();
                        } finally {
                            synchronized (lock) {
                                done.set(true);
                                lock.notify();
                            }
                        }

                    }
                });
                done.set(false);
                thread.start();
                synchronized (lock) {
                    try {
                        // A timeout of zero or less means a default wait of 60 seconds; otherwise
                        // the given unit is converted to milliseconds, so 30 SECONDS gives 30000.
                        long localTimeout = 60 * 1000;
                        if (timeout > 0) {
                            localTimeout = timeUnit.toMillis(timeout);
                        }
                        long deadline = System.currentTimeMillis() + localTimeout;
                        // Waiting against a fixed deadline and rechecking done covers spurious
                        // wakeups; the loop ends once done is true or no time is left.
                        while (!done.get() && localTimeout > 0) {
                            lock.wait(localTimeout);
                            localTimeout = deadline - System.currentTimeMillis();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the wait early, and the done check below then decides
                        // the result.
                        e.printStackTrace();
                    }
                }

                // On timeout the worker may still be running and GENERAL_ERROR is returned; done
                // stays false, so the finally block leaves the PNG files in place for it.
                if (!done.get()) {
                    return PrinterResult.GENERAL_ERROR;
                }
                return lastResult;
            } catch (Exception e) {
                e.printStackTrace();
                return PrinterResult.GENERAL_ERROR;
            } finally {
                // Removes the PNGs written for this call, on both success and error, once the
                // print thread has finished with them.
                if (done.get()) {
                    File file = new File(printBitmapDir);
                    deleteRecursively(file);
                }
                System.gc();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] data, long timeout, TimeUnit timeUnit) {
        // Same empty-input rule as the other byte overloads; the script bytes are sent unchanged
        // with the caller's context.
        if (null != data) {
            if (data.length == 0) {
                return PrinterResult.SUCCESS;
            }
        } else {
            return PrinterResult.SUCCESS;
        }

        PrintRasterCommand command = new PrintRasterCommand(
                (byte) 74, printContext, data);
        PrintRasterCommand.PrintRasterResult rr = (PrintRasterCommand.PrintRasterResult)
                execute(command, timeout, timeUnit);
        return rr.getPrinterResult();
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] data,
                                       Map<String, Bitmap> bitmaps, long timeout, TimeUnit timeUnit) {
        if (null != data) {
            if (data.length == 0) {
                return PrinterResult.SUCCESS;
            }
        } else {
            return PrinterResult.SUCCESS;
        }

        // Held outside the loop so the finally block can close the last stream if an error stops a
        // write midway.
        FileOutputStream fout = null;
        try {
            File fileDir = new File(printBitmapDir);
            deleteRecursively(fileDir);
            //加载路径
            PrintRasterCommand command = null;
            // The script is decoded as GBK for path rewriting and encoded back to GBK before
            // sending.
            String scriptStr = new String(data, "GBK");

            if (bitmaps != null) {
                // Unlike the String overload, the width cap here is always 384 px and only the
                // plain path:<key> form is rewritten.
                int maxLen = 384;
                Iterator iterator = bitmaps.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    String path = (String) mapEntry.getKey();
                    Bitmap bitmap = (Bitmap) mapEntry.getValue();
                    if (bitmap != null && bitmap.getWidth() > maxLen)
                        bitmap = this.scaleBitmap(bitmap, maxLen);
                    // Thresholds each channel at 180, giving opaque pure black or white pixels at
                    // the same size before saving.
                    bitmap = this.thresholdBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(),180);
                    File file = new File(printBitmapDir);
                    if (!file.exists()) {
                        file.mkdirs();
                        file.setWritable(true, false);
                        file.setReadable(true, false);
                        file.setExecutable(true, false);
                    }
                    file = File.createTempFile("bitmap", ".png", file);
                    file.setWritable(true, false);
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    fout = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                    fout.close();
                    if (scriptStr.indexOf("path:" + path + "\n") != -1) {
                        scriptStr = scriptStr.replace("path:" + path + "\n", "path:" + file.getAbsolutePath() + "\n");
                    }
                }
                command = new PrintRasterCommand(
                        (byte) 74, printContext, scriptStr.getBytes("GBK"));
            } else {
                command = new PrintRasterCommand(
                        (byte) 74, printContext, data);
            }
            PrintRasterCommand.PrintRasterResult rr = (PrintRasterCommand.PrintRasterResult)
                    execute(command, timeout, timeUnit);
            // Encoding and file errors are caught below and end in GENERAL_ERROR; the finally
            // block clears the PNG folder on every path, success included.
            return rr.getPrinterResult();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
                File fileDir = new File(printBitmapDir);
                deleteRecursively(fileDir);
            } catch (Exception e) {
            }
        }
        return PrinterResult.GENERAL_ERROR;
    }

    /**
     * Deletes files and, for a directory, everything under it, but directories themselves, the top
     * one included, are kept. A path that does not exist is ignored.
     */
    public void deleteRecursively(File f) {
        boolean exists = f.exists();
        if (exists) {
            if (f.isFile()) {
                f.delete();
            } else {
                String[] arrays = f.list();
                int size = arrays.length;
                for (int i = 0; i < size; i++) {
                    String fullpath = f.getAbsolutePath() + "/" + arrays[i];
                    File childFile = new File(fullpath);
                    deleteRecursively(childFile);
                }
            }
        }
    }

    @Override
    public void setDensity(int density) {
        execute(new SetDensityCommand(
                density
        ));
    }

    /**
     * 设置字体格式
     */
    @Override
    public void setFontType(LiteralType literalType, FontSettingScope fontSettingScope,
                            FontType fontType) {
        execute(new SetFontTypeCommand(literalType, fontSettingScope, fontType));
    }

    @Override
    public void setLineSpace(int lineSpace) {
        execute(new SetLineSpaceCommand(lineSpace));
    }

    @Override
    public boolean setPaperSize(PaperSize paperSize) {
        // Always throws, so paper size cannot be changed through this module.
        throw new UnsupportedOperationException("not supported this method!");
    }

    /**
     * 设置字库
     */
    @Override
    public void setWordStock(WordStockType wordStockType) {
        execute(new SetWordStockCommand(wordStockType));
    }

    /**
     * Returns a new bitmap and only reads the input. newWidth and newHeigth go to
     * ThumbnailUtils.extractThumbnail; the one caller here passes the bitmap's own size, so the
     * output keeps its dimensions.
     */
    public Bitmap thresholdBitmap(Bitmap o, int newWidth, int newHeigth, int mThreshold) {
        Bitmap temp = o;
        int bitmapWidth = temp.getWidth();
        int bitmapHeight = temp.getHeight();
        int pixels[] = new int[bitmapWidth * bitmapHeight];
        int pixel = 0;

        temp.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        for (int i = 0; i < bitmapHeight; i++) {
            for (int j = 0; j < bitmapWidth; j++) {
                pixel = pixels[bitmapWidth * i + j];
                // The shift sign-extends alphas of 0x80 and above, but the left shift by 24 below
                // restores the original top byte, so alpha survives the repack.
                int alpha = (pixel & 0xFF000000) >> 24;
                int red = (pixel & 0x00FF0000) >> 16;
                int green = (pixel & 0x0000FF00) >> 8;
                int blue = (pixel & 0x000000FF);
                // A channel becomes full only when strictly above the threshold: with 180, a value
                // of 181 turns to 255 and 180 turns to 0.
                if (red > mThreshold) {
                    red = 0xFF;
                } else {
                    red = 0x00;
                }
                if (green > mThreshold) {
                    green = 0xFF;
                } else {
                    green = 0x00;
                }
                if (blue > mThreshold) {
                    blue = 0xFF;
                } else {
                    blue = 0x00;
                }

                pixels[bitmapWidth * i + j] = alpha << 24 | red << 16 | green << 8 | blue;
                // Only a fully opaque pixel with all three channels above the threshold equals -1
                // and becomes white; every other pixel, partly transparent ones included, becomes
                // opaque black.
                if (pixels[bitmapWidth * i + j] == -1) {//白色
                    pixels[bitmapWidth * i + j] = 0xFFFFFFFF;
                } else {
                    pixels[bitmapWidth * i + j] = 0xFF000000;
                }
            }
        }

        temp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        temp.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        temp = ThumbnailUtils.extractThumbnail(temp, newWidth, newHeigth);
        return temp;
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        // The threshold cannot be set here; the method always reports false.
        return false;
    }
}
