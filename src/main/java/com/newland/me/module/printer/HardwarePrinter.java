/*
 * Sends bitmaps and script data to the printer through a device session, choosing a transfer route
 * by device model and firmware. print shrinks images wider than 384 px. On the two named models it
 * then compares firmware with two minimum versions. At or above the higher one, a thresholded PNG
 * is written to a shared directory and only its path is sent. At or above the lower one, or on any
 * other model, the binarized bitmap is cut into raster chunks sized to getBufferSize, stored as
 * hex lines in a temp file, then sent line by line. Below both, the same happens with the legacy
 * command. printByScript follows the same model and firmware split for script bytes.
 */
package com.newland.me.module.printer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.newland.os.NlBuild;
import android.os.Build;

import com.newland.me.command.config.BitmapThresholdCommand;
import com.newland.me.command.printer.data.BitmapPrintCommand;
import com.newland.me.command.printer.data.BitmapPrintCommand.BitmapPrintResult;
import com.newland.me.command.printer.data.LegacyPrintDataCommand;
import com.newland.me.command.printer.data.LegacyPrintDataCommand.LegacyPrintDataResult;
import com.newland.me.command.printer.data.PrintDataCommand;
import com.newland.me.command.printer.data.PrintDataCommand.PrintDataResult;
import com.newland.mtype.module.common.printer.PrintContext;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterResult;
import com.newland.mtype.util.ISOUtils;
import com.newland.mtypex.DeviceSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

/**
 * 表示硬件打印IO实现。
 */
public class HardwarePrinter extends BitmapPrinter implements Printer {

    // SA1硬件平台
    private static final String SA1_HARDWARE_ID = "SA1";

    // SA2硬件平台
    private static final String SA2_HARDWARE_ID = "SA2";

    /**
     * Shared directory for the PNG route; the command carries this file's absolute path, so the
     * file must stay here until the command returns.
     */
    private static final String PRINT_DATA_DIR = "data" + File.separator
            + "share" + File.separator + "printBitmap";

    //最小支持PNG打印的固件版本
    private static final BigDecimal[] MIN_FIRMWARE_1_1_10 = new BigDecimal[]{new BigDecimal(1), new BigDecimal(1), new BigDecimal(10)};
    /**
     * Versions are major, minor, patch triplets, compared part by part in compareFirmware; 1.1.10
     * selects the PNG route and 1.1.0 the newer data command.
     */
    private static final BigDecimal[] MIN_FIRMWARE_1_1_0 = new BigDecimal[]{new BigDecimal(1), new BigDecimal(1), new BigDecimal(0)};

    // 是否启用自动阈值
    private static volatile boolean autoThreshold = true;

    /**
     * Returned by getBufferSize and used as the byte budget for one raster chunk in the hex-file
     * routes.
     */
    private int dotsPerLine = 3900;


    public HardwarePrinter(DeviceSession deviceSession) {
        super(deviceSession);
    }


    /**
     * 比较当前固件版本与给定版本。
     * SA1：当前版本低于、等于、高于给定版本时分别返回 -1、0、1；
     * SA2：返回 0；
     * 其他硬件平台：返回 -1。
     *
     * @param firmware 给定版本
     */
    private int compareFirmware(BigDecimal[] firmware) {
        int compareResult = 0;
        String currHardwareId = NlBuild.VERSION.NL_HARDWARE_ID;
        if (SA2_HARDWARE_ID.equals(currHardwareId)) {
            // SA2 平台返回 0
        } else if (SA1_HARDWARE_ID.equals(currHardwareId)) {
            String nlFirmware = NlBuild.VERSION.NL_FIRMWARE;
            // The first character of the firmware string is dropped, and the rest needs at least
            // three numeric dot parts, or the index or BigDecimal constructor throws; for a
            // remainder of 1.0.9 the parts are [1, 0, 9].
            nlFirmware = nlFirmware.substring(1);
            String[] currFirmwares = nlFirmware.split("\\.");
            BigDecimal currFirmwares0 = new BigDecimal(currFirmwares[0]);
            compareResult = currFirmwares0.compareTo(firmware[0]);
            BigDecimal currFirmwares1 = new BigDecimal(currFirmwares[1]);
            int compareResult1 = currFirmwares1.compareTo(firmware[1]);
            BigDecimal currFirmwares2 = new BigDecimal(currFirmwares[2]);
            int compareResult2 = currFirmwares2.compareTo(firmware[2]);
            // Major decides unless equal, then minor, then patch; current 1.2.0 against 1.1.10
            // gives major 0, minor 1, so 1 is returned even though the patch is lower.
            if (compareResult == 0) {
                compareResult = compareResult1 != 0 ? compareResult1 : compareResult2;
            }
        } else {
            //other hardware id
            compareResult = -1;
        }
        return compareResult;
    }


    @Override
    public int getBufferSize() {
        // 3900 bytes, divided by the bytes one row needs, gives the rows per chunk in both
        // hex-file routes.
        return dotsPerLine;
    }


    /**
     * 缩放图片
     *
     * @param bitmap 需要进行缩放的图片
     * @param width  打印机宽度 单位像素
     * @return 返回缩放后图片
     */
    @Override
    public Bitmap scaleBitmap(Bitmap bitmap, int width) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The same factor on both axes keeps the aspect ratio: 576 x 800 scaled to width 384 gives
        // a factor of about 0.667 and a height of about 533.
        float scale = (float) width / (float) bitmapWidth; // 设置缩放比例
        Matrix matrix = new Matrix(); // 将缩放比例设置到matrix对象中
        matrix.postScale(scale, scale);
        // 生成新的bitmap
        Bitmap modifiedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        return modifiedBitmap;
    }


    /**
     * Binarizes the bitmap, writes each raster chunk as one hex line, then rereads the lines and
     * sends each as a 'M' print command; all lines but the last carry flag 1 and their results are
     * dropped, and the last carries flag 2 and its result is returned.
     */
    public PrinterResult printByHexFile(int density,Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        int step = 1;
        int limit;
        Bitmap bitmapData = super.binarize(bitmap);
        int height = bitmapData.getHeight();
        int width = bitmapData.getWidth();
        File file = null;
        FileOutputStream fos = null;
        BufferedReader br = null;
        try {
            // 新建临时文件
            file = File.createTempFile("printData", ".txt");
            // createTempFile already creates the file; deleting and re-creating it leaves an empty
            // file at the same path.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file, true);
            int num = 0;
            int m = 0;
            // w is the number of pixel rows per chunk so that one chunk fits the 3900-byte buffer.
            // If bytesForWidth returned 48, w would be 81. A height of 200 then gives chunks of
            // 81, 81 and 38 rows, which is three hex lines.
            int w = this.getBufferSize() / bytesForWidth(width);
            // m is the first row of the next chunk, and the strict test sends the final chunk
            // through the else branch, which closes the stream; height 162 with w 81 gives chunk
            // rows 0 to 80, then 81 to 161 via the else branch.
            while (true) {
                if (m + w < height) {
                    byte[] buf = toRasterBytes(bitmapData, m, w, width,density);
                    String bufStr = ISOUtils.hexString(buf);
                    // Each byte becomes two hex digits, so the GBK bytes are plain ASCII, and
                    // hex2byte turns the line back into bytes when it is read.
                    fos.write(bufStr.getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));
                    num++;
                } else {
                    byte[] buf = toRasterBytes(bitmapData, m, height - m,width,density);
                    String bufStr = new String(ISOUtils.hexString(buf));
                    fos.write(bufStr.getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));
                    num++;
                    fos.flush();
                    fos.close();
                    break;
                }
                m += w;
            }

            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr);
            // The line count lets the send loop tell which line is the last one: with 3 lines,
            // steps 1 and 2 use flag 1 and step 3 uses flag 2.
            limit = num;
            PrinterResult result = PrinterResult.SUCCESS;
            step = 1;
            while (true) {
                String every = br.readLine();
                if (every == null) {
                    fr.close();
                    br.close();
                    break;
                }
                if (step == limit) {
                    PrintDataResult printResult = (PrintDataResult) this.execute(
                            new PrintDataCommand((byte) 'M', PrintContext
                                    .defaultContext(), ISOUtils.hex2byte(every), (byte) 2),
                            timeout,
                            timeUnit);
                    result = printResult.getResult();
                    file.delete();
                    fr.close();
                    br.close();
                    break;
                } else {
                    this.execute(
                            new PrintDataCommand((byte) 'M', PrintContext
                                    .defaultContext(), ISOUtils.hex2byte(every), (byte) 1),
                            timeout,
                            timeUnit);
                }
                step++;
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            discardTempFile(file, fos, br);
            if (!bitmapData.isRecycled()) {
                bitmapData.recycle();
                System.gc();
            }
        }
    }



    /**
     * 设置条带画热敏打印机是否启用自动阈值
     *
     * @param autoThreshold 是否启用自动阈值
     */
    @Override
    public void autoSetThreshold(boolean autoThreshold) {
        // Writes the static field, so the setting is shared by every instance.
        this.autoThreshold = autoThreshold;
    }



    /**
     * Same chunk and hex-file pipeline as printByHexFile, but LegacyPrintDataCommand takes no
     * flag, so every line is sent the same way; only the last line's result is returned.
     */
    public PrinterResult printByLegacyHexFile(int density,Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        int step = 1;
        int limit;
        Bitmap bitmapData = super.binarize(bitmap);
        int height = bitmapData.getHeight();
        int width = bitmapData.getWidth();
        File file = null;
        FileOutputStream fos = null;
        BufferedReader br = null;
        try {
            // 新建临时文件
            file = File.createTempFile("printData", ".txt");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(file, true);
            int num = 0;
            int m = 0;
            int w = this.getBufferSize() / bytesForWidth(width);
            while (true) {
                if (m + w < height) {
                    byte[] buf = toRasterBytes(bitmapData, m, w, width,density);
                    String bufStr = ISOUtils.hexString(buf);
                    fos.write(bufStr.getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));
                    num++;
                } else {
                    byte[] buf = toRasterBytes(bitmapData, m, height - m,width,density);
                    String bufStr = new String(ISOUtils.hexString(buf));
                    fos.write(bufStr.getBytes("GBK"));
                    fos.write("\n".getBytes("GBK"));
                    num++;
                    fos.flush();
                    fos.close();
                    break;
                }
                m += w;
            }

            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr);
            limit = num;
            PrinterResult result = PrinterResult.SUCCESS;
            step = 1;
            while (true) {
                String every = br.readLine();
                if (every == null) {
                    fr.close();
                    br.close();
                    break;
                }
                if (step == limit) {
                    LegacyPrintDataResult printResult = (LegacyPrintDataResult) this.execute(
                            new LegacyPrintDataCommand((byte) 'M', PrintContext
                                    .defaultContext(), ISOUtils.hex2byte(every)),
                            timeout,
                            timeUnit);
                    result = printResult.getResult();
                    file.delete();
                    fr.close();
                    br.close();
                    break;
                } else {
                    this.execute(
                            new LegacyPrintDataCommand((byte) 'M', PrintContext
                                    .defaultContext(), ISOUtils.hex2byte(every)),
                            timeout,
                            timeUnit);
                }
                step++;
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            discardTempFile(file, fos, br);
            if (!bitmapData.isRecycled()) {
                bitmapData.recycle();
                System.gc();
            }
        }
    }


    /**
     * 通过PNG文件方式进行图像打印
     */
    public PrinterResult printByPngFile(int density, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // 新建临时文件
        File file = null;
        FileOutputStream b = null;
        // 自动阈值分离
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A fixed threshold of 180 is passed, and the result replaces the caller's reference for
        // the rest of the method.
        bitmap = thresholdBitmap(bitmap, w, h, 180);
        try {
            File printDataFile = new File(PRINT_DATA_DIR);
            // The directory and file are readable by all users because the command carries only the
            // file path, and the file is read from there. Only this app may write them.
            if (!printDataFile.exists()) {
                printDataFile.mkdirs();
                printDataFile.setWritable(true);// 仅本应用可写
                printDataFile.setReadable(true, false);// 所有用户增加读权限
                printDataFile.setExecutable(true, false);// 所有用户增加执行权限
            }
            file = File.createTempFile("bitmap", ".png", printDataFile);// 在指定的文件夹的创建一个"临时文件"
            //增加文件读写权限
            file.setWritable(true);// 仅本应用可写
            file.setReadable(true, false);// 所有用户赋予读权限
            file.setExecutable(true, false);// 所有用户赋予执行权限
            b = new FileOutputStream(file);// 打开文件输出流
            // PNG is lossless, so the quality argument of 100 has no effect on the written data.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);// 保存bitmap至本地
            b.flush();
            // The path is sent as GBK bytes together with density and the shared autoThreshold
            // flag; execute returns before the finally block deletes the file.
            BitmapPrintResult result =
                    (BitmapPrintResult) this.execute(new BitmapPrintCommand(file.getAbsolutePath().getBytes("gbk"), density, autoThreshold),
                            timeout,
                            timeUnit);
            return result.getResult();
        } catch (Exception e1) {
            e1.printStackTrace();
            return PrinterResult.GENERAL_ERROR;
        } finally {
            // Closing and deleting run whether the command succeeded or threw, so the PNG exists
            // only while execute runs.
            try {
                if (b != null) {
                    b.close();
                }
                if (file != null) {
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public PrinterResult print(int density, Bitmap bitmap, long timeout, TimeUnit timeUnit) {
        // A null bitmap skips scaling and is passed on unchanged; any width above 384 is brought
        // down to exactly 384.
        if (bitmap != null) {
            if (bitmap.getWidth() > 384) {
                bitmap = scaleBitmap(bitmap, 384);// 缩放图片到可打印区域
            }
        }

        // On an SA2 device compareFirmware returns 0, so the PNG route is taken. On SA1 with
        // firmware 1.1.5 the first compare gives -1 and the second gives 1, so the hex file is
        // used. On any other hardware both compares give -1, so the legacy route is used.
        if (Build.MODEL.equalsIgnoreCase("N900") || Build.MODEL.equalsIgnoreCase("N910")) {
            if (compareFirmware(MIN_FIRMWARE_1_1_10) > -1) {
                return printByPngFile(density, bitmap, timeout, timeUnit);
            } else if (compareFirmware(MIN_FIRMWARE_1_1_0) > -1) {
                return printByHexFile(density, bitmap, timeout, timeUnit);
            } else {
                return printByLegacyHexFile(density, bitmap, timeout, timeUnit);
            }
        }

        // Models other than the two named ones always take the newer hex-file route, whatever
        // their firmware.
        return printByHexFile(density, bitmap, timeout, timeUnit);
    }

    @Override
    public PrinterResult printByScript(PrintContext printContext, byte[] dataFile, long timeout,
                                       TimeUnit timeUnit) {
        // Null or empty script data returns SUCCESS without sending anything.
        if (dataFile == null || dataFile.length == 0) {
            return PrinterResult.SUCCESS;
        }

        if (!Build.MODEL.equalsIgnoreCase("N900") && !Build.MODEL.equalsIgnoreCase("N910")) {
            PrintDataResult result =
                    (PrintDataResult) this.execute(new PrintDataCommand((byte) 'J',
                            printContext, dataFile), timeout, timeUnit);
            return result.getResult();
        }

        // Only a result of -1, meaning SA1 below 1.1.0 or hardware that is neither SA1 nor SA2,
        // selects the legacy 'J' command.
        if (compareFirmware(MIN_FIRMWARE_1_1_0) == -1) {
            LegacyPrintDataResult result =
                    (LegacyPrintDataResult) this.execute(new LegacyPrintDataCommand((byte) 'J',
                                    printContext, dataFile),
                            timeout,
                            timeUnit);
            return result.getResult();
        } else {
            PrintDataResult result =
                    (PrintDataResult) this.execute(new PrintDataCommand((byte) 'J',
                            printContext, dataFile), timeout, timeUnit);
            return result.getResult();
        }
    }

    @Override
    public Boolean setBitmapThreshold(int threshold) {
        try {
            // Returns true unless send throws; no device result is read here.
            this.send(new BitmapThresholdCommand(threshold));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Closes the temporary print file's streams and deletes the file. */
    private static void discardTempFile(File file, FileOutputStream fos, BufferedReader br) {
        try {
            // Both closes share one try, so an IOException closing fos skips closing br.
            if (fos != null) {
                fos.close();
            }
            if (br != null) {
                br.close();
            }
        } catch (IOException e) {
        }
        // Deletion runs even when a close threw.
        if (file != null) {
            file.delete();
        }
    }
}
