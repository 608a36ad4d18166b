/*
 * Holds the result of one payment as plain fields, each set and read through its own setter and
 * getter, with no persistence, checks or conversions. A caller fills an instance step by step and
 * passes it on. Any field that is never set reads back as null, or 0.0 for the three amounts.
 */
package mpay.apps.mpaypro.entity;

import java.util.Date;

import mpay.apps.urlscheme.ResponseCode;

public class PaymentResponse
{
    private String tid;
    private String mid;
    private String ac;
    private String aid;
    /**
     * The amount, cash-back and other-amount values are kept as doubles exactly as given. No
     * rounding or currency scaling happens here.
     */
    private double amount;
    private double cashBack;
    private double amountOther;
    private String appLabel;
    private String authCode;
    private String bankErrorCode;
    private String bankErrorMsg;
    private String batchNo;
    private String cardName;
    private String cardNumber;
    private String configName;
    private String isr;
    private String mtrxId;
    private String traceNo;
    private String entryMode;
    private String recipientEmail;
    /**
     * This is the status value taken from ResponseCode.ResponseCodeType. It stays null until
     * setResponseCodeType is called.
     */
    private ResponseCode.ResponseCodeType responseCodeType;
    private String errorMessage;
    private String rrn;
    /**
     * The setter stores the caller's Date object itself. If that object is changed later,
     * getTranDateTime shows the change.
     */
    private Date tranDateTime;
    private String tranType;
    private String subTranType;
    private String tsi;
    private String tvr;
    private String reference;
    private String scheme;
    private String specialParam;

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }
    public void setTid(String tid) {
        this.tid = tid;
    }
    public void setMid(String mid){
        this.mid = mid;
    }
    public void setAc(String ac) {
        this.ac = ac;
    }
    public void setAid(String aid) {
        this.aid = aid;
    }
    public void setAmount(double amount){
        this.amount = amount;
    }
    public void setAmountOther(double amountother){
        this.amountOther = amountother;
    }
    public void setCashBack(double cashBack){
        this.cashBack = cashBack;
    }
    public void setAppLabel(String applabel){
        this.appLabel = applabel;
    }
    public void setAuthCode(String authcode){
        this.authCode = authcode;
    }
    public void setBankErrorCode(String bankerrorcode){
        this.bankErrorCode = bankerrorcode;
    }
    public void setBankErrorMsg(String bankerrormsg){
        this.bankErrorMsg = bankerrormsg;
    }
    public void setBatchNo(String batchno){
        this.batchNo = batchno;
    }
    public void setCardName(String cardname){
        this.cardName = cardname;
    }
    public void setCardNumber(String cardnumber){
        this.cardNumber = cardnumber;
    }
    public void setConfigName(String configname){
        this.configName = configname;
    }
    public void setIsr(String isr) {
        this.isr = isr;
    }
    public void setMtrxId(String mtrxid){
        this.mtrxId = mtrxid;
    }
    public void setTraceNo(String traceno){
        this.traceNo = traceno;
    }
    public void setEntryMode(String entrymode){
        this.entryMode = entrymode;
    }
    public void setRecipientEmail(String email){
        this.recipientEmail = email;
    }
    public void setResponseCodeType(ResponseCode.ResponseCodeType responseCode)
    {
        // No check is made against the other fields. An error message or bank error code can be
        // set regardless of which response type is stored.
        this.responseCodeType = responseCode;
    }
    public void setErrorMessage(String errormsg){
        this.errorMessage = errormsg;
    }
    public void setRrn(String rrn) {
        this.rrn = rrn;
    }
    public void setTranDateTime(Date tranDate){
        this.tranDateTime = tranDate;
    }
    public void setTranType(String trantype){
        this.tranType = trantype;
    }
    public void setSubTranType(String subtype){
        this.subTranType = subtype;
    }
    public void setTsi(String tsi) {
        this.tsi = tsi;
    }
    public void setTvr(String tvr) {
        this.tvr = tvr;
    }
    public void setSpecialParam(String specialParam) {
        this.specialParam = specialParam;
    }
    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getScheme()
    {
        return scheme;
    }
    public String getTid() {
        return tid;
    }
    public String getMid(){
        return mid;
    }
    public String getAc() {
        return ac;
    }
    public String getAid(){
        return aid;
    }
    public double getAmount(){
        return amount;
    }
    public double getAmountOther(){
        return amountOther;
    }
    public double getCashBack(){
        return cashBack;
    }
    public String getAppLabel(){
        return appLabel;
    }
    public String getAuthCode(){
        return authCode;
    }
    public String getBankErrorCode(){
        return bankErrorCode;
    }
    public String getBankErrorMsg(){
        return bankErrorMsg;
    }
    public String getBatchNo(){
        return batchNo;
    }
    public String getCardName(){
        return cardName;
    }
    public String getCardNumber(){
        return cardNumber;
    }
    public String getConfigName(){
        return configName;
    }
    public String getIsr(){
        return isr;
    }
    public String getMtrxId(){
        return mtrxId;
    }
    public String getTraceNo(){
        return traceNo;
    }
    public String getEntryMode(){
        return entryMode;
    }
    public String getRecipientEmail(){
        return recipientEmail;
    }
    public ResponseCode.ResponseCodeType getResponseCodeType()
    {
        return responseCodeType;
    }
    public String getErrorMessage(){
        return errorMessage;
    }
    public String getRrn(){
        return rrn ;
    }
    public Date getTranDateTime(){
        return tranDateTime;
    }
    public String getTranType(){
        return tranType;
    }
    public String getSubTranType(){
        return subTranType;
    }
    public String getTsi() {
        return tsi;
    }
    public String getTvr() {
        return tvr;
    }
    public String getReference() {
        return reference;
    }
    /**
     * Like every other getter, this returns the stored value as it is, so it is null when
     * setSpecialParam was never called.
     */
    public String getSpecialParam(){ return  specialParam; }

}
