package mpay.apps.qr;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.util.Util;

public class QRProcessing extends Activity {
    private static final String  TAG                   = QRProcessing.class.getName();

    private LinearLayout         summaryLayout;
    private LinearLayout         voucherLayout;
    private LinearLayout         processingLayout, statusLayout;
    private LinearLayout         transSummaryLayout;
    private ImageView            processingImage, statusImage;
    private AnimationDrawable    startAnimation;
    private Button               summaryButton, statusButton;
    private TextView             statusMessage, summaryMessage;
    private TextView             tvChannel, tvBuyerAccount, tvTrxnID, tvTrxnTime, tvSummarySubtitle, tvVoucherTime;
    private TextView             tvAmt1, tvAmt2, tvAmt3, tvRate1, tvRate2, tvVoucherList;
    private TextView             tvAmtText1, tvAmtText2, tvAmtText3;
    private MasterTrans          currentTransaction;

    private String               strResponseMessage;
    /**
     * Must be assigned before either summary method runs, since both call equals on it. If the ID
     * matches no branch in setupTransactionSummary, the views are left as they were.
     */
    private String               paymentProfileID      = null;

    private boolean              isCancelTran          = false;
    private boolean              isRefundTran          = false;
    private boolean              isMPAYVoucher         = false;
    private boolean              isSuccessfulTransaction = false;

    /**
     * Handles only sub types 02 and 42. Each becomes tran type 0200, with sub type 00 or 32
     * respectively. Any other sub type leaves the transaction unchanged.
     */
    private void resetVoidToDefault() {
        if (currentTransaction.getSubType().equals("02")) {
            currentTransaction.setTranType("0200");
            currentTransaction.setSubType("00");
        } else if (currentTransaction.getSubType().equals("42")) {
            currentTransaction.setTranType("0200");
            currentTransaction.setSubType("32");
        }
    }

    /*
     * Display the appropriate transaction summary depending on the payment
     * profile/provider
     */
    private void setupTransactionSummary() {
        // WeChat
        if (paymentProfileID.equals("17")) {
            // Only the first and third amount rows stay visible. Both rate rows are hidden even
            // though their text is filled in below.
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            tvChannel.setText("WECHAT PAY");
            tvAmtText1.setText("Amount (MYR)");
            tvAmtText3.setText("Amount (CNY)");
            tvBuyerAccount.setText(currentTransaction.getUserAccID());
            tvAmt1.setText(currentTransaction.getTranAmount1());
            tvRate1.setText("1 MYR = " + currentTransaction.getExchangeRate1() + " USD");
            tvAmt2.setText(currentTransaction.getTranAmount2());
            tvRate2.setText("1 USD = " + currentTransaction.getExchangeRate2() + " CNY");
            tvAmt3.setText(currentTransaction.getTranAmount3());
            tvTrxnID.setText(currentTransaction.getRefNo());
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
        // AliPay
        else if (paymentProfileID.equals("11")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("ALIPAY");
            tvAmtText1.setText("Amount (MYR)");
            tvAmtText2.setText("Amount (CNY)");
            // The MYR amount comes from getAmount, formatted to two decimals: 12.5 shows as
            // "12.50". The CNY row shows TranAmount1 unchanged.
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));
            tvAmt2.setText(currentTransaction.getTranAmount1());
            tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            tvRate1.setText("1 MYR = " + currentTransaction.getExchangeRate1() + " CNY");
            tvTrxnID.setText(currentTransaction.getRefNo());
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
        // BOOST
        else if (paymentProfileID.equals("16")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("BOOST");
            tvAmtText1.setText("Amount (MYR)");
            // BOOST always prefixes the account tag with "*". TNG and QRPay show the tag as is, or
            // "-" when it is null.
            tvBuyerAccount.setText("*" + currentTransaction.getUserAccTag());
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            // A cancelled transaction shows the void reference and void time instead of the sale
            // reference and sale time. The same rule applies to the TNG and QRPay branches.
            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }

        }
        // MPAY VOUCHER
        else if (paymentProfileID.equals("19")) {
            summaryLayout.setVisibility(View.GONE);
            voucherLayout.setVisibility(View.VISIBLE);
            tvSummarySubtitle.setText("Voucher Summary");
            // Fields are split on the control character 3 and read four at a time. Each group
            // becomes three lines, with the fourth field printed before the third on the last
            // line. For example, "a","b","c","d" gives "a", "b" and "d c". Groups after the first
            // are set off by a blank line.
            String[] voucherData = currentTransaction.getVoucherData().split(String.valueOf((char) 3));
            String voucherListString = "";
            for (int x = 0; x < voucherData.length; x += 4) {
                if (x != 0)
                    voucherListString += "\n";
                voucherListString += voucherData[x] + "\n";
                voucherListString += voucherData[x+1] + "\n";
                voucherListString += voucherData[x+3] + " " + voucherData[x+2] + "\n";
            }
            tvVoucherList.setText(voucherListString);
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
            tvVoucherTime.setText(dateTime);
        }
        // MPAY TNG
        else if (paymentProfileID.equals("20")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("TNG eWallet");
            tvAmtText1.setText("Amount (MYR)");
            if (currentTransaction.getUserAccTag() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            else
                tvBuyerAccount.setText("-");
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }
        }
        // MPAY mBB QRPay
        else if (paymentProfileID.equals("21")) {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText("MBB QRPay");
            tvAmtText1.setText("Amount (MYR)");
            if (currentTransaction.getUserAccTag() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccTag());
            else
                tvBuyerAccount.setText("-");
            tvAmt1.setText(String.format("%.2f", currentTransaction.getAmount()));

            if (isCancelTran) {
                tvTrxnID.setText(currentTransaction.getVoidRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getVoidDateTime());
                tvTrxnTime.setText(dateTime);
            }
            else {
                tvTrxnID.setText(currentTransaction.getRefNo());
                DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
                String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
                tvTrxnTime.setText(dateTime);
            }
        }
    }

    /*
     * Setup the general transaction summary based on received data (if redeem voucher,
     * display the data differently)
     */
    private void setupGeneralTransactionSummary() {
        if (paymentProfileID.equals("19")) {
            summaryLayout.setVisibility(View.GONE);
            voucherLayout.setVisibility(View.VISIBLE);
            tvSummarySubtitle.setText("Voucher Summary");
            String[] voucherData = currentTransaction.getVoucherData().split(String.valueOf((char) 3));
            String voucherListString = "";
            // Same voucher layout as in setupTransactionSummary: four fields per group, three
            // lines out, the fourth field shown before the third, and a blank line between groups.
            for (int x = 0; x < voucherData.length; x += 4) {
                if (x != 0)
                    voucherListString += "\n";
                voucherListString += voucherData[x] + "\n";
                voucherListString += voucherData[x+1] + "\n";
                voucherListString += voucherData[x+3] + " " + voucherData[x+2] + "\n";
            }
            tvVoucherList.setText(voucherListString);
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
            tvVoucherTime.setText(dateTime);
        }
        else {
            summaryLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.GONE);
            tvSummarySubtitle.setText("Transaction Summary");
            findViewById(R.id.tvRateGroup1).setVisibility(View.GONE);
            findViewById(R.id.tvRateGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup2).setVisibility(View.GONE);
            findViewById(R.id.tvAmountGroup3).setVisibility(View.GONE);
            tvChannel.setText(currentTransaction.getTransChannel());
            tvAmtText1.setText("Amount (MYR)");
            // TranAmount1 is parsed as a number and redrawn with two decimals, so "10" shows as
            // "10.00". A non-numeric value throws NumberFormatException here.
            tvAmt1.setText(String.format("%.2f", Double.parseDouble(currentTransaction.getTranAmount1())));
            tvAmtText2.setText("Amount (CNY)");
            tvAmt2.setText(currentTransaction.getTranAmount2());
            tvTrxnID.setText(currentTransaction.getRefNo());
            // The exchange rate is shown as received, without the "1 MYR = ..." wrapper used in
            // the per-profile summary.
            tvRate1.setText(currentTransaction.getExchangeRate1());
            // A null buyer account shows "-" rather than leaving the previous text in place.
            if (currentTransaction.getUserAccID() != null)
                tvBuyerAccount.setText(currentTransaction.getUserAccID());
            else
                tvBuyerAccount.setText("-");
            DateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            String dateTime = dateFormatter.format(currentTransaction.getSaleDateTime());
            tvTrxnTime.setText(dateTime);
        }
    }

    private void TransactionSuccess() {
        // The flag is set on the calling thread before any UI work is queued, so it is already
        // true while the summary is still being drawn.
        isSuccessfulTransaction = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only run() of this Thread object is used, and runOnUiThread calls it on the UI
                // thread. It is never started as a separate thread, so the view calls below stay
                // on the UI thread.
                runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setupGeneralTransactionSummary();

                        if (startAnimation != null) {
                            startAnimation.stop();
                        }

                        if (isMPAYVoucher) {
                            summaryMessage.setText("REDEEMED SUCCESSFULLY");
                            summaryButton.setText("DONE");
                        }
                        else {
                            summaryMessage.setText("TRADE SUCCESS");
                            summaryButton.setText("PAYMENT DONE");
                        }

                        // This runs after the voucher/trade texts, so a void overwrites them. A
                        // void also takes precedence over a refund, because the refund text is set
                        // only when isCancelTran is false.
                        if (isCancelTran) {
                            summaryMessage.setText("VOID SUCCESS");
                            summaryButton.setText("DONE");
                        } else {
                            if (isRefundTran) {
                                summaryMessage.setText("REFUND SUCCESS");
                                summaryButton.setText("DONE");
                            }
                        }

                        processingLayout.setVisibility(View.GONE);
                        // A resource ID of 0 clears the background, which drops the processing
                        // animation drawable from the view.
                        processingImage.setBackgroundResource(0);

                        // When Util.isUrlScheme is set, the summary is drawn but kept invisible,
                        // and clearAndExit is called straight away.
                        if (Util.isUrlScheme) {
                            transSummaryLayout.setVisibility(View.INVISIBLE);
                            Log.i(TAG, "run: notion masuk sini?");
                            clearAndExit();
                        }
                        else {
                            transSummaryLayout.setVisibility(View.VISIBLE);
                            Log.i(TAG, "run: notion 2 masuk sini?");
                        }
                    }
                }));
            }
        }).start();
    }

    private void TransactionFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation is stopped only if one was created, so this path works even when
                // processing never started it.
                if (startAnimation != null) {
                    startAnimation.stop();
                }

                // The status layout replaces the processing layout. The summary layout is not made
                // visible on this path.
                statusLayout.setVisibility(View.VISIBLE);
                processingLayout.setVisibility(View.GONE);
                processingImage.setBackgroundResource(0);

                statusImage.setImageResource(R.drawable.ico_payment_declined);
                statusButton.setText("BACK TO POS");
                // A non-empty response message is shown in upper case. Only an empty message falls
                // back to the generic redeem or transaction failure text.
                if (!"".equals(strResponseMessage))
                    statusMessage.setText(strResponseMessage.toUpperCase());
                else {
                    if (isMPAYVoucher)
                        statusMessage.setText("REDEEM FAILED");
                    else
                        statusMessage.setText("TRANSACTION FAILED");
                }
            }
        });
    }
}
