/*
 * Holds the fixed About-screen text and returns it through getAboutData. The text contains <br/>
 * line breaks, so it displays as intended only where the caller renders HTML.
 */
package mpay.apps.guidata;

public class AboutData {
	
	String aboutData = "Acme Pro is a Point Of Sales solution for Android device that packages " +
			"the convenience of adding product information, customers contact details " +
			"and the ability to accept credit card payment into one simple to " +
			"install Android App.<br/><br/>Acme Pro is an innovative yet business friendly product of Northwind Ltd " +
			"that allows direct sales representatives of Acme merchants (B2B or B2C) " +
			"to accept payments from their customers and dealers; anytime, anywhere.<br/><br/>Records of " +
			"transactions will be kept in Acme database for audit trail and easy access " +
			"for reporting purposes.  Acme Pro on Android device is a simple and hassle" +
			" free solution that supports secured payment processing in the mobile payment environment.<br/>";
	/**
	 * Returns the field set when the instance was created. A String cannot be changed, so every
	 * caller gets the same text.
	 */
	public String getAboutData(){
		return aboutData;
	}

}
