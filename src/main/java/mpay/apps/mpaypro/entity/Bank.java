/*
 * Maps each bank configuration record to a row of the ORMLite "Bank" table, with one String column
 * per annotated field, and also carries its own data-access methods. An instance built with a
 * Context holds a DatabaseHelper and acts as the access object. Each method fetches the Bank DAO
 * from that helper, then builds and runs a query, insert or delete. Most lookups keep only rows
 * whose status column equals "A". SQL failures are caught and printed, so callers get an empty
 * list, null or false instead of an exception.
 */
package mpay.apps.mpaypro.entity;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Bank")
public class Bank {

	/**
	 * Tag for the row-count log line written by deleteAllBankData.
	 */
	private final static String TAG = Bank.class.getName();
	/**
	 * Reassigned from the helper at the start of every data method, so it only ever holds the DAO
	 * fetched by the most recent call.
	 */
	private Dao<Bank, Integer> bankDao;
	Context context;
	/**
	 * Set only by the Context constructor; every data method dereferences it, so those methods
	 * need an instance built that way.
	 */
	DatabaseHelper helper;

	/**
	 * No column options are given, so ORMLite names each column after its field; the literal
	 * column names "status", "bankName" and "bankId" in the queries below must stay in step with
	 * these field names.
	 */
	@DatabaseField
	private String tips;
	@DatabaseField
	private String url;
	@DatabaseField
	private String bankId;
	@DatabaseField
	private String bankMid;
	@DatabaseField
	private String bankTid;
	@DatabaseField
	private String bankName;
	@DatabaseField
	private String binRangeEnd;
	@DatabaseField
	private String binRangeStart;
	@DatabaseField
	private String cardType;
	@DatabaseField
	private String chip;
	@DatabaseField
	private String chipReading;
	@DatabaseField
	private String configId;
	@DatabaseField
	private String currencyISO;
	@DatabaseField
	private String currencyName;
	@DatabaseField
	private String fallback;
	@DatabaseField
	private String lastDownDate;
	@DatabaseField
	private String magstripe;
	@DatabaseField
	private String migstripe;
	@DatabaseField
	private String mdexMid;
	@DatabaseField
	private String mki;
	@DatabaseField
	private String paymentMethod;
	@DatabaseField
	private String postUrl;
	@DatabaseField
	private String preauth;
	@DatabaseField
	private String refund;
	@DatabaseField
	private String refundPass;
	@DatabaseField
	private String reversal;
	@DatabaseField
	private String reversalPass;
	/**
	 * Used as a query filter; every lookup except getBankData fixes it to "A".
	 */
	@DatabaseField
	private String status;
	@DatabaseField
	private String voidTran;
	@DatabaseField
	private String voidPass;
	@DatabaseField
	private String webMethod;
	@DatabaseField
	private String ziip;
	@DatabaseField
	private String refundAlipay;
	@DatabaseField
	private String voidAlipay;
	@DatabaseField
	private String refundQR;
	@DatabaseField
	private String voidQR;
	@DatabaseField
	private String TIDUniqueID;
	@DatabaseField
	private String profileLogoDate;
	@DatabaseField
	private String profileLogoPath;
	@DatabaseField
	private String orsGiftcodeRedemption;
	@DatabaseField
	private String orsHotdealRedemption;
	@DatabaseField
	private String orsInstantReward;
	@DatabaseField
	private String orsPointsInquiry;
	@DatabaseField
	private String orsValueRedemption;
	@DatabaseField
	private String orsPointsRedemption;
	@DatabaseField
	private String orsVoidRedemption;
	@DatabaseField
	private String showTidMid;

	public String getProfileLogoDate() {
		return profileLogoDate;
	}

	public void setProfileLogoDate(String profileLogoDate) {
		this.profileLogoDate = profileLogoDate;
	}

	public String getProfileLogoPath() {
		return profileLogoPath;
	}

	public void setProfileLogoPath(String profileLogoPath) {
		this.profileLogoPath = profileLogoPath;
	}

	public String getRefundQR() {
		return refundQR;
	}

	public void setRefundQR(String refundQR) {
		this.refundQR = refundQR;
	}

	public String getVoidQR() {
		return voidQR;
	}

	public void setVoidQR(String voidQR) {
		this.voidQR = voidQR;
	}

	public String getOrsGiftcodeRedemption() {
		return orsGiftcodeRedemption;
	}

	public void setOrsGiftcodeRedemption(String orsGiftcodeRedemption) {
		this.orsGiftcodeRedemption = orsGiftcodeRedemption;
	}

	public String getOrsHotdealRedemption() {
		return orsHotdealRedemption;
	}

	public void setOrsHotdealRedemption(String orsHotdealRedemption) {
		this.orsHotdealRedemption = orsHotdealRedemption;
	}

	public String getOrsInstantReward() {
		return orsInstantReward;
	}

	public void setOrsInstantReward(String orsInstantReward) {
		this.orsInstantReward = orsInstantReward;
	}

	public String getOrsPointsInquiry() {
		return orsPointsInquiry;
	}

	public void setOrsPointsInquiry(String orsPointsInquiry) {
		this.orsPointsInquiry = orsPointsInquiry;
	}

	public void setOrsValueRedemption(String orsValueRedemption) {
		this.orsValueRedemption = orsValueRedemption;
	}

	public String getOrsValueRedemption() {
		return orsValueRedemption;
	}

	public void setOrsPointsRedemption(String orsPointsRedemption) {
		this.orsPointsRedemption = orsPointsRedemption;
	}

	public String getOrsPointsRedemption() {
		return orsPointsRedemption;
	}

	public void setOrsVoidRedemption(String orsVoidRedemption) {
		this.orsVoidRedemption = orsVoidRedemption;
	}

	public String getOrsVoidRedemption() {
		return orsVoidRedemption;
	}

	public String getShowTidMid() {
		return showTidMid;
	}

	public void setShowTidMid(String showTidMid) {
		this.showTidMid = showTidMid;
	}

	public String getBankId() {
		return bankId;
	}

	public void setBankId(String bankId) {
		this.bankId = bankId;
	}

	public String getBankMid() {
		return bankMid;
	}

	public void setBankMid(String bankMid) {
		this.bankMid = bankMid;
	}

	public String getBankTid() {
		return bankTid;
	}

	public void setBankTid(String bankTid) {
		this.bankTid = bankTid;
	}

	public String getBankName() {
		return bankName;
	}

	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	public String getBinRangeEnd() {
		return binRangeEnd;
	}

	public void setBinRangeEnd(String binRangeEnd) {
		this.binRangeEnd = binRangeEnd;
	}

	public String getBinRangeStart() {
		return binRangeStart;
	}

	public void setBinRangeStart(String binRangeStart) {
		this.binRangeStart = binRangeStart;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getChip() {
		return chip;
	}

	public void setChip(String chip) {
		this.chip = chip;
	}

	public String getChipReading() {
		return chipReading;
	}

	public void setChipReading(String chipReading) {
		this.chipReading = chipReading;
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getCurrencyISO() {
		return currencyISO;
	}

	public void setCurrencyISO(String currencyISO) {
		this.currencyISO = currencyISO;
	}

	public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}

	public String getFallback() {
		return fallback;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}

	public String getLastDownDate() {
		return lastDownDate;
	}

	public void setLastDownDate(String lastDownDate) {
		this.lastDownDate = lastDownDate;
	}

	public String getMagstripe() {
		return magstripe;
	}

	public void setMagstripe(String magstripe) {
		this.magstripe = magstripe;
	}

	public String getMigstripe() {
		return migstripe;
	}

	public void setMigstripe(String migstripe) {
		this.migstripe = migstripe;
	}

	public String getMdexMid() {
		return mdexMid;
	}

	public void setMdexMid(String mdexMid) {
		this.mdexMid = mdexMid;
	}

	public String getMki() {
		return mki;
	}

	public void setMki(String mki) {
		this.mki = mki;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getPostUrl() {
		return postUrl;
	}

	public void setPostUrl(String postUrl) {
		this.postUrl = postUrl;
	}

	public String getPreauth() {
		return preauth;
	}

	public void setPreauth(String preauth) {
		this.preauth = preauth;
	}

	public String getRefund() {
		return refund;
	}

	public void setRefund(String refund) {
		this.refund = refund;
	}

	public String getRefundPass() {
		return refundPass;
	}

	public void setRefundPass(String refundPass) {
		this.refundPass = refundPass;
	}

	public String getReversal() {
		return reversal;
	}

	public void setReversal(String reversal) {
		this.reversal = reversal;
	}

	public String getReversalPass() {
		return reversalPass;
	}

	public void setReversalPass(String reversalPass) {
		this.reversalPass = reversalPass;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVoidTran() {
		return voidTran;
	}

	public void setVoidTran(String voidTran) {
		this.voidTran = voidTran;
	}

	public String getVoidPass() {
		return voidPass;
	}

	public void setVoidPass(String voidPass) {
		this.voidPass = voidPass;
	}

	public String getWebMethod() {
		return webMethod;
	}

	public void setWebMethod(String webMethod) {
		this.webMethod = webMethod;
	}

	public String getZiip() {
		return ziip;
	}

	public void setZiip(String ziip) {
		this.ziip = ziip;
	}

	public String getRefundAlipay() {
		return refundAlipay;
	}

	public void setRefundAlipay(String refundAlipay) {
		this.refundAlipay = refundAlipay;
	}

	public String getVoidAlipay() {
		return voidAlipay;
	}

	public void setVoidAlipay(String voidAlipay) {
		this.voidAlipay = voidAlipay;
	}

	public String getTIDUniqueID() {
		return TIDUniqueID;
	}

	public void setTIDUniqueID(String TIDUniqueID) {
		this.TIDUniqueID = TIDUniqueID;
	}

	/**
	 * Builds a data-access instance that creates its own DatabaseHelper on the given Context
	 * rather than sharing one.
	 */
	public Bank(Context mContext) {
		this.helper = new DatabaseHelper(mContext);
		this.context = mContext;
	}

	/**
	 * Leaves helper and context null; ORMLite needs a no-argument constructor to build row
	 * objects, and such instances only hold field values and must not call the data methods.
	 */
	public Bank() {

	}

	/**
	 * Returns every row whose status equals the argument, in the order the database yields them;
	 * on an SQLException the stack trace is printed and the initial empty list is returned.
	 */
	public ArrayList<Bank> getBankData(String status) {
		List<Bank> list = new ArrayList<Bank>();
		try {
			// The DAO is fetched anew from the helper on each call before the query is built.
			bankDao = helper.getBankDao();
			QueryBuilder<Bank, Integer> queryBuilder = bankDao.queryBuilder();
			// The where clause holds a single eq condition, so no and() is needed, unlike the
			// two-condition lookups below.
			Where<Bank,Integer> where = queryBuilder.where();
			where.eq("status", status);
			PreparedQuery<Bank> preparedQuery = queryBuilder.prepare();
			list = bankDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return (ArrayList<Bank>) list;
	}

	/**
	 * Returns active rows only, with status fixed to "A", collapsed to one row per distinct
	 * bankName; an empty list means no active rows or a query failure.
	 */
	public ArrayList<Bank> getBankNameData(String statement) {
		List<Bank> list = new ArrayList<Bank>();
		try {
			bankDao = helper.getBankDao();
			QueryBuilder<Bank, Integer> queryBuilder = bankDao.queryBuilder();
			Where<Bank,Integer> where = queryBuilder.where();
			where.eq("status", "A");
			// Grouping merges active rows that share a name, for example two rows with different
			// bankId values but the same bankName give one result row. Its other columns come from
			// whichever row the database keeps for that group.
			queryBuilder.groupBy("bankName");
			PreparedQuery<Bank> preparedQuery = queryBuilder.prepare();
			list = bankDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return (ArrayList<Bank>) list;
	}

	/**
	 * Inserts the given row through this instance's DAO and returns true; false means the insert
	 * threw an SQLException. Only the receiver needs the helper, so the argument can be a plain
	 * no-argument instance filled through its setters.
	 */
	public boolean addBankData(Bank bank) {
		try {
			bankDao = helper.getBankDao();
			bankDao.create(bank);
			// Logs the bankId the caller set on the row before insertion.
			Log.i("mpay", "The id for new data" + bank.getBankId());
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A delete builder with no where clause removes every row in the table. True is returned after
	 * it runs, whatever the count, and false only when it throws.
	 */
	public boolean deleteAllBankData() {
		try {
			bankDao = helper.getBankDao();
			DeleteBuilder<Bank, Integer> deleteBulder = bankDao.deleteBuilder();
			// delete() runs inside the log call, so the deletion happens and its affected-row
			// count is logged in one step.
			Log.i(TAG, "Delete is " + deleteBulder.delete());
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Looks up an active row by bankId, joining the two conditions with and(). If several rows
	 * match, the first one the query returns is used. Both no match and a query failure give null,
	 * so callers must check the result.
	 */
	public Bank selectBankById(String bankId) {
		List<Bank> list = new ArrayList<Bank>();
		try {
			bankDao = helper.getBankDao();
			QueryBuilder<Bank, Integer> queryBuilder = bankDao.queryBuilder();
			Where<Bank,Integer> where = queryBuilder.where();
			where.eq("status", "A");
			where.and();
			where.eq("bankId", bankId);
			PreparedQuery<Bank> preparedQuery = queryBuilder.prepare();
			list = bankDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The isEmpty check keeps get(0) from throwing when nothing matched or the query failed.
		return list.isEmpty()?null:list.get(0);
	}
	
	/**
	 * Returns every active row with the given bankName, so a name can yield several rows; an empty
	 * list means none matched or the query failed.
	 */
	public ArrayList<Bank> selectBankByName(String bankName) {
		List<Bank> list = new ArrayList<Bank>();
		try {
			bankDao = helper.getBankDao();
			QueryBuilder<Bank, Integer> queryBuilder = bankDao.queryBuilder();
			Where<Bank,Integer> where = queryBuilder.where();
			where.eq("status", "A");
			where.and();
			where.eq("bankName", bankName);
			PreparedQuery<Bank> preparedQuery = queryBuilder.prepare();
			list = bankDao.query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return (ArrayList<Bank>) list;
	}

}
