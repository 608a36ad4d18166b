/*
 * Returns a fixed approval message; no transaction data is read.
 */
package mpay.apps.receipt;

public class Receipt {
	
	public String getReceiptContent(){
		String rcStatus = "TRANSACTION APPROVED";
		
		return rcStatus;
	}

}
