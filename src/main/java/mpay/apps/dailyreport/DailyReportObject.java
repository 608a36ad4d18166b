/*
 * Holds the data for one daily report as a plain Serializable bean. It stores header strings and a
 * logo, a currency, a date and time, and, for each transaction kind and its void, a presence flag,
 * a count and a total. Each accessor reads or writes one field with no validation, rounding or
 * cross-checking. A caller that fills a count must therefore set the matching flag and total
 * itself. The logo is transient and does not survive Java serialization.
 */
package mpay.apps.dailyreport;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Default Java serialization covers every field except reportLogo. No serialVersionUID is
 * declared, so the runtime derives one from the class shape, and adding or removing a field
 * changes it.
 */
public class DailyReportObject implements Serializable {

    /**
     * Has no effect inside the class; header fields and totals can be set and read whatever its
     * value.
     */
    private boolean isHeader;
    /**
     * android.graphics.Bitmap is not Serializable, so this must stay transient or serialization
     * throws NotSerializableException. After deserialization it is null while every other field
     * keeps its value.
     */
    private transient Bitmap reportLogo;
    /**
     * Header strings start null and are stored exactly as given, with no trimming or length check.
     */
    private String reportAddress;
    private String reportTitle;
    private String reportHost;
    private String reportMID;
    private String reportTID;
    private String reportMTID;

    /**
     * One currency field covers every total below; the doubles themselves are bare numbers.
     */
    private String currency;

    /**
     * Presence flags default to false and are independent of counts and totals. Setting salesCount
     * to 3 leaves isSalesExist false until setSalesExist(true) is called.
     */
    private boolean isSalesExist;
    private boolean isRefundExist;
    private boolean isSalesVoidExist;
    private boolean isRefundVoidExist;
    private boolean isInstantRewardExist;
    private boolean isPointRedemptionExist;
    private boolean isValueRedemptionExist;
    private boolean isGiftCodeRedemptionExist;
    private boolean isHotDealRedemptionExist;
    private boolean isInstantRewardVoidExist;
    private boolean isPointRedemptionVoidExist;
    private boolean isValueRedemptionVoidExist;
    private boolean isGiftCodeRedemptionVoidExist;
    private boolean isHotDealRedemptionVoidExist;

    /**
     * Date and time are free-form strings; nothing here parses them or enforces a format.
     */
    private String reportDate;
    private String reportTime;

    /**
     * Counts default to 0 and accept any int, including negatives. Each setter replaces the value
     * whole rather than adding to it.
     */
    private int salesCount;
    private int refundCount;
    private int salesVoidCount;
    private int refundVoidCount;
    private int instantRewardCount;
    private int pointRedemptionCount;
    private int valueRedemptionCount;
    private int giftCodeRedemptionCount;
    private int hotDealRedemptionCount;
    private int instantRewardVoidCount;
    private int pointRedemptionVoidCount;
    private int valueRedemptionVoidCount;
    private int giftCodeRedemptionVoidCount;
    private int hotDealRedemptionVoidCount;

    /**
     * The 0.00 initializers match Java's default. Values are stored exactly as passed with no
     * rounding to two places, so setTotalSale(10.005) reads back as that same double.
     */
    private double totalSale = 0.00;
    private double totalRefund = 0.00;
    private double totalSaleVoid = 0.00;
    private double totalRefundVoid = 0.00;

    /**
     * Reward and redemption totals work like the sales and refund ones: a plain amount, separate
     * from the matching count and flag.
     */
    private double totalInstantReward = 0.00;
    private double totalPointRedemption = 0.00;
    private double totalValueRedemption = 0.00;
    private double totalGiftCodeRedemption = 0.00;
    private double totalHotDealRedemption = 0.00;

    /**
     * Void totals are kept apart from their base totals and nothing here subtracts one from the
     * other. A net figure such as totalSale minus totalSaleVoid must be computed by the reader.
     */
    private double totalInstantRewardVoid = 0.00;
    private double totalPointRedemptionVoid = 0.00;
    private double totalValueRedemptionVoid = 0.00;
    private double totalGiftCodeRedemptionVoid = 0.00;
    private double totalHotDealRedemptionVoid = 0.00;

    /**
     * These and the four sales and refund flags use the isX form, so JavaBeans introspection names
     * them header, salesExist, refundExist, salesVoidExist and refundVoidExist.
     */
    public boolean isHeader() { return isHeader; }
    public void setHeader(boolean header) { isHeader = header; }

    /**
     * Returns null if no logo was set or if this object came from deserialization.
     */
    public Bitmap getReportLogo() { return reportLogo; }
    public void setReportLogo(Bitmap reportLogo) { this.reportLogo = reportLogo; }

    public String getReportAddress() { return reportAddress; }
    public void setReportAddress(String reportAddress) { this.reportAddress = reportAddress; }

    public String getReportTitle() { return reportTitle; }
    public void setReportTitle(String reportTitle) { this.reportTitle = reportTitle; }

    public String getReportHost() { return reportHost; }
    public void setReportHost(String reportHost) { this.reportHost = reportHost; }

    public String getReportMID() { return reportMID; }
    public void setReportMID(String reportMID) { this.reportMID = reportMID; }

    /**
     * TID and MTID are separate fields, so setting one never changes the other.
     */
    public String getReportTID() { return reportTID; }
    public String getReportMTID() { return reportMTID; }
    public void setReportTID(String reportTID) { this.reportTID = reportTID; }
    public void setReportMTID(String reportMTID) { this.reportMTID = reportMTID; }

    public boolean isSalesExist() { return isSalesExist; }
    public void setSalesExist(boolean salesExist) { isSalesExist = salesExist; }

    public boolean isRefundExist() { return isRefundExist; }
    public void setRefundExist(boolean refundExist) { isRefundExist = refundExist; }

    public boolean isSalesVoidExist() { return isSalesVoidExist; }
    public void setSalesVoidExist(boolean salesVoidExist) { isSalesVoidExist = salesVoidExist; }

    public boolean isRefundVoidExist() { return isRefundVoidExist; }
    public void setRefundVoidExist(boolean refundVoidExist) { isRefundVoidExist = refundVoidExist; }

    /**
     * From here the flag accessors use getIsX/setIsX. Introspection therefore sees properties
     * named isInstantRewardExist and so on, unlike the salesExist style above.
     */
    public boolean getIsInstantRewardExist() { return isInstantRewardExist; }
    public void setIsInstantRewardExist(boolean isInstantRewardExist) { this.isInstantRewardExist = isInstantRewardExist; }

    public boolean getIsPointRedemptionExist() { return isPointRedemptionExist; }
    public void setIsPointRedemptionExist(boolean isPointRedemptionExist) { this.isPointRedemptionExist = isPointRedemptionExist; }

    public boolean getIsValueRedemptionExist() { return isValueRedemptionExist; }
    public void setIsValueRedemptionExist(boolean isValueRedemptionExist) { this.isValueRedemptionExist = isValueRedemptionExist; }

    public boolean getIsGiftCodeRedemptionExist() { return isGiftCodeRedemptionExist; }
    public void setIsGiftCodeRedemptionExist(boolean isGiftCodeRedemptionExist) { this.isGiftCodeRedemptionExist = isGiftCodeRedemptionExist; }

    public boolean getIsHotDealRedemptionExist() { return isHotDealRedemptionExist; }
    public void setIsHotDealRedemptionExist(boolean isHotDealRedemptionExist) { this.isHotDealRedemptionExist = isHotDealRedemptionExist; }

    public boolean getIsInstantRewardVoidExist() { return isInstantRewardVoidExist; }
    public void setIsInstantRewardVoidExist(boolean isInstantRewardVoidExist) { this.isInstantRewardVoidExist = isInstantRewardVoidExist; }

    public boolean getIsPointRedemptionVoidExist() { return isPointRedemptionVoidExist; }
    public void setIsPointRedemptionVoidExist(boolean isPointRedemptionVoidExist) { this.isPointRedemptionVoidExist = isPointRedemptionVoidExist; }

    public boolean getIsValueRedemptionVoidExist() { return isValueRedemptionVoidExist; }
    public void setIsValueRedemptionVoidExist(boolean isValueRedemptionVoidExist) { this.isValueRedemptionVoidExist = isValueRedemptionVoidExist; }

    public boolean getIsGiftCodeRedemptionVoidExist() { return isGiftCodeRedemptionVoidExist; }
    public void setIsGiftCodeRedemptionVoidExist(boolean isGiftCodeRedemptionVoidExist) { this.isGiftCodeRedemptionVoidExist = isGiftCodeRedemptionVoidExist; }

    public boolean getIsHotDealRedemptionVoidExist() { return isHotDealRedemptionVoidExist; }
    public void setIsHotDealRedemptionVoidExist(boolean isHotDealRedemptionVoidExist) { this.isHotDealRedemptionVoidExist = isHotDealRedemptionVoidExist; }

    public String getReportDate() { return reportDate; }
    public void setReportDate(String reportDate) { this.reportDate = reportDate; }

    public String getReportTime() { return reportTime; }
    public void setReportTime(String reportTime) { this.reportTime = reportTime; }

    /**
     * Adding one transaction means reading, adding and setting back, as in
     * setSalesCount(getSalesCount() + 1).
     */
    public int getSalesCount() { return salesCount; }
    public void setSalesCount(int salesCount) { this.salesCount = salesCount; }

    public int getRefundCount() { return refundCount; }
    public void setRefundCount(int refundCount) { this.refundCount = refundCount; }

    public int getSalesVoidCount() { return salesVoidCount; }
    public void setSalesVoidCount(int salesVoidCount) { this.salesVoidCount = salesVoidCount; }

    public int getRefundVoidCount() { return refundVoidCount; }
    public void setRefundVoidCount(int refundVoidCount) { this.refundVoidCount = refundVoidCount; }

    public int getInstantRewardCount() { return instantRewardCount; }
    public void setInstantRewardCount(int instantRewardCount) { this.instantRewardCount = instantRewardCount; }

    public int getPointRedemptionCount() { return pointRedemptionCount; }
    public void setPointRedemptionCount(int pointRedemptionCount) { this.pointRedemptionCount = pointRedemptionCount; }

    public int getValueRedemptionCount() { return valueRedemptionCount; }
    public void setValueRedemptionCount(int valueRedemptionCount) { this.valueRedemptionCount = valueRedemptionCount; }

    public int getGiftCodeRedemptionCount() { return giftCodeRedemptionCount; }
    public void setGiftCodeRedemptionCount(int giftCodeRedemptionCount) { this.giftCodeRedemptionCount = giftCodeRedemptionCount; }

    public int getHotDealRedemptionCount() { return hotDealRedemptionCount; }
    public void setHotDealRedemptionCount(int hotDealRedemptionCount) { this.hotDealRedemptionCount = hotDealRedemptionCount; }

    public int getInstantRewardVoidCount() { return instantRewardVoidCount; }
    public void setInstantRewardVoidCount(int instantRewardVoidCount) { this.instantRewardVoidCount = instantRewardVoidCount; }

    public int getPointRedemptionVoidCount() { return pointRedemptionVoidCount; }
    public void setPointRedemptionVoidCount(int pointRedemptionVoidCount) { this.pointRedemptionVoidCount = pointRedemptionVoidCount; }

    public int getValueRedemptionVoidCount() { return valueRedemptionVoidCount; }
    public void setValueRedemptionVoidCount(int valueRedemptionVoidCount) { this.valueRedemptionVoidCount = valueRedemptionVoidCount; }

    public int getGiftCodeRedemptionVoidCount() { return giftCodeRedemptionVoidCount; }
    public void setGiftCodeRedemptionVoidCount(int giftCodeRedemptionVoidCount) { this.giftCodeRedemptionVoidCount = giftCodeRedemptionVoidCount; }

    public int getHotDealRedemptionVoidCount() { return hotDealRedemptionVoidCount; }
    public void setHotDealRedemptionVoidCount(int hotDealRedemptionVoidCount) { this.hotDealRedemptionVoidCount = hotDealRedemptionVoidCount; }

    /**
     * Returns null until set, since currency has no initializer.
     */
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    /**
     * Any total never set reads back as 0.0. Only the matching presence flag tells "zero" apart
     * from "not filled".
     */
    public double getTotalSale() { return totalSale; }
    public void setTotalSale(double totalSale) { this.totalSale = totalSale; }

    public double getTotalRefund() { return totalRefund; }
    public void setTotalRefund(double totalRefund) { this.totalRefund = totalRefund; }

    public double getTotalSaleVoid() { return totalSaleVoid; }
    public void setTotalSaleVoid(double totalSaleVoid) { this.totalSaleVoid = totalSaleVoid; }

    public double getTotalRefundVoid() { return totalRefundVoid; }
    public void setTotalRefundVoid(double totalRefundVoid) { this.totalRefundVoid = totalRefundVoid; }

    /**
     * The setter comes before the getter here; the pair behaves the same as the sales and refund
     * totals.
     */
    public void setTotalInstantReward(double totalInstantReward) { this.totalInstantReward = totalInstantReward; }
    public double getTotalInstantReward() { return totalInstantReward; }

    public void setTotalPointRedemption(double totalPointRedemption) { this.totalPointRedemption = totalPointRedemption; }
    public double getTotalPointRedemption() { return totalPointRedemption; }

    public void setTotalValueRedemption(double totalValueRedemption) { this.totalValueRedemption = totalValueRedemption; }
    public double getTotalValueRedemption() { return totalValueRedemption; }

    public void setTotalGiftCodeRedemption(double totalGiftCodeRedemption) { this.totalGiftCodeRedemption = totalGiftCodeRedemption; }
    public double getTotalGiftCodeRedemption() { return totalGiftCodeRedemption; }

    public void setTotalHotDealRedemption(double totalHotDealRedemption) { this.totalHotDealRedemption = totalHotDealRedemption; }
    public double getTotalHotDealRedemption() { return totalHotDealRedemption; }

    /**
     * Void totals for each reward and redemption kind follow the same pattern and are not linked
     * to the non-void totals above.
     */
    public void setTotalInstantRewardVoid(double totalInstantRewardVoid) { this.totalInstantRewardVoid = totalInstantRewardVoid; }
    public double getTotalInstantRewardVoid() { return totalInstantRewardVoid; }

    public void setTotalPointRedemptionVoid(double totalPointRedemptionVoid) { this.totalPointRedemptionVoid = totalPointRedemptionVoid; }
    public double getTotalPointRedemptionVoid() { return totalPointRedemptionVoid; }

    public void setTotalValueRedemptionVoid(double totalValueRedemptionVoid) { this.totalValueRedemptionVoid = totalValueRedemptionVoid; }
    public double getTotalValueRedemptionVoid() { return totalValueRedemptionVoid; }

    public void setTotalGiftCodeRedemptionVoid(double totalGiftCodeRedemptionVoid) { this.totalGiftCodeRedemptionVoid = totalGiftCodeRedemptionVoid; }
    public double getTotalGiftCodeRedemptionVoid() { return totalGiftCodeRedemptionVoid; }

    /**
     * Like the rest, this is a plain field. Adding a new transaction kind means adding a flag, a
     * count, a total and a void of each, with their accessors.
     */
    public void setTotalHotDealRedemptionVoid(double totalHotDealRedemptionVoid) { this.totalHotDealRedemptionVoid = totalHotDealRedemptionVoid; }
    public double getTotalHotDealRedemptionVoid() { return totalHotDealRedemptionVoid; }
}
