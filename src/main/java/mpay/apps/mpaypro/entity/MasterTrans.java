/*
 * Maps one row of the MasterTrans table through ORMLite annotations, and the same class also runs
 * the queries, updates and deletes for that table. An instance built with a Context owns a
 * DatabaseHelper. Each data method fetches the DAO from that helper, builds an ORMLite query from
 * a column-name string, and returns a list, a single row, a flag or an int. Rows read back are
 * built through the no-argument constructor and carry no helper, so only a Context-built instance
 * can run the data methods. getZReportForDate pairs a date-window query with per-issuer summing to
 * build report rows and a closing grand total. Each method that reaches the DAO catches
 * SQLException and prints its stack trace instead of passing it on.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "MasterTrans")
public class MasterTrans {
    /**
     * Log tag for the update and delete messages; addMasterTransData logs under a literal tag
     * instead.
     */
    private static final String TAG = MasterTrans.class.getName();

    /**
     * Has no DatabaseField annotation, so ORMLite leaves it out of the table. Each data method
     * reassigns it from helper before use, so the value it holds between calls carries no state
     * worth relying on.
     */
    private Dao<MasterTrans, Integer> masterTransDao;
    /**
     * Set only by the Context constructor. It stays null for instances made by the no-argument
     * constructor, including every row ORMLite returns. Any data method called on such an instance
     * throws NullPointerException at helper.getMasterTransDao(), and only SQLException is caught.
     */
    DatabaseHelper helper;
    /**
     * Stored by the Context constructor; in this class it is read only by toString.
     */
    Context context;

    /**
     * Codes for the tranNameType column. getAllTransactionByType, deleteAllTransaction and
     * getLatestMtrxId filter on that column with an int code passed by the caller.
     */
    public static final int TRAN_NAME_TYPE_BOOST = 1;
    public static final int TRAN_NAME_TYPE_WECHAT = 2;
    public static final int TRAN_NAME_TYPE_MPAY_VOUCHER = 3;
    public static final int TRAN_NAME_TYPE_PAYTEXT = 4;
    public static final int TRAN_NAME_TYPE_LOYALTY = 5;
    public static final int TRAN_NAME_TYPE_GIFTCARD = 6;
    public static final int TRAN_NAME_TYPE_MBBORS = 7;
    public static final int TRAN_NAME_TYPE_TNG= 8;
    public static final int TRAN_NAME_TYPE_MBBQRPAY = 9;
    public static final int TRAN_NAME_TYPE_ALIPAY = 10;
    public static final int TRAN_NAME_TYPE_SARAWAKPAY = 11;
    public static final int TRAN_NAME_TYPE_GRABPAY = 12;

    /**
     * Primary key assigned by the database on insert. ORMLite writes it back into the object
     * passed to create, and Dao.update uses it to find the row to overwrite.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String ac;
    @DatabaseField
    private String accountType;
    @DatabaseField
    private String aid;
    /**
     * Amounts are doubles. The Z report adds amount, amountOther and cashBack per row, so totals
     * carry binary floating-point rounding; for example 0.1 plus 0.2 sums to 0.30000000000000004.
     */
    @DatabaseField
    private double amount;
    @DatabaseField
    private double amountOther;
    @DatabaseField
    private double cashBack;
    /**
     * Grouping key for the Z report. Each distinct value, null included, becomes one issuer row,
     * and the match is case-sensitive.
     */
    @DatabaseField
    private String appLabel;
    @DatabaseField
    private String authCode;
    @DatabaseField
    private String bankStatus;
    @DatabaseField
    private String bankStatusInfo;
    @DatabaseField
    private String batch;
    @DatabaseField
    private String cardName;
    @DatabaseField
    private String cardType;
    @DatabaseField
    private String checksum;
    @DatabaseField
    private String configName;
    @DatabaseField
    private String customerName;
    @DatabaseField
    private String isr;
    @DatabaseField
    private String kernelVersion;
    @DatabaseField
    private String maskedCardNo;
    @DatabaseField
    private String merchantId;
    /**
     * Stored as text, yet getLatestMtrxId casts it to INTEGER to take its maximum. The update and
     * delete methods use it as the row key, so every row sharing a value is changed together. The
     * query strings use the field name as the column name, which is ORMLite's default when the
     * annotation names none, so renaming this field breaks them.
     */
    @DatabaseField
    private String mTrxId;
    @DatabaseField
    private String orderId;
    @DatabaseField
    private String readMode;
    @DatabaseField
    private String receiptEmail;
    @DatabaseField
    private String refNo;
    /**
     * Several filters read fixed codes from this column. getTransactionBetweenDate keeps only
     * "00", clearReversalChecking picks "99", "88" and "CD", and getLatestMtrxId skips "XX".
     */
    @DatabaseField
    private String responseCode;
    @DatabaseField
    private String responseMessage;
    @DatabaseField
    private String rrn;
    /**
     * getTransactionBetweenDate selects on this column. A row with a null value never satisfies
     * SQL BETWEEN, so it never falls inside a Z report window.
     */
    @DatabaseField
    private Date saleDateTime;
    /**
     * Persisted as a raw blob. updateMasterTransSignAndLocation writes it straight through an
     * update builder, without loading the row first.
     */
    @DatabaseField (dataType = DataType.BYTE_ARRAY)
    private byte[] signImage;
    @DatabaseField
    private String signLocation;
    @DatabaseField
    private String subType;
    @DatabaseField
    private String terminalId;
    /**
     * Text column, so the ordering on it in getTransactionWithReference is lexical, not numeric.
     * It is also the match key for getTransactionWithTraceNo, selectMasterTransById and
     * getMasterTransWithSpecialParam.
     */
    @DatabaseField
    private String traceNo;
    @DatabaseField
    private String tranId;
    /**
     * The Z report reads this field paired with subType to choose a bucket, calling
     * equalsIgnoreCase on both, so both must be non-null for rows in the window.
     */
    @DatabaseField
    private String tranType;
    @DatabaseField
    private String tsi;
    @DatabaseField
    private String tvr;
    @DatabaseField
    private String protocol;
    @DatabaseField
    private String bmid;
    @DatabaseField
    private String btid;
    @DatabaseField
    private String specialparam;
    @DatabaseField
    private String originId;
    @DatabaseField
    private String firstMonth;
    @DatabaseField
    private String lastMonth;
    @DatabaseField
    private String interestRate;
    @DatabaseField
    private String tenure;
    @DatabaseField
    private boolean hasData;
    @DatabaseField
    private String reference;
    @DatabaseField
    private String alipayBuyerLoginId;
    @DatabaseField
    private String alipayBuyerUserId;
    @DatabaseField
    private String alipayCNYAmount;
    @DatabaseField
    private String alipayExchangeRate;
    @DatabaseField
    private String alipayTranId;
    @DatabaseField
    private String alipayTradeNo;
    @DatabaseField
    private boolean isAlipay;
    /**
     * Holds one of the TRAN_NAME_TYPE codes. As an int it defaults to 0 when never set, and 0
     * matches none of the constants 1 to 12.
     */
    @DatabaseField
    private int tranNameType;
    //voiding
    @DatabaseField
    private Date voidDateTime;
    @DatabaseField
    private String voidRefNo;
    @DatabaseField
    private String tranTypeString;
    @DatabaseField
    private String vendorTranId;
    @DatabaseField
    private String userAccTag;
    @DatabaseField
    private String userAccID;
    /**
     * These numbered amount, currency and rate fields are text, unlike amount. No code in this
     * class sums or parses them.
     */
    @DatabaseField
    private String tranAmount1;
    @DatabaseField
    private String tranCurrency1;
    @DatabaseField
    private String exchangeRate1;
    @DatabaseField
    private String tranAmount2;
    @DatabaseField
    private String tranCurrency2;
    @DatabaseField
    private String exchangeRate2;
    @DatabaseField
    private String tranAmount3;
    @DatabaseField
    private String tranCurrency3;

    @DatabaseField
    private String voucherData;

    //paytext
    @DatabaseField
    private String invoiceNo;
    @DatabaseField
    private String paymentLink;
    @DatabaseField
    private String payTextCustEmail;
    @DatabaseField
    private String payTextCustMobile;
    @DatabaseField
    private Date payTextSuccessDateTime;

    //loyalty
    @DatabaseField
    private String priRedeemPoint;
    @DatabaseField
    private String suppRedeemPoint;
    @DatabaseField
    private String totalRedeemPoint;
    @DatabaseField
    private String priPreviousPoint;
    @DatabaseField
    private String suppPreviousPoint;
    @DatabaseField
    private String totalPreviousPoint;
    @DatabaseField
    private String priPoint;
    @DatabaseField
    private String suppPoint;
    @DatabaseField
    private String totalPoint;

    //giftCard
    @DatabaseField
    private String giftCode;
    @DatabaseField
    private String quantity;
    @DatabaseField
    private String pointPerGiftCode;
    @DatabaseField
    private String amountPerGiftCode;
    @DatabaseField
    private String value;

    @DatabaseField
    private String specialParam1;
    @DatabaseField
    private String specialParam2;
    @DatabaseField
    private String specialParam3;
    @DatabaseField
    private String transChannel;
    @DatabaseField
    private String paymentProfileID;
    @DatabaseField
    private String merchantName;
    /**
     * Filter key for getTransactionWithSendEmailStatus, matched by exact equality.
     */
    @DatabaseField
    private String sendEmailStatus;


    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getPaymentLink() {
        return paymentLink;
    }

    public void setPaymentLink(String paymentLink) {
        this.paymentLink = paymentLink;
    }

    public String getPayTextCustEmail() {
        return payTextCustEmail;
    }

    public void setPayTextCustEmail(String payTextCustEmail) {
        this.payTextCustEmail = payTextCustEmail;
    }

    public String getPayTextCustMobile() {
        return payTextCustMobile;
    }

    public void setPayTextCustMobile(String payTextCustMobile) {
        this.payTextCustMobile = payTextCustMobile;
    }

    public Date getPayTextSuccessDateTime() {
        return payTextSuccessDateTime;
    }

    public void setPayTextSuccessDateTime(Date payTextSuccessDateTime) {
        this.payTextSuccessDateTime = payTextSuccessDateTime;
    }

    public String getVoucherData() {
        return voucherData;
    }

    public void setVoucherData(String voucherData) {
        this.voucherData = voucherData;
    }

    public String getTranTypeString() {
        return tranTypeString;
    }

    public void setTranTypeString(String tranTypeString) {
        this.tranTypeString = tranTypeString;
    }

    public String getVendorTranId() {
        return vendorTranId;
    }

    public void setVendorTranId(String vendorTranId) {
        this.vendorTranId = vendorTranId;
    }

    public String getUserAccTag() {
        return userAccTag;
    }

    public void setUserAccTag(String userAccTag) {
        this.userAccTag = userAccTag;
    }

    public String getUserAccID() {
        return userAccID;
    }

    public void setUserAccID(String userAccID) {
        this.userAccID = userAccID;
    }

    public String getTranAmount1() {
        return tranAmount1;
    }

    public void setTranAmount1(String tranAmount1) {
        this.tranAmount1 = tranAmount1;
    }

    public String getExchangeRate1() {
        return exchangeRate1;
    }

    public void setExchangeRate1(String exchangeRate1) {
        this.exchangeRate1 = exchangeRate1;
    }

    public String getTranAmount2() {
        return tranAmount2;
    }

    public void setTranAmount2(String tranAmount2) {
        this.tranAmount2 = tranAmount2;
    }

    public String getExchangeRate2() {
        return exchangeRate2;
    }

    public void setExchangeRate2(String exchangeRate2) {
        this.exchangeRate2 = exchangeRate2;
    }

    public String getTranAmount3() {
        return tranAmount3;
    }

    public void setTranAmount3(String tranAmount3) {
        this.tranAmount3 = tranAmount3;
    }

    public String getTranCurrency1() {
        return tranCurrency1;
    }

    public void setTranCurrency1(String tranCurrency1) {
        this.tranCurrency1 = tranCurrency1;
    }

    public String getTranCurrency2() {
        return tranCurrency2;
    }

    public void setTranCurrency2(String tranCurrency2) {
        this.tranCurrency2 = tranCurrency2;
    }

    public String getTranCurrency3() {
        return tranCurrency3;
    }

    public void setTranCurrency3(String tranCurrency3) {
        this.tranCurrency3 = tranCurrency3;
    }

    public Date getVoidDateTime() {
        return voidDateTime;
    }

    public void setVoidDateTime(Date voidDateTime) {
        this.voidDateTime = voidDateTime;
    }

    public String getVoidRefNo() {
        return voidRefNo;
    }

    public void setVoidRefNo(String voidRefNo) {
        this.voidRefNo = voidRefNo;
    }

    public String getAc() {
        return ac;
    }

    public void setAc(String ac) {
        this.ac = ac;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountOther() {
        return amountOther;
    }

    public void setAmountOther(double amountOther) {
        this.amountOther = amountOther;
    }

    public double getCashBack() {
        return cashBack;
    }

    public void setCashBack(double cashBack) {
        this.cashBack = cashBack;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getBankStatusInfo() {
        return bankStatusInfo;
    }

    public void setBankStatusInfo(String bankStatusInfo) {
        this.bankStatusInfo = bankStatusInfo;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getIsr() {
        return isr;
    }

    public void setIsr(String isr) {
        this.isr = isr;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public String getMaskedCardNo() {
        return maskedCardNo;
    }

    public void setMaskedCardNo(String maskedCardNo) {
        this.maskedCardNo = maskedCardNo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getmTrxId() {
        return mTrxId;
    }

    public void setmTrxId(String mTrxId) {
        this.mTrxId = mTrxId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getReadMode() {
        return readMode;
    }

    public void setReadMode(String readMode) {
        this.readMode = readMode;
    }

    public String getReceiptEmail() {
        return receiptEmail;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public String getRefNo() {
        return refNo;
    }

    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getRrn() {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public Date getSaleDateTime() {
        return saleDateTime;
    }

    public void setSaleDateTime(Date saleDateTime) {
        this.saleDateTime = saleDateTime;
    }

    public byte[] getSignImage() {
        return signImage;
    }

    /**
     * Keeps the caller's array itself, not a copy. Later changes to that array show in this object
     * and in whatever is saved from it afterwards.
     */
    public void setSignImage(byte[] tempImg) {
        this.signImage = tempImg;
    }

    public String getSignLocation() {
        return signLocation;
    }

    public void setSignLocation(String signLocation) {
        this.signLocation = signLocation;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }


    public String getTranId() {
        return tranId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getTsi() {
        return tsi;
    }

    public void setTsi(String tsi) {
        this.tsi = tsi;
    }

    public String getTvr() {
        return tvr;
    }

    public void setTvr(String tvr) {
        this.tvr = tvr;
    }


    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getFirstMonth() {
        return firstMonth;
    }

    public void setFirstMonth(String firstMonth) {
        this.firstMonth = firstMonth;
    }

    public String getLastMonth() {
        return lastMonth;
    }

    public void setLastMonth(String lastMonth) {
        this.lastMonth = lastMonth;
    }

    public String getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(String interestRate) {
        this.interestRate = interestRate;
    }

    public String getTenure() {
        return tenure;
    }

    public void setTenure(String tenure) {
        this.tenure = tenure;
    }

    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getAlipayBuyerLoginId() {
        return alipayBuyerLoginId;
    }

    public void setAlipayBuyerLoginId(String alipayBuyerLoginId) {
        this.alipayBuyerLoginId = alipayBuyerLoginId;
    }

    public String getAlipayBuyerUserId() {
        return alipayBuyerUserId;
    }

    public void setAlipayBuyerUserId(String alipayBuyerUserId) {
        this.alipayBuyerUserId = alipayBuyerUserId;
    }

    public String getAlipayCNYAmount() {
        return alipayCNYAmount;
    }

    public void setAlipayCNYAmount(String alipayCNYAmount) {
        this.alipayCNYAmount = alipayCNYAmount;
    }

    public String getAlipayExchangeRate() {
        return alipayExchangeRate;
    }

    public void setAlipayExchangeRate(String alipayExchangeRate) {
        this.alipayExchangeRate = alipayExchangeRate;
    }

    public String getAlipayTranId() {
        return alipayTranId;
    }

    public void setAlipayTranId(String alipayTranId) {
        this.alipayTranId = alipayTranId;
    }

    public String getAlipayTradeNo() {
        return alipayTradeNo;
    }

    public void setAlipayTradeNo(String alipayTradeNo) {
        this.alipayTradeNo = alipayTradeNo;
    }

    /**
     * By default ORMLite reads and writes the field directly, so the names of these accessors do
     * not affect the column name isAlipay.
     */
    public boolean isAlipay() {
        return isAlipay;
    }

    public void setAlipay(boolean alipay) {
        isAlipay = alipay;
    }

    public int getTranNameType() {
        return tranNameType;
    }

    /**
     * Takes any int, unchecked against the TRAN_NAME_TYPE constants. An unknown code is simply
     * stored and then matches only queries that pass the same number.
     */
    public void setTranNameType(int tranNameType) {
        this.tranNameType = tranNameType;
    }

    public String getPriRedeemPoint() {
        return priRedeemPoint;
    }

    public void setPriRedeemPoint(String priRedeemPoint) {
        this.priRedeemPoint = priRedeemPoint;
    }

    public String getSuppRedeemPoint() {
        return suppRedeemPoint;
    }

    public void setSuppRedeemPoint(String suppRedeemPoint) {
        this.suppRedeemPoint = suppRedeemPoint;
    }

    public String getTotalRedeemPoint() {
        return totalRedeemPoint;
    }

    public void setTotalRedeemPoint(String totalRedeemPoint) {
        this.totalRedeemPoint = totalRedeemPoint;
    }

    public String getPriPreviousPoint() {
        return priPreviousPoint;
    }

    public void setPriPreviousPoint(String priPreviousPoint) {
        this.priPreviousPoint = priPreviousPoint;
    }

    public String getSuppPreviousPoint() {
        return suppPreviousPoint;
    }

    public void setSuppPreviousPoint(String suppPreviousPoint) {
        this.suppPreviousPoint = suppPreviousPoint;
    }

    public String getTotalPreviousPoint() {
        return totalPreviousPoint;
    }

    public void setTotalPreviousPoint(String totalPreviousPoint) {
        this.totalPreviousPoint = totalPreviousPoint;
    }

    public String getPriPoint() {
        return priPoint;
    }

    public void setPriPoint(String priPoint) {
        this.priPoint = priPoint;
    }

    public String getSuppPoint() {
        return suppPoint;
    }

    public void setSuppPoint(String suppPoint) {
        this.suppPoint = suppPoint;
    }

    public String getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(String totalPoint) {
        this.totalPoint = totalPoint;
    }

    public String getGiftCode() {
        return giftCode;
    }

    public void setGiftCode(String giftCode) {
        this.giftCode = giftCode;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPointPerGiftCode() {
        return pointPerGiftCode;
    }

    public void setPointPerGiftCode(String pointPerGiftCode) {
        this.pointPerGiftCode = pointPerGiftCode;
    }

    public String getAmountPerGiftCode() {
        return amountPerGiftCode;
    }

    public void setAmountPerGiftCode(String amountPerGiftCode) {
        this.amountPerGiftCode = amountPerGiftCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSpecialParam1() {
        return specialParam1;
    }

    public void setSpecialParam1(String specialParam1) {
        this.specialParam1 = specialParam1;
    }

    public String getSpecialParam2() {
        return specialParam2;
    }

    public void setSpecialParam2(String specialParam2) {
        this.specialParam2 = specialParam2;
    }

    public String getSpecialParam3() {
        return specialParam3;
    }

    public void setSpecialParam3(String specialParam3) {
        this.specialParam3 = specialParam3;
    }

    public String getTransChannel() {
        return transChannel;
    }

    public void setTransChannel(String transChannel) {
        this.transChannel = transChannel;
    }

    public String getPaymentProfileID() {
        return paymentProfileID;
    }

    public void setPaymentProfileID(String paymentProfileID) {
        this.paymentProfileID = paymentProfileID;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getSendEmailStatus() {
        return sendEmailStatus;
    }

    public void setSendEmailStatus(String sendEmailStatus) {
        this.sendEmailStatus = sendEmailStatus;
    }


    /**
     * Use this constructor for an instance that runs queries. Each call builds its own
     * DatabaseHelper, and every data method draws its DAO from it.
     */
    public MasterTrans(Context mContext) {
        helper = new DatabaseHelper(mContext);
        this.context = mContext;
    }

    /**
     * ORMLite needs a no-argument constructor to build each row it reads back. Instances made this
     * way hold no helper, so calling a data method on them throws NullPointerException.
     */
    public MasterTrans() {

    }

    /**
     * Runs an unfiltered query and loads the whole table into one list. On SQLException the empty
     * list made first is returned, so to the caller an error looks the same as an empty table.
     */
    public ArrayList<MasterTrans> getAllTrans() {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTransList;
    }

    /**
     * Returns every row whose mTrxId equals the argument, in no order fixed by the query. It
     * returns an empty list when nothing matches or the query fails.
     */
    public ArrayList<MasterTrans> getTransactionWithMtrxId(String mtrxId) {

        List<MasterTrans> masterTranList = new ArrayList<>();
        try{
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans,Integer>builder = masterTransDao.queryBuilder();
            builder.where().eq("mTrxId",mtrxId);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTranList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTranList;
    }


    /**
     * Exact equality on sendEmailStatus. SQLite compares text case-sensitively under its default
     * collation, so "Sent" and "sent" are different values here.
     */
    public ArrayList<MasterTrans> getTransactionWithSendEmailStatus(String sendEmailStatus) {

        List<MasterTrans> masterTranList = new ArrayList<>();
        try{
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans,Integer>builder = masterTransDao.queryBuilder();
            builder.where().eq("sendEmailStatus",sendEmailStatus);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTranList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTranList;
    }

    /**
     * Lists the rows whose tranNameType equals the given code. For example, TRAN_NAME_TYPE_ALIPAY
     * (10) returns every row stored with 10. The code is turned into a string before it is bound.
     */
    public List<MasterTrans> getAllTransactionByType(int tranNameType){
        List<MasterTrans> masterTranList = new ArrayList<>();
        try{
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans,Integer> builder = masterTransDao.queryBuilder();
            Where<MasterTrans,Integer> where = builder.where();
            where.eq("tranNameType",String.valueOf(tranNameType));
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTranList = masterTransDao.query(preparedQuery);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return masterTranList;
    }

    /**
     * Deletes every row whose tranNameType column equals the argument. The value is bound as a ?
     * parameter, so it never becomes part of the SQL text.
     */
    public int deleteAllTransaction(int tranType) {
        try {
            masterTransDao = helper.getMasterTransDao();
            masterTransDao.executeRaw("DELETE from MasterTrans where tranNameType = ?",
                    String.valueOf(tranType));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns 0 on success and on failure alike, so the return value tells the caller neither
        // the number of rows deleted nor whether the delete ran.
        return 0;
    }
    /**
     * Finds the highest numeric mTrxId among rows of one tranNameType, leaving out rows whose
     * responseCode is 'XX'. Rows with a null responseCode are left out as well, because in SQL a
     * comparison with NULL is not true. For example, stored ids "7", "12" and "9" give 12. With no
     * qualifying row, MAX yields NULL and the method returns 0, the same as on SQLException.
     */
    public int getLatestMtrxId(int tranType) {
        try {
            masterTransDao = helper.getMasterTransDao();
            GenericRawResults<String[]> resultData = masterTransDao.queryRaw("SELECT MAX(CAST(mTrxId AS INTEGER)) FROM MasterTrans WHERE tranNameType = ? AND responseCode != 'XX'", String.valueOf(tranType));

            List<String[]> result = resultData.getResults();
            // An aggregate without GROUP BY always yields exactly one row, so get(0) is safe, and
            // its single column is null when no row qualified. A maximum above 2147483647 makes
            // parseInt throw NumberFormatException, which the SQLException handler does not catch.
            if (result.get(0)[0] != null) {
                // MAX over the integer cast compares numerically (10 above 9); a non-numeric
                // mTrxId counts as its leading digits, or 0.
                return Integer.parseInt(result.get(0)[0].toString());
            }

            resultData.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return 0;
    }

    //get All data based on traceNo
    public ArrayList<MasterTrans> getTransactionWithTraceNo(String traceNo) {

        // Exact match on traceNo that returns every row sharing it. selectMasterTransById applies
        // the same filter but keeps only the first row.
        List<MasterTrans> masterTranList = new ArrayList<>();
        try{
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans,Integer>builder = masterTransDao.queryBuilder();
            builder.where().eq("traceNo",traceNo);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTranList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTranList;
    }

    //get All data based on Reference
    public ArrayList<MasterTrans> getTransactionWithReference(String reference) {

        List<MasterTrans> masterTranList = new ArrayList<>();
        try{
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans,Integer>builder = masterTransDao.queryBuilder();
            builder.where().eq("reference",reference);
            // Descending order on a text column is lexical. Trace numbers "9", "10" and "100" come
            // back as "9", "100", "10", so only fixed-width values come out in numeric order.
            builder.orderBy("traceNo",false);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTranList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTranList;
    }

    //To get data of all transaction depending on Response Code provided
    public ArrayList<MasterTrans> getMasterTransDataByResponseCode(String respCode) {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            // An empty string skips the filter and lists the whole table. Any other value, such as
            // "00", is matched exactly, and a null argument throws before any query is built.
            if (respCode.length() > 0) {
                builder.where().eq("responseCode", respCode);
            }
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTransList;
    }

    // get transaction based on bankStatus
    public ArrayList<MasterTrans> getMasterTransDataByBankStatus(String bankStatus) {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            // An empty value applies no filter and returns every row. A null value throws on
            // length().
            if (bankStatus.length() > 0) {
                builder.where().eq("bankStatus", bankStatus);
            }
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTransList;
    }

    //To add new data to the MasterTrans table
    public boolean addMasterTransData(MasterTrans newMasterTransObj) {
        // create inserts the object as a new row. Because id is generated, ORMLite fills in the id
        // on newMasterTransObj afterwards, so the same object can later be passed to
        // updateMasterTransData.
        try {
            masterTransDao = helper.getMasterTransDao();
            masterTransDao.create(newMasterTransObj);
            // Logs tranId, a column the caller sets, not the generated id.
            Log.i("mpay", "The id for new data" + newMasterTransObj.getTranId());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Dao.update rewrites every persisted column of the row whose id matches, so a field left null
     * on the object overwrites the stored value with null. The updated-row count is ignored, so
     * true means only that no SQLException occurred.
     */
    public boolean updateMasterTransData(MasterTrans updateMasterTransObj){
        try{
            Log.i(TAG, "the id is " + updateMasterTransObj.getTranId());
            masterTransDao = helper.getMasterTransDao();
            masterTransDao.update(updateMasterTransObj);
        }catch (SQLException e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //update the signature image and signature location in master trans table
    public boolean updateMasterTransSignAndLocation(String mtrxID, byte[] image,
                                                    String location) {
        try {
            masterTransDao = helper.getMasterTransDao();
            // Unlike updateMasterTransData, this changes only signImage and signLocation, on every
            // row with the given mTrxId, and leaves the other columns as stored. It returns true
            // even when no row matched, because the count from update() is discarded.
            UpdateBuilder<MasterTrans, Integer> updateBuilder = masterTransDao.updateBuilder();
            updateBuilder.where().eq("mTrxId", mtrxID);
            updateBuilder.updateColumnValue("signImage", image);
            updateBuilder.updateColumnValue("signLocation", location);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //update the receipt email in master trans table
    public boolean updateMasterTransReceiptEmail(String mtrxID, String email) {
        try {
            masterTransDao = helper.getMasterTransDao();
            // Changes only receiptEmail on every row sharing the mTrxId. A mismatch still reports
            // true.
            UpdateBuilder<MasterTrans, Integer> updateBuilder = masterTransDao.updateBuilder();
            updateBuilder.where().eq("mTrxId", mtrxID);
            updateBuilder.updateColumnValue("receiptEmail", email);
            updateBuilder.update();

        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A delete builder with no where clause removes every row in the table, whatever its
     * tranNameType. Compare deleteAllTransaction, which deletes one type only.
     */
    public boolean deleteAllMasterTransData() {
        try {
            masterTransDao = helper.getMasterTransDao();
            DeleteBuilder<MasterTrans, Integer> deleteBuilder = masterTransDao.deleteBuilder();
            // The logged number is the count of rows deleted; the method still returns only true
            // or false.
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes all rows with this mTrxId. It returns true even when none matched, since the count
     * is only logged.
     */
    public boolean deleteMasterTransData(String mtrxID) {
        try {
            masterTransDao = helper.getMasterTransDao();
            DeleteBuilder<MasterTrans, Integer> deleteBuilder = masterTransDao.deleteBuilder();
            deleteBuilder.where().eq("mTrxId", mtrxID);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Removes every row whose invoiceNo equals the argument. The deleted count goes to the log,
     * and true means only that no SQLException occurred.
     */
    public boolean deleteMasterTransDataWithInv(String invoiceNo) {
        try {
            masterTransDao = helper.getMasterTransDao();
            DeleteBuilder<MasterTrans, Integer> deleteBuilder = masterTransDao.deleteBuilder();
            deleteBuilder.where().eq("invoiceNo", invoiceNo);
            Log.i(TAG, "Delete is " + deleteBuilder.delete());
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // get Data based on specialparam (appLabel, merchantid and traceNo)
    public MasterTrans getMasterTransWithSpecialParam(String traceNo, String appLabel, String merchantId) {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            // All three columns must match. The first row of the result is returned. With no
            // match, or when an SQLException leaves the list empty, get(0) throws
            // IndexOutOfBoundsException to the caller.
            Where<MasterTrans, Integer> where = builder.where();
            where.eq("traceNo", traceNo).and().eq("appLabel", appLabel)
                    .and().eq("merchantId", merchantId);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return masterTransList.get(0);
    }

    /**
     * Matches the params argument against the traceNo column. When several rows share a trace
     * number, the query does not fix which one comes first.
     */
    public MasterTrans selectMasterTransById(String params) {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();

        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            Where<MasterTrans, Integer> where = builder.where();
            where.eq("traceNo", params);
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Returns null when nothing matched or the query failed, so callers must check for null
        // before using the result.
        return masterTransList.size() == 0 ? null : masterTransList.get(0);
    }

    // transactions with responseCode 99, 88 or CD
    public ArrayList<MasterTrans> clearReversalChecking() {
        List<MasterTrans> masterTransList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            // The three equalities are joined by OR, so a row with any one of the codes is
            // returned. Rows with another code or a null code are not.
            builder.where().eq("responseCode", "99")
                    .or().eq("responseCode", "88")
                    .or().eq("responseCode", "CD");
            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            masterTransList = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return (ArrayList<MasterTrans>) masterTransList;
    }

    /**
     * column is used directly as a column name, so it must name one of this class's persisted
     * fields. value is wrapped as %value% for a substring match; searching refNo for "123" also
     * matches "A1234". Any % or _ inside value also acts as a LIKE wildcard, and SQLite's LIKE
     * compares ASCII letters without regard to case.
     */
    public ArrayList<MasterTrans> searchTranData(String column, String value) {
        ArrayList<MasterTrans> tranList = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            builder.where().like(column, "%" + value + "%");

            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            // On SQLException the cast is skipped and the empty list made at the start is
            // returned.
            tranList = (ArrayList<MasterTrans>) masterTransDao.query(preparedQuery);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return tranList;
    }

    /**
     * Builds one ZReportEntity for each distinct appLabel among approved rows in the window, then
     * a final GRANDTOTAL row that sums them. With no rows in the window, the result holds only a
     * GRANDTOTAL row with every total at zero.
     */
    public ArrayList<ZReportEntity> getZReportForDate(Date reconcileDate) {
        ArrayList<ZReportEntity> report = new ArrayList<ZReportEntity>();
        List<MasterTrans> transactionArray = new ArrayList<MasterTrans>();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(reconcileDate);
        // Adding zero hours, minutes and seconds leaves reconcileDate unchanged. The window
        // therefore starts at whatever time of day reconcileDate carries, not at midnight.
        startDate.add(Calendar.HOUR, 0);
        startDate.add(Calendar.MINUTE, 0);
        startDate.add(Calendar.SECOND, 0);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(reconcileDate);
        // The end is 23 h 59 min 59 s after the start. For a reconcileDate at 09:30:00, the window
        // runs to 09:29:59 the next day. For a reconcileDate at midnight, it covers that calendar
        // day up to 23:59:59.
        endDate.add(Calendar.HOUR, 23);
        endDate.add(Calendar.MINUTE, 59);
        endDate.add(Calendar.SECOND, 59);
        // Only rows with responseCode "00" come back, so declined or reversed transactions never
        // enter the totals.
        transactionArray = getTransactionBetweenDate(startDate, endDate);

        ArrayList<String> applabel = new ArrayList<>();
        double saleTotal = 0.0;
        double preAuthTotal = 0.0;
        double refundTotal = 0.0;
        double voidSaleTotal = 0.0;
        double voidRefundTotal = 0.0;

        double grandSaleTotal = 0.0;
        double grandPreauthTotal = 0.0;
        double grandRefundTotal = 0.0;
        double grandVoidSaleTotal = 0.0;
        double grandVoidRefundTotal = 0.0;

        // Collects distinct issuers in order of first appearance. contains uses equals, so labels
        // that differ only in case become separate issuers, and a null label is kept once.
        for (int i = 0; i < transactionArray.size(); i++) {
            if (applabel.contains(transactionArray.get(i).getAppLabel()) == false) {
                applabel.add(transactionArray.get(i).getAppLabel());
            }
        }
        // Each issuer pass rescans the whole window, so the work grows as issuers times rows. The
        // bucket totals are reset at the start of each pass so that one issuer's sums do not carry
        // into the next.
        for (int j = 0; j < applabel.size(); j++) {
            ZReportEntity reportObject = new ZReportEntity();
            saleTotal = 0;
            preAuthTotal = 0;
            refundTotal = 0;
            voidSaleTotal = 0;
            voidRefundTotal = 0;

            reportObject.setIssuer(applabel.get(j));
            for (int k = 0; k < transactionArray.size(); k++) {
                // TextUtils.equals treats two nulls as equal, so rows with a null appLabel are
                // totalled under the null issuer.
                if (TextUtils.equals(transactionArray.get(k).getAppLabel(), reportObject.getIssuer())) {
                    // Every row in the window must have a non-null tranType and subType, since
                    // methods are called on them. The buckets take the stored type pairs: sale
                    // 0200/00, preauth 0100/00, refund 0200/32, void sale 0200/02, void refund
                    // 0200/42; any other pair adds to no total.
                    if (transactionArray.get(k).getTranType().equalsIgnoreCase("0200")
                            && transactionArray.get(k).getSubType().equalsIgnoreCase("00")) {
                        saleTotal += transactionArray.get(k).getAmount() + transactionArray.get(k).getAmountOther()
                                + transactionArray.get(k).getCashBack();
                    } else if (transactionArray.get(k).getTranType().equalsIgnoreCase("0100")
                            && transactionArray.get(k).getSubType().equalsIgnoreCase("00")) {
                        preAuthTotal += transactionArray.get(k).getAmount() + transactionArray.get(k).getAmountOther()
                                + transactionArray.get(k).getCashBack();
                    } else if (transactionArray.get(k).getTranType().equalsIgnoreCase("0200")
                            && transactionArray.get(k).getSubType().equalsIgnoreCase("32")) {
                        refundTotal += transactionArray.get(k).getAmount() + transactionArray.get(k).getAmountOther()
                                + transactionArray.get(k).getCashBack();
                    } else if (transactionArray.get(k).getTranType().equalsIgnoreCase("0200")
                            && transactionArray.get(k).getSubType().equalsIgnoreCase("02")) {
                        voidSaleTotal += transactionArray.get(k).getAmount() + transactionArray.get(k).getAmountOther()
                                + transactionArray.get(k).getCashBack();
                    } else if (transactionArray.get(k).getTranType().equalsIgnoreCase("0200")
                            && transactionArray.get(k).getSubType().equalsIgnoreCase("42")) {
                        voidRefundTotal += transactionArray.get(k).getAmount() + transactionArray.get(k).getAmountOther()
                                - transactionArray.get(k).getCashBack();
                    }
                }
            }
            reportObject.setSaleTotal(saleTotal);
            reportObject.setPreauthTotal(preAuthTotal);
            reportObject.setRefundTotal(refundTotal);
            reportObject.setVoidSaleTotal(voidSaleTotal);
            reportObject.setVoidRefundTotal(voidRefundTotal);
            // Net amount is sales minus refunds. Preauth and both void totals are reported but
            // left out of it; for example, sales of 150.00 and refunds of 40.00 give 110.00
            // whatever the void figures are.
            reportObject.setTotalAmount(saleTotal - refundTotal);

            // The grand totals add up each issuer's final bucket values, so each equals the sum of
            // that column over all issuer rows.
            grandSaleTotal += saleTotal;
            grandPreauthTotal += preAuthTotal;
            grandRefundTotal += refundTotal;
            grandVoidSaleTotal += voidSaleTotal;
            grandVoidRefundTotal += voidRefundTotal;

            report.add(reportObject);
        }
        // Appended after every issuer row, so callers find it last in the list, with the fixed
        // issuer label GRANDTOTAL.
        ZReportEntity reportObject = new ZReportEntity();
        reportObject.setIssuer("GRANDTOTAL");
        reportObject.setSaleTotal(grandSaleTotal);
        reportObject.setPreauthTotal(grandPreauthTotal);
        reportObject.setRefundTotal(grandRefundTotal);
        reportObject.setVoidSaleTotal(grandVoidSaleTotal);
        reportObject.setVoidRefundTotal(grandVoidRefundTotal);
        reportObject.setTotalAmount(grandSaleTotal - grandRefundTotal);
        report.add(reportObject);
        return report;
    }

    /**
     * SQL BETWEEN includes both ends, so a sale stamped exactly at the last second of the window
     * is counted. Only approved rows are returned.
     */
    private ArrayList<MasterTrans> getTransactionBetweenDate(Calendar startDate, Calendar endDate) {
        List<MasterTrans> transactionArray = new ArrayList<MasterTrans>();
        try {
            masterTransDao = helper.getMasterTransDao();
            QueryBuilder<MasterTrans, Integer> builder = masterTransDao.queryBuilder();
            // a new where() call replaces the previous clause, so both conditions are chained
            builder.where().between("saleDateTime", startDate.getTime(), endDate.getTime())
                    .and().eq("responseCode", "00");

            PreparedQuery<MasterTrans> preparedQuery = builder.prepare();
            transactionArray = masterTransDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // On SQLException this returns the empty list made first, which makes the Z report produce
        // only a zero GRANDTOTAL row.
        return (ArrayList<MasterTrans>) transactionArray;
    }


    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getBmid() {
        return bmid;
    }

    public void setBmid(String bmid) {
        this.bmid = bmid;
    }

    public String getBtid() {
        return btid;
    }

    public void setBtid(String btid) {
        this.btid = btid;
    }

    /**
     * A single column, separate from the numbered specialParam1 to specialParam3 columns; nothing
     * in this class copies values between them.
     */
    public String getSpecialparam() {
        return specialparam;
    }

    public void setSpecialparam(String specialparam) {
        this.specialparam = specialparam;
    }

    /**
     * Prints every field, including helper, context and the DAO. signImage is rendered byte by
     * byte through Arrays.toString, so a stored signature can make the string very long. Card and
     * customer fields such as maskedCardNo, customerName and receiptEmail appear in it as stored.
     */
    @Override
    public String toString() {
        return "MasterTrans{" +
                "masterTransDao=" + masterTransDao +
                ", helper=" + helper +
                ", context=" + context +
                ", id=" + id +
                ", ac='" + ac + '\'' +
                ", accountType='" + accountType + '\'' +
                ", aid='" + aid + '\'' +
                ", amount=" + amount +
                ", amountOther=" + amountOther +
                ", cashBack=" + cashBack +
                ", appLabel='" + appLabel + '\'' +
                ", authCode='" + authCode + '\'' +
                ", bankStatus='" + bankStatus + '\'' +
                ", bankStatusInfo='" + bankStatusInfo + '\'' +
                ", batch='" + batch + '\'' +
                ", cardName='" + cardName + '\'' +
                ", cardType='" + cardType + '\'' +
                ", checksum='" + checksum + '\'' +
                ", configName='" + configName + '\'' +
                ", customerName='" + customerName + '\'' +
                ", isr='" + isr + '\'' +
                ", kernelVersion='" + kernelVersion + '\'' +
                ", maskedCardNo='" + maskedCardNo + '\'' +
                ", merchantId='" + merchantId + '\'' +
                ", mTrxId='" + mTrxId + '\'' +
                ", orderId='" + orderId + '\'' +
                ", readMode='" + readMode + '\'' +
                ", receiptEmail='" + receiptEmail + '\'' +
                ", refNo='" + refNo + '\'' +
                ", reference='" + reference + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", responseMessage='" + responseMessage + '\'' +
                ", rrn='" + rrn + '\'' +
                ", saleDateTime=" + saleDateTime +
                ", signImage=" + Arrays.toString(signImage) +
                ", signLocation='" + signLocation + '\'' +
                ", subType='" + subType + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", traceNo='" + traceNo + '\'' +
                ", tranId='" + tranId + '\'' +
                ", tranType='" + tranType + '\'' +
                ", tsi='" + tsi + '\'' +
                ", tvr='" + tvr + '\'' +
                ", originId='" + originId + '\'' +
                ", hasData=" + hasData +
                ", protocol='" + protocol + '\'' +
                ", bmid='" + bmid + '\'' +
                ", btid='" + btid + '\'' +
                ", specialparam='" + specialparam + '\'' +
                ", firstMonth='" + firstMonth + '\'' +
                ", lastMonth='" + lastMonth + '\'' +
                ", interestRate='" + interestRate + '\'' +
                ", tenure='" + tenure + '\'' +
                ", alipayBuyerLoginId='" + alipayBuyerLoginId + '\'' +
                ", alipayBuyerUserId='" + alipayBuyerUserId + '\'' +
                ", alipayCNYAmount='" + alipayCNYAmount + '\'' +
                ", alipayExchangeRate='" + alipayExchangeRate + '\'' +
                ", alipayTranId='" + alipayTranId + '\'' +
                ", alipayTradeNo='" + alipayTradeNo + '\'' +
                ", isAlipay=" + isAlipay +
                ", tranNameType=" + tranNameType +
                ", voidDateTime=" + voidDateTime +
                ", voidRefNo='" + voidRefNo + '\'' +
                ", tranTypeString='" + tranTypeString + '\'' +
                ", vendorTranId='" + vendorTranId + '\'' +
                ", userAccTag='" + userAccTag + '\'' +
                ", userAccID='" + userAccID + '\'' +
                ", tranAmount1='" + tranAmount1 + '\'' +
                ", tranCurrency1='" + tranCurrency1 + '\'' +
                ", exchangeRate1='" + exchangeRate1 + '\'' +
                ", tranAmount2='" + tranAmount2 + '\'' +
                ", tranCurrency2='" + tranCurrency2 + '\'' +
                ", exchangeRate2='" + exchangeRate2 + '\'' +
                ", tranAmount3='" + tranAmount3 + '\'' +
                ", tranCurrency3='" + tranCurrency3 + '\'' +
                ", voucherData='" + voucherData + '\'' +
                ", invoiceNo='" + invoiceNo + '\'' +
                ", paymentLink='" + paymentLink + '\'' +
                ", payTextCustEmail='" + payTextCustEmail + '\'' +
                ", payTextCustMobile='" + payTextCustMobile + '\'' +
                ", payTextSuccessDateTime=" + payTextSuccessDateTime +
                ", priRedeemPoint='" + priRedeemPoint + '\'' +
                ", suppRedeemPoint='" + suppRedeemPoint + '\'' +
                ", totalRedeemPoint='" + totalRedeemPoint + '\'' +
                ", priPreviousPoint='" + priPreviousPoint + '\'' +
                ", suppPreviousPoint='" + suppPreviousPoint + '\'' +
                ", totalPreviousPoint='" + totalPreviousPoint + '\'' +
                ", priPoint='" + priPoint + '\'' +
                ", suppPoint='" + suppPoint + '\'' +
                ", totalPoint='" + totalPoint + '\'' +
                ", giftCode='" + giftCode + '\'' +
                ", quantity='" + quantity + '\'' +
                ", pointPerGiftCode='" + pointPerGiftCode + '\'' +
                ", amountPerGiftCode='" + amountPerGiftCode + '\'' +
                ", value='" + value + '\'' +
                ", specialParam1='" + specialParam1 + '\'' +
                ", specialParam2='" + specialParam2 + '\'' +
                ", specialParam3='" + specialParam3 + '\'' +
                ", transChannel='" + transChannel + '\'' +
                ", paymentProfileID='" + paymentProfileID + '\'' +
                ", merchantName='" + merchantName + '\'' +
                ", sendEmailStatus='" + sendEmailStatus + '\'' +

                '}';
    }
}
