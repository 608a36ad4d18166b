package mpay.apps.mpayconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.mpaypro.entity.CustomUrl;
import mpay.apps.mbbors.MBBORSProcessing;
import mpay.apps.mpaypro.entity.MasterTrans;
import mpay.apps.pinpad.PinPadProcessing;
import mpay.apps.qr.QRProcessing;
import mpay.apps.paytext.PayTextHash;
import mpay.apps.urlconnect.ConnectUtil;
import mpay.apps.urlconnect.ConnectUtilCallback;
import mpay.apps.util.Util;

/**
 * One logged transaction, opened from the transaction log ("traceNo" = mTrxId, or "invoiceNo" for
 * PAYTEXT) and from TranStatus ("traceNo" = trace number, "checkStatus" = true).
 * A pending QR record can be queried at the host again (at once when checkStatus is set; the
 * result then goes back to the caller). An approved sale or refund can be voided through the
 * screen that made it, and an approved QR sale refunded through the "QR Refund" screen, when the
 * active bank allows it.
 */
public class TransactionDetail extends Activity {

    private static final String TAG = "TransactionDetail";

    private MasterTrans tranObj;
    private boolean checkStatus;
    private boolean isQuerying;
    private LinearLayout rows;
    private Button btnCheckStatus, btnVoid, btnRefund;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);
        checkStatus = getIntent().getBooleanExtra("checkStatus", false);

        rows = (LinearLayout) findViewById(R.id.detailRows);
        btnCheckStatus = (Button) findViewById(R.id.btnCheckStatus);
        btnVoid = (Button) findViewById(R.id.btnVoid);
        btnRefund = (Button) findViewById(R.id.btnRefund);

        btnCheckStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                queryStatus();
            }
        });
        btnVoid.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startVoid();
            }
        });
        btnRefund.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startRefund();
            }
        });

        if (loadRecord() && checkStatus && isPendingQR()) {
            queryStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isQuerying) {
            loadRecord();
        }
    }

    /** Reads the record again and shows it; closes the screen when it is not found. */
    private boolean loadRecord() {
        tranObj = findRecord();
        if (tranObj == null) {
            Toast.makeText(this, "Unable to find transaction record!", Toast.LENGTH_LONG).show();
            finish();
            return false;
        }
        show();
        return true;
    }

    private MasterTrans findRecord() {
        MasterTrans db = new MasterTrans(getApplicationContext());
        String invoiceNo = getIntent().getStringExtra("invoiceNo");
        if (invoiceNo != null) {
            for (MasterTrans t : db.searchTranData("invoiceNo", invoiceNo)) {
                if (invoiceNo.equals(t.getInvoiceNo())) {
                    return t;
                }
            }
            return null;
        }
        String traceNo = getIntent().getStringExtra("traceNo");
        if (traceNo == null) {
            return null;
        }
        ArrayList<MasterTrans> list = db.getTransactionWithMtrxId(traceNo);
        if (list.isEmpty()) {
            list = db.getTransactionWithTraceNo(traceNo);
        }
        return list.isEmpty() ? null : list.get(0);
    }

    private void show() {
        rows.removeAllViews();
        addRow("Type", typeLabel());
        addRow("Status", "00".equals(tranObj.getResponseCode()) ? "APPROVED"
                : "XX".equals(tranObj.getResponseCode()) ? "PENDING" : "FAILED");
        if (tranObj.getSaleDateTime() != null) {
            addRow("Date", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(tranObj.getSaleDateTime()));
        }
        addRow("Amount", String.format("%s %.2f", currency(),
                tranObj.getAmount() + tranObj.getAmountOther() + tranObj.getCashBack()));
        addRow("Card No", tranObj.getMaskedCardNo());
        addRow("Card Type", tranObj.getAppLabel());
        addRow("Ref No", tranObj.getmTrxId());
        addRow("Trace No", tranObj.getTraceNo());
        addRow("Invoice No", tranObj.getInvoiceNo());
        addRow("Approval Code", tranObj.getAuthCode());
        addRow("RRN", tranObj.getRrn());
        addRow("Reference", tranObj.getReference());
        addRow("Message", tranObj.getResponseMessage());

        Bank bank = activeBank();
        boolean approved = "00".equals(tranObj.getResponseCode());
        boolean original = ("0200".equals(tranObj.getTranType()) || isLoyaltyRecord() && "001".equals(tranObj.getTranType()))
                && ("00".equals(tranObj.getSubType()) || "32".equals(tranObj.getSubType()));
        boolean voidAllowed = bank != null && "Y".equalsIgnoreCase(isCardRecord() ? bank.getVoidTran() : bank.getVoidAlipay());

        btnCheckStatus.setVisibility(isPendingQR() ? View.VISIBLE : View.GONE);
        btnVoid.setVisibility(approved && original && (isCardRecord() || isQRRecord() || isLoyaltyRecord()) && voidAllowed ? View.VISIBLE : View.GONE);
        btnRefund.setVisibility(approved && isQRRecord() && "00".equals(tranObj.getSubType())
                && bank != null && "Y".equalsIgnoreCase(bank.getRefundAlipay()) ? View.VISIBLE : View.GONE);
    }

    private void addRow(String label, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        TextView tv = new TextView(this);
        tv.setText(label + ": " + value);
        tv.setPadding(0, 8, 0, 8);
        rows.addView(tv);
    }

    private String typeLabel() {
        String type = tranObj.getTranType() == null ? "" : tranObj.getTranType();
        String sub = tranObj.getSubType() == null ? "" : tranObj.getSubType();
        if (type.equals("0100")) {
            return "PREAUTH";
        } else if (type.equals("2200")) {
            return "VOID";
        } else if (type.equals("0200")) {
            if (sub.equals("00")) return "SALE";
            if (sub.equals("32")) return "REFUND";
            if (sub.equals("02")) return "VOID SALE";
            if (sub.equals("42")) return "VOID REFUND";
        }
        return type;
    }

    private String currency() {
        Bank bank = activeBank();
        return bank != null && bank.getCurrencyName() != null ? bank.getCurrencyName() : "MYR";
    }

    private Bank activeBank() {
        ArrayList<Bank> banks = new Bank(getApplicationContext()).getBankData("A");
        return banks.isEmpty() ? null : banks.get(0);
    }

    /** Card records are voided on the PIN pad (type 7, MBB ORS, on its own screen). */
    private boolean isCardRecord() {
        return (!tranObj.isAlipay() && tranObj.getTranNameType() <= 0) || tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS;
    }

    /** Wallet records settled by the QR host; vouchers, PAYTEXT, loyalty and gift have their own flows. */
    private boolean isQRRecord() {
        int type = tranObj.getTranNameType();
        return (tranObj.isAlipay() || type > 0) && (type < 3 || type > 7);
    }

    /** Loyalty and gift-card redemptions and awards: QRProcessing's void hands them to LoyaltyGiftProcessing's cancel. */
    private boolean isLoyaltyRecord() {
        return tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_LOYALTY || tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_GIFTCARD;
    }

    private boolean isPendingQR() {
        return tranObj != null && "XX".equals(tranObj.getResponseCode()) && isQRRecord();
    }

    private String profileId() {
        if (tranObj.getPaymentProfileID() != null) {
            return tranObj.getPaymentProfileID();
        } else if (tranObj.isAlipay()) {
            return "11";
        } else if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_BOOST) {
            return "16";
        } else if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_WECHAT) {
            return "17";
        }
        return null;
    }

    private void startVoid() {
        String storedType = tranObj.getTranType();
        Util.currentTranObj = tranObj;
        Intent i;
        if (tranObj.getTranNameType() == MasterTrans.TRAN_NAME_TYPE_MBBORS) {
            i = new Intent(this, MBBORSProcessing.class);
            i.putExtra("tranType", "void");
            Util.currentTranObj.setTranType("2200");
        } else {
            i = new Intent(this, isQRRecord() || isLoyaltyRecord() ? QRProcessing.class : PinPadProcessing.class);
            Util.currentTranObj.setSubType(tranObj.getSubType().equals("00") ? "02" : "42");
            Util.currentTranObj.setTranType("0200");
            if (isQRRecord() || isLoyaltyRecord()) {
                Util.currentTranObj.setOriginId(tranObj.getmTrxId());
                if (profileId() != null) {
                    i.putExtra("paymentProfileID", profileId());
                }
            } else {
                i.putExtra("tranType", storedType);
            }
        }
        i.putExtra("tranMode", storedType);
        i.putExtra("paymentType", tranObj.getAppLabel());
        startActivity(i);
        finish();
    }

    /** MasterActivity opens the "QR Refund" screen on return; the amount is keyed there. */
    private void startRefund() {
        Util.currentTranObj = new MasterTrans();
        Util.currentTranObj.setTranType("0200");
        Util.currentTranObj.setSubType("32");
        Util.currentTranObj.setOriginId(tranObj.getmTrxId());
        Util.refundPaymentProfileID = profileId();
        Util.isRefundTriggered = true;
        finish();
    }

    /**
     * The same query as the summary's settlement: MPOSQRQueryURL, one record. Its checksum is the
     * SHA-256 upper-case hex that PayTextHash makes.
     */
    private void queryStatus() {
        String profile = profileId();
        String url = new CustomUrl(getApplicationContext()).getWebServiceUrl(CustomUrl.customUrlLinkName.MPOSQRQueryURL);
        if (profile == null || url.isEmpty()) {
            queryDone("Unable to check the transaction status.");
            return;
        }
        String type = tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42") ? "VOID"
                : tranObj.getSubType().equals("32") ? "REFUND" : "SALE";
        JsonObject json = new JsonObject();
        json.addProperty("mastertrxid", tranObj.getmTrxId());
        json.addProperty("transaction_type", type);
        json.addProperty("payment_profile_id", profile);
        json.addProperty("checksum", PayTextHash.genSecureHash(tranObj.getmTrxId() + type + profile + "QUERY"));

        isQuerying = true;
        progress = ProgressDialog.show(this, "", "Checking transaction status...", true, false);
        new ConnectUtil().with(getApplicationContext()).load(url).setJsonObjectBody(json).asJsonObject()
                .setCallback(new ConnectUtilCallback() {
                    @Override
                    public void onCompleted(Exception e, Object data) {
                        if (e != null || !(data instanceof JsonObject) || !((JsonObject) data).has("response_code")) {
                            queryDone("Unable to check the transaction status. Please try again.");
                        } else {
                            queryDone(applyQueryResult((JsonObject) data));
                        }
                    }
                }).execute();
    }

    /** Writes the host's answer to the record; the message to show. */
    private String applyQueryResult(JsonObject result) {
        String code = result.get("response_code").getAsString();
        Log.i(TAG, "query result " + result);
        if (code.equals("01")) {
            return "Transaction is still pending.";
        }
        if (code.equals("00")) {
            tranObj.setResponseCode("00");
            try {
                tranObj.setSaleDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        .parse(result.get("transaction_timestamp").getAsString()));
            } catch (Exception ignored) {
                // the stored time stays
            }
            if (result.has("bank_mid")) tranObj.setMerchantId(result.get("bank_mid").getAsString());
            if (result.has("bank_tid")) tranObj.setTerminalId(result.get("bank_tid").getAsString());
            if (result.has("merchant_name")) tranObj.setMerchantName(result.get("merchant_name").getAsString());
            if (result.has("transaction_type")) tranObj.setTranTypeString(result.get("transaction_type").getAsString());
            if (result.has("channel")) tranObj.setTransChannel(result.get("channel").getAsString());
            if (result.has("account")) tranObj.setUserAccID(result.get("account").getAsString());
            if (result.has("transaction_id")) tranObj.setRefNo(result.get("transaction_id").getAsString());
            if (result.has("ori_transaction_id")) tranObj.setVoidRefNo(result.get("ori_transaction_id").getAsString());
        } else if (tranObj.getSubType().equals("02") || tranObj.getSubType().equals("42")) {
            // A failed void leaves the original sale or refund approved.
            tranObj.setResponseCode("00");
            tranObj.setSubType(tranObj.getSubType().equals("02") ? "00" : "32");
            new MasterTrans(getApplicationContext()).updateMasterTransData(tranObj);
            return "Void failed. The original transaction remains approved.";
        } else {
            tranObj.setResponseCode("FF");
            tranObj.setResponseMessage(result.has("response_message")
                    ? result.get("response_message").getAsString().toUpperCase()
                    : code.equals("02") ? "TRANSACTION FAILED" : "VENDOR HOST ERROR");
        }
        new MasterTrans(getApplicationContext()).updateMasterTransData(tranObj);
        return "00".equals(tranObj.getResponseCode()) ? "Transaction approved." : "Transaction failed.";
    }

    private void queryDone(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                isQuerying = false;
                if (progress != null) {
                    progress.dismiss();
                }
                Toast.makeText(TransactionDetail.this, message, Toast.LENGTH_LONG).show();
                if (checkStatus) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    loadRecord();
                }
            }
        });
    }
}
