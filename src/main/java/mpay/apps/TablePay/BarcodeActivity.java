/*
 * Shows the current transaction as a Code 128 barcode built from its card digits and approval
 * code. It also clears the shared transaction state when the user confirms. onCreate reads
 * Util.currentTranObj through formatBarcodeData and renders the result with generateBarCode. The
 * confirm handler then resets the static Util fields and deletes the stored transaction rows
 * before finishing. Util.currentTranObj must be set before this activity starts.
 */
package mpay.apps.TablePay;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.SaleTranItems;
import mpay.apps.util.Util;

/**
 * Show Barcode of the Receipt
 */
public class BarcodeActivity extends Activity{
    private ImageView imgBarcode = null;
    private Button btnConfirm = null;
    private TextView tvBarcode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        imgBarcode = (ImageView)findViewById(R.id.imgBarcode);
        tvBarcode = (TextView)findViewById(R.id.tvBarcode);
        // formatBarcodeData dereferences Util.currentTranObj, so it must be non-null here; the
        // same string is built again for the caption below.
        Bitmap barcodeBM = generateBarCode(formatBarcodeData());
        imgBarcode.setImageBitmap(barcodeBM);
        tvBarcode.setText("Barcode : " + formatBarcodeData());
        tvBarcode.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.activity_horizontal_margin));

        btnConfirm = (Button)findViewById(R.id.btnConfirmBC);
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing isTablePay makes TablePayActivity finish itself on its next onResume,
                // so the scan screen does not come back after the payment.
                Util.isTablePay = false;
                Util.isBackToDefault = true;
                Util.currentTranItems = null;
                Util.currentTranObj = null;
                Util.multipleProdTotal = 0.00;
                Util.sglCurrentTranItems = null;
                new SaleTranItems(getApplicationContext()).deleteAllCurrentTranData("");

                finish();
            }
        });
    }

    /**
     * Back is swallowed, so pressing back neither leaves the screen nor resets the transaction;
     * the confirm button does both.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Generate Barcode
     * @param data - data to be encoded
     * @return Bitmap - Barcode
     */
    public Bitmap generateBarCode(String data){
        Writer writer = new Code128Writer();
        Bitmap mBitmap = null;
        BitMatrix bm;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // barcode size: 20% of screen height, 75% of screen width
        int height = (displaymetrics.heightPixels * 20) / 100;
        int width = (displaymetrics.widthPixels * 75) / 100;

        try
        {
            bm = writer.encode(data, BarcodeFormat.CODE_128, width, height);
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Copies the matrix one pixel at a time over only the requested width by height area,
            // drawing set bits black and clear bits white.
            for (int i = 0; i < width; i++)
            {
                for (int j = 0; j < height; j++)
                {
                    mBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        catch (WriterException | IllegalArgumentException e)
        {
            // If encode throws, mBitmap is still null and the caller receives null.
            e.printStackTrace();
        }

        return mBitmap;
    }

    /**
     * Format Barcode Data
     * @return String - Formatted String
     */
    public String formatBarcodeData(){
        // Asterisks are stripped from the mask, so "1234********5678" becomes "12345678", and with
        // auth code "AB12" the result is "12345678AB12". Null parts contribute empty strings, so
        // when both are null the result is an empty string.
        String cardNo = Util.currentTranObj.getMaskedCardNo() == null ? "" : Util.currentTranObj.getMaskedCardNo().replace("*", "");
        String apprCode = Util.currentTranObj.getAuthCode();
        if(apprCode == null){
            apprCode = "";
        }
        return cardNo + apprCode;
    }
}
