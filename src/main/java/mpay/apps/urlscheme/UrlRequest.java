/*
 * Carries the fields of one URL scheme request, filled from a link's query and read back by later
 * steps, with a getter and a setter for each field and no other logic. String fields start as ""
 * so that an absent key reads back as empty text, except paymentMethod, which starts null, and
 * currencyCode, which starts as "$". Numbers and flags start at 0 and false. prodImage and
 * reconcileDate start null, so readers must check them before use.
 */
package mpay.apps.urlscheme;

import java.util.Date;

/**
 * A class that will serve as the model for the URL scheme request.
 */
public class UrlRequest {

    /**
     * UrlSchemeReqFormat sets these flags to true only when the query value is exactly "1" and
     * never sets them back to false, so each stays false unless a matching key carries "1".
     */
    private boolean sendReceipt;
    private boolean sendNotification;
    private boolean sendSign;
    private boolean testMode;

    /**
     * These are stored as the double that Double.parseDouble produced. When an amount value does
     * not parse, the parser stores 0, and when the key is absent or empty the field keeps its
     * current value.
     */
    private double amount;
    private double amountOther;
    private double cashBack;

    /**
     * The "" defaults let callers use equals or length on these fields without a null check when
     * the key was missing from the query. A setter can still store null if one is passed.
     */
    private String xSource = "";
    private String callbackUrl = "";
    private String methodName = "";
    private String apiKey = "";

    private String currencyNum = "";
    /**
     * Starts as the dollar sign and holds whatever text is later passed to setCurrencyCode.
     */
    private String currencyCode = "$";
    private String tranType = "";
    private String subTranType = "";
    private String traceNo = "";
    private String description = "";
    /**
     * This is the only String field without an initial value, so it stays null until
     * setPaymentMethod runs, unlike its neighbours, which read "" when unset.
     */
    private String paymentMethod;
    private String reference = "";
    private String receiptMail = "";
    private String maskedCardNo = "";
    private String xSuccess = "";
    private String xFailure = "";
    private String xCancel = "";
    private String userId = "";
    private String userName = "";
    private String projectCode = "";
    private String specialParam = "";

    private String mpayId = "";
    private String etailerEmail = "";

    /**
     * Holds the bytes decoded from the Base64 image value. It is set to null when that value is
     * empty or does not decode. The setter stores the array it is given and the getter returns
     * that same array, so a change made through either reference shows in both.
     */
    private byte[] prodImage;

    /**
     * Stays null until a reconcileDate value parses as dd-MM-yyyy. The Date object is stored and
     * returned as is, so a caller that changes it through setTime changes this request too.
     */
    private Date reconcileDate;

    /**
     * This flag's getter uses the is prefix, while the other flags are read through get methods
     * such as getSendReceipt.
     */
    public boolean isSendSign() {
        return sendSign;
    }

    public void setSendSign(boolean sendSign) {
        this.sendSign = sendSign;
    }

    /**
     * Leaves every field at its declared default; values arrive only through the setters.
     */
    public UrlRequest() {
    }

    public void setXSource(String xsource) {
        this.xSource = xsource;
    }

    public void setCallbackUrl(String callback) {
        this.callbackUrl = callback;
    }

    public void setMethodName(String methodname) {
        this.methodName = methodname;
    }

    public void setApiKey(String apikey) {
        this.apiKey = apikey;
    }

    public void setCurrencyCode(String currencycode) {
        this.currencyCode = currencycode;
    }

    public void setCurrencyNum(String currencynum) {
        this.currencyNum = currencynum;
    }

    public void setTranType(String trantype) {
        this.tranType = trantype;
    }

    public void setSubTranType(String subtype) {
        this.subTranType = subtype;
    }

    public void setTraceNo(String traceno) {
        this.traceNo = traceno;
    }

    public void setProdImage(byte[] prodimage) {
        this.prodImage = prodimage;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setReference(String ref) {
        this.reference = ref;
    }

    public void setMaskedCardNo(String maskedCardNo) {
        this.maskedCardNo = maskedCardNo;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAmountOther(double amountother) {
        this.amountOther = amountother;
    }

    public void setCashBack(double cashBack) {
        this.cashBack = cashBack;
    }

    public void setReconcileDate(Date reconciledate) {
        this.reconcileDate = reconciledate;
    }

    public void setSendReceipt(boolean sendreceipt) {
        this.sendReceipt = sendreceipt;
    }

    public void setSendNotification(boolean sendnotif) {
        this.sendNotification = sendnotif;
    }

    public void setTestMode(boolean testmode) {
        this.testMode = testmode;
    }

    public void setXSuccess(String xsuccess) {
        this.xSuccess = xsuccess;
    }

    public void setXFailure(String xfailure) {
        this.xFailure = xfailure;
    }

    public void setXCancel(String xcancel) {
        this.xCancel = xcancel;
    }

    public void setUserId(String opId) {
        this.userId = opId;
    }

    public void setUserName(String opName) {
        this.userName = opName;
    }

    public void setProjectCode(String projectcode) {
        this.projectCode = projectcode;
    }

    public void setSpecialParam(String specialparam) {
        this.specialParam = specialparam;
    }

    public void setMpayId(String mpayid) {
        this.mpayId = mpayid;
    }

    public void setEtailerEmail(String etaileremail) {
        this.etailerEmail = etaileremail;
    }

    public String getXSource() {
        return this.xSource;
    }

    public String getCallbackUrl() {
        return this.callbackUrl;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public String getCurrencyCode() {
        return this.currencyCode;
    }

    public String getCurrencyNum() {
        return this.currencyNum;
    }

    public String getTranType() {
        return this.tranType;
    }

    public String getSubTranType() {
        return this.subTranType;
    }

    public String getTraceNo() {
        return this.traceNo;
    }

    public byte[] getProdImage() {
        return this.prodImage;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public String getReference() {
        return this.reference;
    }

    public String getMaskedCardNo() {
        return this.maskedCardNo;
    }

    public double getAmount() {
        return this.amount;
    }

    public double getAmountOther() {
        return this.amountOther;
    }

    public double getCashBack() {
        return this.cashBack;
    }

    public Date getReconcileDate() {
        return this.reconcileDate;
    }

    public boolean getSendReceipt() {
        return this.sendReceipt;
    }

    public boolean getSendNotification() {
        return this.sendNotification;
    }

    public boolean getTestMode() {
        return this.testMode;
    }

    public String getXSuccess() {
        return this.xSuccess;
    }

    public String getXFailure() {
        return this.xFailure;
    }

    public String getXCancel() {
        return this.xCancel;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getReceiptMail() {
        return this.receiptMail;
    }

    public void setReceiptMail(String receiptMail) {
        this.receiptMail = receiptMail;
    }

    public String getProjectCode() {
        return this.projectCode;
    }

    public String getSpecialParam() {
        return this.specialParam;
    }

    public String getMpayId() {
        return this.mpayId;
    }

    public String getEtailerEmail() {
        return this.etailerEmail;
    }
}
