/*
 * Drives a printer through the device session by turning each Printer call into a driver command
 * run by the inherited execute method. Bitmaps take one of two paths. One path converts them in
 * memory to a 1-bit raster with a 6-byte BCD header and sends it in buffer-sized row chunks. The
 * other writes them as PNG files into a shared directory and splices those paths into a print
 * script before sending it. Most commands are skipped, returning null or doing nothing, when
 * isBlockedDevice matches the running model. The font helpers resolve font files by copying them
 * out of the app assets or by looking in the system fonts folder.
 */
package com.newland.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Build;

import com.newland.driver.command.printer.PaperSizeCommand;
import com.newland.driver.command.printer.PaperThrowCommand;
import com.newland.driver.command.printer.PapercutCommand;
import com.newland.driver.command.printer.PrintCommand;
import com.newland.driver.command.printer.InitCommand;
import com.newland.driver.command.printer.DensityCommand;
import com.newland.driver.command.printer.FontTypeCommand;
import com.newland.driver.command.printer.LineSpaceCommand;
import com.newland.driver.command.printer.WordStockCommand;
import com.newland.driver.command.printer.StatusCommand;
import com.newland.driver.util.StreamFileWriter;
import com.newland.driver.util.FileUtils;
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
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no per-print state beyond its fields, so each print call builds its payload or temporary
 * files from scratch and cleans up after itself.
 */
public class PrinterModule extends AbstractDeviceModule implements Printer {
    /**
     * Temporary PNG files for script printing are written here and the directory is emptied both
     * before and after each printByScript call that takes bitmaps.
     */
    private static final String PRINT_BITMAP_DIR = "/data/share/printBitmap";
    /**
     * 0xFFFFFF, the RGB bits of a pixel. encodeRaster masks out alpha and compares against it, so
     * only pure white pixels stay blank.
     */
    private int colorMask = 16777215;
    /**
     * Payload budget per raster chunk. With a 384-pixel-wide image each row takes 48 bytes, so one
     * chunk carries 1024 / 48 = 21 rows.
     */
    private int bufferSize = 1024;
    private DeviceLogger logger = DeviceLoggerFactory.getLogger(PrinterModule.class);

    public PrinterModule(DeviceSession deviceSession) {
        super(deviceSession);
    }

    public PrinterModule(DeviceSession deviceSession, int m) {
        super(deviceSession);
    }

    /**
     * Pixels are packed most significant bit first: x = 0 maps to bit 7 and x = 10 maps to bit 5
     * of its byte.
     */
    private int bitOffset(int x) {
        return 7 - x % 8;
    }

    // 6-byte header: width, height and offset, each as 2 BCD bytes, followed by the raster
    private byte[] buildHeader(int rows, int width, int offset) {
        // Allocates the raster plus the header. For width 384 and 21 rows that is 48 * 21 + 6 =
        // 1014 bytes, all zero so that unset bits print as blank.
        byte[] buffer = new byte[(this.bitsToBytes(width) * rows + 6)];
        Arrays.fill(buffer, (byte) 0);

        // Each value is left-padded to four decimal digits and packed as BCD, so width 384 becomes
        // "0384" and then two bytes holding 03 and 84.
        byte[] payload_width_byte = ISOUtils.str2bcd(ISOUtils.padleft(width + "", 4, '0'), true);
        byte[] payload_height_byte = ISOUtils.str2bcd(ISOUtils.padleft(rows + "", 4, '0'), true);
        byte[] payload_offset_byte = ISOUtils.str2bcd(ISOUtils.padleft(offset + "", 4, '0'), true);

        System.arraycopy(payload_width_byte, 0, buffer, 0, 2);
        System.arraycopy(payload_height_byte, 0, buffer, 2, 2);
        System.arraycopy(payload_offset_byte, 0, buffer, 4, 2);
        return buffer;
    }

    /**
     * Row y is relative to the chunk start. The +6 skips the header, so x = 10, y = 2 at width 384
     * gives 48 * 2 + 1 + 6 = 103.
     */
    private int byteIndex(int x, int y, int width) {
        return this.bitsToBytes(width) * y + x / 8 + 6;
    }

    @Override
    public boolean Papercut() {
        try {
            PapercutCommand.Response response = (PapercutCommand.Response) this.execute(new PapercutCommand());
            return response.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    /**
     * Ceiling division of a pixel count into bytes: 384 gives 48 and 385 gives 49, so a partial
     * byte at the row end still gets its own slot.
     */
    protected int bitsToBytes(int m) {
        if (m % 8 == 0) {
            return m / 8;
        }
        return m / 8 + 1;
    }

    /**
     * Composites the image onto white so transparent areas count as white, then maps every pixel
     * to pure black or pure white by a luminance cutoff. It returns a new mutable bitmap, so the
     * caller's bitmap is not modified. The width and height read here equal those of the flattened
     * copy.
     */
    public Bitmap thresholdBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        bitmap = flattenOnWhite(bitmap);

        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                int pixel = copy.getPixel(x, y);
                int red = (pixel & 16711680) >> 16;
                int green = (pixel & '\uff00') >> 8;
                int blue = pixel & 255;
                // weighted luminance
                int gray = (int) ((float) green * 0.59 + (float) red * 0.3 + (float) blue * 0.11);
                int level = 0;
                // Worked cases: mid gray (128,128,128) gives 128 and becomes white, while
                // (40,40,200) gives about 57 and becomes black.
                if (gray > 95) {
                    level = 255;
                }

                // Keeps the alpha byte and writes the same level into all three color channels.
                pixel = pixel & -16777216 | level << 16 | level << 8 | level;
                copy.setPixel(x, y, pixel);
            }
        }

        return copy;
    }

    /**
     * Scales uniformly so the aspect ratio holds. A 768x200 image with maxWidth 384 uses scale 0.5
     * and comes out 384x100. Images narrower than maxWidth would be enlarged, so callers only pass
     * wider ones.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int maxWidth) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = (float) maxWidth / w;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    @Override
    public void autoSetThreshold(boolean isEnable) {
    }

    /**
     * Thresholds each color channel on its own. A pixel ends up white only if it is fully opaque
     * and all three channels exceed the threshold, so with threshold 100 the color (255,255,90)
     * turns black. The result is then passed through ThumbnailUtils.extractThumbnail to reach nw
     * by nh.
     */
    public Bitmap binarizeToThumbnail(Bitmap src, int nw, int nh, int threshold) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] data = new int[w * h];
        src.getPixels(data, 0, w, 0, 0, w, h);

        for (int i = 0; i < h; ++i) {
            for (int j = 0; j < w; ++j) {
                int color = data[w * i + j];
                int mask_a = -16777216 & color;
                int mask_r = 16711680 & color;
                int mask_g = '\uff00' & color;
                int mask_b = 255 & color;
                // The arithmetic shift makes a equal -1 for alpha 0xFF, and shifting back restores
                // 0xFF000000. The packed color therefore equals -1 only for opaque white.
                int a = mask_a >> 24;
                int r = mask_r >> 16;
                int g = mask_g >> 8;
                int b = mask_b;
                r = r > threshold ? 255 : 0;
                g = g > threshold ? 255 : 0;
                b = b > threshold ? 255 : 0;
                color = a << 24 | r << 16 | g << 8 | b;
                // only opaque pixels that are white in every channel stay white, all others become black
                if (color == -1) {
                    data[w * i + j] = -1;
                } else {
                    data[w * i + j] = -16777216;
                }
            }
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(data, 0, w, 0, 0, w, h);
        return ThumbnailUtils.extractThumbnail(result, nw, nh);
    }

    /**
     * Deletes every file under the path but leaves the directories themselves in place, so
     * PRINT_BITMAP_DIR survives between calls. A path that does not exist is ignored.
     */
    public void deleteRecursively(File dir) {
        if (dir.exists()) {
            if (dir.isFile()) {
                dir.delete();
            } else {
                String[] subFile = dir.list();

                for (int i = 0; i < subFile.length; ++i) {
                    deleteRecursively(new File(dir.getAbsolutePath() + "/" + subFile[i]));
                }
            }
        }
    }

    /**
     * Encodes rows startRow to startRow + rows - 1 into a fresh header-prefixed buffer. The offset
     * is only recorded in the header and does not shift any bits. Pixels past width are not read,
     * so the bitmap must be at least width wide and tall enough for the requested rows.
     */
    protected byte[] encodeRaster(Bitmap bitmap, int startRow, int rows, int width, int offset) {
        byte[] payload = this.buildHeader(rows, width, offset);
        for (int y = startRow; y < startRow + rows; y++) {
            for (int x = 0; x < width; x++) {
                int i = this.byteIndex(x, y - startRow, width);
                int j = this.bitOffset(x);
                // every pixel that is not white is printed as a dot
                if ((bitmap.getPixel(x, y) & this.colorMask) != this.colorMask) {
                    int value = payload[i] | 1 << j;
                    payload[i] = (byte) (value & 255);
                }
            }
        }

        return payload;
    }

    /**
     * Returns a new opaque ARGB_8888 bitmap of the same size with the source drawn over a white
     * fill, so any transparency in the source shows white.
     */
    public Bitmap flattenOnWhite(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(-1);
        Rect src = new Rect(0, 0, w, h);
        Rect dst = new Rect(0, 0, w, h);
        canvas.drawBitmap(bitmap, src, dst, null);
        return result;
    }

    // printer commands are skipped on these models
    protected boolean isBlockedDevice() {
        return Build.MODEL.equals("CPOS X5") || Build.MODEL.equals("CPOS X3");
    }

    @Override
    public PrinterResult checkThenPrint(PrintContext printContext, byte[] data, long timeout, TimeUnit unit) {
        // Behaves the same as print(PrintContext, byte[], ...). It returns null on blocked models
        // and returns SUCCESS without sending anything for null or empty data.
        return this.isBlockedDevice() ? null : (data != null && data.length != 0 ? this.print(printContext, data, timeout, unit) : PrinterResult.SUCCESS);
    }

    @Override
    public boolean deleteFontsFile(Context context, String[] fontsDir) {
        // The delete call is evaluated before the OR with result, so every listed file is
        // attempted. The method returns true if at least one deletion succeeded.
        boolean result = false;
        if (context != null && fontsDir != null) {
            try {
                String fontFile;
                for (int i = 0; i < fontsDir.length; ++i) {
                    // Each entry in fontsDir is taken as a file name inside the app's files/fonts
                    // directory.
                    fontFile = context.getFilesDir() + File.separator + "fonts" + File.separator;
                    File file = new File(fontFile + fontsDir[i]);
                    if (FileUtils.fileExists(file)) {
                        result = file.delete() || result;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    @Override
    public String getExModuleType() {
        return null;
    }

    @Override
    public String getFontsPath(Context context, String fontName, boolean isAssetsDir) {
        String fontsPath = null;
        if (fontName != null && context != null) {
            try {
                String fileName;
                File file;
                boolean isFileOK = false;
                // Asset fonts are copied into files/fonts the first time they are requested. Later
                // calls find the copy there and reuse it without reading the asset again.
                if (isAssetsDir) {
                    fileName = context.getFilesDir() + File.separator + "fonts" + File.separator;
                    file = new File(fileName);
                    if (!file.exists()) {
                        boolean isDirCreateOK = file.mkdir();
                        if (!isDirCreateOK) {
                            this.logger.error("mkdir fonts fails!!!");
                            return null;
                        }
                    }

                    file = new File(fileName + fontName);
                    if (FileUtils.fileExists(file)) {
                        isFileOK = true;
                    } else {
                        this.logger.debug(file + " is not exists ");

                        InputStream inStream;
                        try {
                            inStream = context.getAssets().open(fontName);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }

                        isFileOK = StreamFileWriter.writeToFile(file, inStream);
                    }

                    fileName = fileName + fontName;
                } else {
                    // Without the assets flag the name is looked up only under the system fonts
                    // folder, and nothing is copied.
                    fileName = "/system/fonts/" + fontName;
                    isFileOK = FileUtils.pathExists(fileName);
                }

                if (isFileOK) {
                    this.logger.debug("setFonts file is exists ! fileName=" + fileName);
                    file = new File(fileName);
                    // The false ownerOnly argument grants read, write and execute permission to
                    // all users, not only the owning app.
                    file.setWritable(true, false);
                    file.setReadable(true, false);
                    file.setExecutable(true, false);
                    fontsPath = fileName;
                } else {
                    this.logger.error("setFonts failed isAssetsDir" + isAssetsDir + " isFileOK=" + isFileOK);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return fontsPath;
    }

    @Override
    public ModuleType getStandardModuleType() {
        return ModuleType.COMMON_PRINTER;
    }

    @Override
    public PrinterStatus getStatus() {
        // Sent even on blocked models. Any failure from execute propagates to the caller.
        StatusCommand.Response response = (StatusCommand.Response) this.execute(new StatusCommand());
        return response.getStatus();
    }

    @Override
    public void init() {
        if (!this.isBlockedDevice()) {
            this.execute(new InitCommand());
        }
    }

    @Override
    public boolean isStandardModule() {
        return false;
    }

    @Override
    public void paperThrow(ThrowType throwType, int time) {
        if (!this.isBlockedDevice()) {
            this.execute(new PaperThrowCommand(throwType, time));
        }
    }

    @Override
    public PrinterResult print(int offset, Bitmap bitmap, long timeout, TimeUnit unit) {
        if (this.isBlockedDevice()) {
            return null;
        } else {
            Bitmap bPrinterBitmap = bitmap;

            byte[] payload;
            int imageHeight;
            PrintCommand.Response response;
            int pos;
            int delta;
            try {
                bPrinterBitmap = this.thresholdBitmap(bPrinterBitmap);
                imageHeight = bPrinterBitmap.getHeight();
                int imageWidth = bPrinterBitmap.getWidth();
                // number of rows that fit into one buffer
                int rowsPerChunk = this.getBufferSize() / this.bitsToBytes(imageWidth);
                delta = 0;

                // Worked case: with height 50 and 21 rows per chunk, slices start at rows 0 and
                // 21. At delta 42, 42 + 21 is at least 50, so the last 8 rows go out as the final
                // command.
                while (delta <= imageHeight) {
                    if (delta + rowsPerChunk >= imageHeight) {
                        payload = this.encodeRaster(bPrinterBitmap, delta, imageHeight - delta, imageWidth, offset);
                        response = (PrintCommand.Response) this.execute(new PrintCommand((byte) 77, PrintContext.defaultContext(), payload), timeout, unit);
                        pos = delta + (imageHeight - delta);
                        PrinterResult e = response.getResult();
                        return e;
                    }

                    payload = this.encodeRaster(bPrinterBitmap, delta, rowsPerChunk, imageWidth, offset);
                    // Responses for intermediate slices are not checked, so a failure there only
                    // shows up if the final slice also fails.
                    this.execute(new PrintCommand((byte) 77, PrintContext.defaultContext(), payload), timeout, unit);
                    delta += rowsPerChunk;
                }

                return null;
            } finally {
                // Recycles the bitmap that was actually sent. After thresholdBitmap succeeds this
                // is the internal copy, not the caller's bitmap.
                if (!bPrinterBitmap.isRecycled()) {
                    bPrinterBitmap.recycle();
                    System.gc();
                }

            }
        }
    }

    @Override
    public PrinterResult print(PrintContext printContext, byte[] data, long timeout, TimeUnit unit) {
        // Sends raw print data with the caller's context. Empty or null data returns SUCCESS
        // without a device round trip.
        return this.isBlockedDevice() ? null : (data != null && data.length != 0 ? ((PrintCommand.Response) this.execute(new PrintCommand((byte) 90, printContext, data), timeout, unit)).getResult() : PrinterResult.SUCCESS);
    }

    @Override
    public PrinterResult print(String scripts, long timeout, TimeUnit unit) {
        if (this.isBlockedDevice()) {
            return null;
        } else if (scripts == null) {
            return PrinterResult.SUCCESS;
        } else {
            byte[] btScript;
            try {
                // The script is sent as GBK bytes. A missing charset is rethrown as
                // DeviceRTException with code -105 instead of returning a result.
                btScript = scripts.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                throw new DeviceRTException(-105, e.getMessage(), e);
            }

            PrintCommand.Response response = (PrintCommand.Response) this.execute(new PrintCommand((byte) 90, PrintContext.defaultContext(), btScript), timeout, unit);
            return response.getResult();
        }
    }

    @Override
    public void print(Bitmap bitmap, long timeout, TimeUnit unit) {
        if (!this.isBlockedDevice()) {
            // Width limit in dots. Wider images are scaled down to fit it before printing.
            int paperWidth = 384;

            Bitmap scaled = bitmap;
            if (bitmap != null && bitmap.getWidth() > paperWidth) {
                scaled = this.scaleBitmap(bitmap, paperWidth);
            }

            // center the image on the paper
            int offset = (paperWidth - scaled.getWidth()) / 2;

            // The offset centers the image: a 300-pixel-wide image gets (384 - 300) / 2 = 42. The
            // result of the chunked print is discarded here.
            this.print(offset, scaled, timeout, unit);
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, String script, Map<String, Bitmap> bitMap, long timeout, TimeUnit unit) {
        // The condition reduces to a non-null, non-empty script. This overload does not check
        // isBlockedDevice.
        if (script != null && (script == null || !script.equals(""))) {
            PrintCommand.Response response;
            try {
                // Clears leftovers from earlier runs so the directory holds only this call's
                // files.
                this.deleteRecursively(new File(PRINT_BITMAP_DIR));
                if (bitMap != null) {
                    for (Map.Entry<String, Bitmap> entry : bitMap.entrySet()) {
                        String key = entry.getKey();
                        Bitmap bitmap = entry.getValue();
                        boolean isNeedRecycle = false;
                        // One device model accepts wider images, so the scaling limit rises to 576
                        // there.
                        int maxWidth = 384;
                        if (Build.MODEL.equals("CPOS X5")) {
                            maxWidth = 576;
                        }
                        if (bitmap != null && bitmap.getWidth() > maxWidth) {
                            bitmap = this.scaleBitmap(bitmap, maxWidth);
                            isNeedRecycle = true;
                        }

                        File dir = new File(PRINT_BITMAP_DIR);
                        if (!dir.exists()) {
                            dir.mkdirs();
                            dir.setWritable(true);
                            dir.setReadable(true, false);
                            dir.setExecutable(true, false);
                        }

                        // createTempFile gives each bitmap a unique name, so several keys in one
                        // call never overwrite each other's image.
                        File imageFile = File.createTempFile("bitmap", ".png", dir);
                        imageFile.setWritable(true);
                        imageFile.setReadable(true, false);
                        imageFile.setExecutable(true, false);
                        FileOutputStream out = new FileOutputStream(imageFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // Only the scaled copy made here is recycled. The caller's bitmap is left
                        // alive.
                        if (isNeedRecycle) {
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                        }

                        // replace the bitmap keys in the script with the written file paths
                        if (script.indexOf("path:" + key + "\n") != -1) {
                            script = script.replace("path:" + key + "\n", "path:" + imageFile.getAbsolutePath() + "\n");
                        }

                        // Second reference form, where a fixed "yz:0;" marker sits between "path:"
                        // and the key.
                        if (script.indexOf("path:yz:0;" + key + "\n") != -1) {
                            script = script.replace("path:yz:0;" + key + "\n", "path:yz:0;" + imageFile.getAbsolutePath() + "\n");
                        }

                        // Covers any "path:yz:" prefix before the key. For key "logo" and text
                        // "path:yz:1;logo\n", the match is "path:yz:1;logo", the prefix is
                        // "path:yz:1;", and the line becomes that prefix plus the file path. The
                        // matcher keeps scanning the script as it was before these replacements.
                        Pattern pathPattern = Pattern.compile("path:yz:.*?" + Pattern.quote(key));
                        Matcher pathMatcher = pathPattern.matcher(script);
                        while (pathMatcher.find()) {
                            String prefix = pathMatcher.group().substring(0, pathMatcher.group().length() - key.length());
                            script = script.replace(prefix + key + "\n", prefix + imageFile.getAbsolutePath() + "\n");
                        }
                    }
                }

                // This overload encodes the finished script as UTF-8, while the byte-array
                // overloads use GBK.
                response = (PrintCommand.Response) this.execute(new PrintCommand((byte) 96, printContext, script.getBytes("UTF-8")), timeout, unit);
            } catch (Exception e) {
                e.printStackTrace();
                return PrinterResult.GENERAL_ERROR;
            } finally {
                this.deleteRecursively(new File(PRINT_BITMAP_DIR));
                System.gc();
            }

            return response.getResult();
        } else {
            return PrinterResult.SUCCESS;
        }
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] data, long timeout, TimeUnit unit) {
        // Same pattern as the raw print, but sent as a script command, with no bitmap
        // substitution.
        return this.isBlockedDevice() ? null : (data != null && data.length != 0 ? ((PrintCommand.Response) this.execute(new PrintCommand((byte) 74, printContext, data), timeout, unit)).getResult() : PrinterResult.SUCCESS);
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] data, Map<String, Bitmap> bitMap, long timeout, TimeUnit unit) {
        if (this.isBlockedDevice()) {
            return null;
        } else if (data != null && data.length != 0) {
            PrintCommand.Response response;
            try {
                this.deleteRecursively(new File(PRINT_BITMAP_DIR));
                // The bytes are decoded as GBK so that paths can be substituted, then re-encoded
                // as GBK before sending.
                String script = new String(data, "GBK");
                if (bitMap != null) {
                    for (Map.Entry<String, Bitmap> entry : bitMap.entrySet()) {
                        String key = entry.getKey();
                        Bitmap bitmap = entry.getValue();
                        int maxWidth = 384;
                        if (bitmap != null && bitmap.getWidth() > maxWidth) {
                            bitmap = this.scaleBitmap(bitmap, maxWidth);
                        }

                        // Every image, scaled or not, is reduced to pure black and white at
                        // threshold 100 at its own size. The bitmap variable now refers to this
                        // new image.
                        bitmap = this.binarizeToThumbnail(bitmap, bitmap.getWidth(), bitmap.getHeight(), 100);
                        File file = new File(PRINT_BITMAP_DIR);
                        if (!file.exists()) {
                            file.mkdirs();
                            file.setWritable(true, false);
                            file.setReadable(true, false);
                            file.setExecutable(true, false);
                        }

                        File imageFile = File.createTempFile("bitmap", ".png", file);
                        imageFile.setWritable(true, false);
                        imageFile.setReadable(true, false);
                        imageFile.setExecutable(true, false);
                        FileOutputStream out = new FileOutputStream(imageFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // Recycles the image returned by binarizeToThumbnail right after its PNG
                        // file is written.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        // Only the plain "path:key" followed by newline form is rewritten here.
                        // The "yz" forms handled by the String overload are left unchanged.
                        if (script.indexOf("path:" + key + "\n") != -1) {
                            script = script.replace("path:" + key + "\n", "path:" + imageFile.getAbsolutePath() + "\n");
                        }
                    }

                    response = (PrintCommand.Response) this.execute(new PrintCommand((byte) 74, printContext, script.getBytes("GBK")), timeout, unit);
                } else {
                    // Without a bitmap map the caller's bytes are sent unchanged, with no decode
                    // and re-encode round trip.
                    response = (PrintCommand.Response) this.execute(new PrintCommand((byte) 74, printContext, data), timeout, unit);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return PrinterResult.GENERAL_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                return PrinterResult.GENERAL_ERROR;
            } finally {
                this.deleteRecursively(new File(PRINT_BITMAP_DIR));
                System.gc();
            }

            return response.getResult();
        } else {
            return PrinterResult.SUCCESS;
        }
    }

    @Override
    public Boolean setBitmapThreshold(int bstMthd) {
        return false;
    }

    @Override
    public void setDensity(int density) {
        if (!this.isBlockedDevice()) {
            // Density, font type, line space and word stock settings all follow the same rule: the
            // command is sent unless the model is blocked, and failures propagate.
            this.execute(new DensityCommand(density));
        }
    }

    @Override
    public void setFontType(LiteralType literalType, FontSettingScope scope, FontType fontTyoe) {
        if (!this.isBlockedDevice()) {
            this.execute(new FontTypeCommand(literalType, scope, fontTyoe));
        }
    }

    @Override
    public void setLineSpace(int space) {
        if (!this.isBlockedDevice()) {
            this.execute(new LineSpaceCommand(space));
        }
    }

    @Override
    public boolean setPaperSize(PaperSize paperSize) {
        // Sent even on blocked models. Failures are caught and reported as false, as in Papercut.
        try {
            PaperSizeCommand.Response response = (PaperSizeCommand.Response) this.execute(new PaperSizeCommand(paperSize));
            return response.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void setWordStock(WordStockType wordStockType) {
        if (!this.isBlockedDevice()) {
            this.execute(new WordStockCommand(wordStockType));
        }
    }

}
