/*
 * Maps one row of the ZReportEntity table through ORMLite, holding a string report key, an issuer
 * and six double totals that callers fill through setters and read back through getters.
 */
package mpay.apps.mpaypro.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ZReportEntity")
public class ZReportEntity {

	/**
	 * Primary key of the row. ORMLite identifies the record by it, so two reports with the same
	 * key map to one row. It can be set here but has no getter.
	 */
	@DatabaseField(id = true)
	private String reportId;
	@DatabaseField
	private String issuer;
	@DatabaseField
	private double saleTotal;
	@DatabaseField
	private double preauthTotal;
	@DatabaseField
	private double refundTotal;
	@DatabaseField
	private double voidSaleTotal;
	@DatabaseField
	private double voidRefundTotal;
	/**
	 * Stored as set, independently of the other totals. Nothing in this class adds the sale,
	 * refund or void totals to produce it.
	 */
	@DatabaseField
	private double totalAmount;

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public void setSaleTotal(double saletotal) {
		saleTotal = saletotal;
	}

	public void setPreauthTotal(double preauthtotal) {
		preauthTotal = preauthtotal;
	}

	public void setRefundTotal(double refundtotal) {
		refundTotal = refundtotal;
	}

	public void setVoidSaleTotal(double voidsaletotal) {
		voidSaleTotal = voidsaletotal;
	}

	public void setVoidRefundTotal(double voidrefundtotal) {
		voidRefundTotal = voidrefundtotal;
	}

	public void setTotalAmount(double totalamount) {
		totalAmount = totalamount;
	}

	public String getIssuer() {
		return issuer;
	}

	public double getSaleTotal() {
		return saleTotal;
	}

	public double getPreauthTotal() {
		return preauthTotal;
	}

	public double getRefundTotal() {
		return refundTotal;
	}

	public double getVoidSaleTotal() {
		return voidSaleTotal;
	}

	public double getVoidRefundTotal() {
		return voidRefundTotal;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

}
