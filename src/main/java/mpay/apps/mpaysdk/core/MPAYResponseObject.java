/*
 * Carries the result of one payment transaction as plain mutable fields: amounts, response and
 * bank status, card, merchant and terminal identifiers, receipt details and an optional signature
 * image. Accessor pairs store and return values with no validation or derivation. Until a caller
 * assigns them, strings and the date stay null, amounts stay 0.0 and hasData stays false.
 */
package mpay.apps.mpaysdk.core;

import java.util.Date;

public class MPAYResponseObject {

	/**
	 * Both amounts are plain doubles with no currency or scale kept here, and an unfilled object
	 * reports 0.0 for each.
	 */
	private double amount, amountOther;
	private String cardType, authCode, responseMessage, isr, subType,
			kernelVersion, ac;

	/**
	 * Status and identifier values are kept as strings exactly as set, so any padding or leading
	 * zeros a caller supplies survive. None of them is parsed or checked.
	 */
	private String responseCode, refNo, rrn, batch, traceNo, aid, tvr, tsi,
			tranType, bankStatus, customerName, merchantId, terminalId,
			maskedCardNo, bankStatusInfo;
	private String mTrxId, orderId;

	private String protocol, appLabel, cardName, checksum, configName;
	private String readMode, tranId, receiptEmail, originId;

	/**
	 * Held by reference. setSaleDateTime stores the caller's Date object itself, so changing that
	 * object later changes what getSaleDateTime returns.
	 */
	private Date saleDateTime;

	private String signLocation;

	/**
	 * Raw bytes of a signature image. The field is null until setSignImage is called, and the
	 * stored array is the caller's own, not a copy.
	 */
	private byte[] signImage;

	/**
	 * Stays false until setHasData(true) is called. Nothing in this class derives it from whether
	 * other fields were filled.
	 */
	private boolean hasData;

	private String reference;

	private String bmid;

	private String btid;

	public String getAc() {
		return ac;
	}

	public void setAc(String ac) {
		this.ac = ac;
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

	/**
	 * The response code is a string, so comparisons against expected codes must use equals rather
	 * than ==.
	 */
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
	 * The parameter name differs from the field, but the assignment is a direct store. Passing
	 * null clears the image.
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

	/**
	 * The is-prefix on hasData means bean-style tools see a boolean property named hasData.
	 */
	public boolean isHasData() {
		return hasData;
	}

	public void setHasData(boolean hasData) {
		this.hasData = hasData;
	}

	public String getReference() {
		return reference;
	}

	/**
	 * @param reference
	 *            the reference to set
	 */
	public void setReference(String reference) {
		// Stores the value as given. A null is accepted and returned later by getReference.
		this.reference = reference;
	}

	public void setBmid(String bmid) {
		this.bmid = bmid;
	}

	public String getBmid() {
		return bmid;
	}

	public void setBtid(String btid) {
		this.btid = btid;
	}

	/**
	 * The bmid and btid accessors store and return the strings unchanged, like the other
	 * identifier fields.
	 */
	public String getBtid() {
		return btid;
	}
}
