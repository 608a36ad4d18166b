// Stand-in for the Newland SDK's com.newland.mtype.module.common.printer.Printer (a terminal module).
package com.newland.mtype.module.common.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface Printer {
    boolean Papercut();
    void autoSetThreshold(boolean on);
    PrinterResult checkThenPrint(PrintContext context, byte[] data, long timeout, TimeUnit unit);
    boolean deleteFontsFile(Context context, String[] fontNames);
    String getFontsPath(Context context, String fontName, boolean isAssetsDir);
    PrinterStatus getStatus();
    void init();
    void paperThrow(ThrowType type, int rows);
    PrinterResult print(int start, Bitmap bitmap, long timeout, TimeUnit unit);
    PrinterResult print(PrintContext context, byte[] data, long timeout, TimeUnit unit);
    PrinterResult print(String text, long timeout, TimeUnit unit);
    void print(Bitmap bitmap, long timeout, TimeUnit unit);
    PrinterResult printByScript(PrintContext context, String script, Map<String, Bitmap> bitmaps, long timeout, TimeUnit unit);
    PrinterResult printByScript(PrintContext context, byte[] script, long timeout, TimeUnit unit);
    PrinterResult printByScript(PrintContext context, byte[] script, Map<String, Bitmap> bitmaps, long timeout, TimeUnit unit);
    Boolean setBitmapThreshold(int threshold);
    void setDensity(int density);
    void setFontType(LiteralType literal, FontSettingScope scope, FontType type);
    void setLineSpace(int space);
    boolean setPaperSize(PaperSize size);
    void setWordStock(WordStockType type);
}
