/*
 * Pairs an integer action code, taken from the constants below, with a text description. No
 * constant uses the values 10 to 15, so 16 follows 9.
 */
package mpay.apps.mpayconnect;

public class UIResponse {

	public static final int INSERT_CARD = 1;
	public static final int INSERT_READER = 2;
	public static final int SWIPE_CARD = 3;
	public static final int PROCESSING_CARD = 4;
	public static final int CONNECTING_BANK = 5;
	public static final int CONNECTION_ERROR = 6;
	public static final int READER_ERROR = 7;
	public static final int CARD_ERROR = 8;
	public static final int RPDU_RESULT = 9;
	public static final int ORDER_REQUEST = 16;
	public static final int CALL_REVERSAL = 17;
	public static final int START_SOCKET_OP = 18;
	public static final int DISPLAY_FAILED_RESULT = 19;
	public static final int DISPLAY_SUCCESS_RESULT = 20;
	public static final int REVERSAL_FAILED = 21;
	

	/**
	 * The field is public and also has a getter and setter, so callers can read or change it
	 * either way.
	 */
	public int action;
	String description;
	
	public UIResponse(int action, String description){
		this.action = action;
		this.description = description;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
