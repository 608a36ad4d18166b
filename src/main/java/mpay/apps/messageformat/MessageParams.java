/*
 * Holds the shared constants of the payment message protocol: field counts, transaction and
 * sub-type codes, EMV contact event and packet codes, the keys that label message fields, card BIN
 * bounds, service-code digits, response codes and message type strings. Nothing here runs. Other
 * code reads these values when it builds or parses messages, so changing one changes every message
 * that uses it. Many int and separator fields are public static but not final, so any class can
 * reassign them at run time, and none of them can be used as a switch case label.
 */
package mpay.apps.messageformat;

public class MessageParams {
	//Field Number
	public static int NUM_OF_FIELD = 7;
	public static int BBM_NUM_OF_FIELD = 3;
	
	/**
	 * These flags are strings, not booleans, so callers compare them with equals, for example
	 * VALID.equals(value), rather than with ==.
	 */
	public static final String VALID ="Y";
	public static final String INVALID = "N";
	
	//Transaction Type
	public static int PREAUTH = 100;
	public static int AUTH_REQ_RESP = 110;
	public static int SALE = 200;
	public static int KILL = 300;
	public static int REVERSAL = 400;
	public static int SETTLEMENT = 250;
	public static int BATCH_UPLOAD = 270;
	public static int SELECT_APP = 500;
	public static int VOID = 210;
	public static int REFUND = 220;
	public static int ACK = 180;
	public static int MASTER = 550;
	public static int FALLBACK = 660;
	public static int NONE = 999;
	public static int DEFAULT_SUB = 0;
	public static int VOID_SALE_SUB = 2;
	public static int VOID_CREDIT_SUB = 22;
	public static int REFUND_SUB = 32;
	public static int VOIDREFUND = 42;
	public static int NONE_SUB = 999;
	public static final String NO_SUB_TYPE = "NS";
	
	//Contact EMV
	public static int POWER_ON = 1;
	public static int POWER_OFF = 2;
	public static int INITIATE = 3;
	public static int CARD_INSERTED = 4;
	public static int CARD_REMOVED = 5;
	public static int TERMINATE = 6;
	public static int MPAY = 1;
	public static int APDU = 2;
	public static int AID_TYPE = 3;
	public static int LAST_APDU = 4;	
	
	//Message Header
	public static final String MID_HEADER="MPAY-MID";
	public static final String TID_HEADER="MPAY-TID";
	public static final String BBM = "MPAY-BBM";
	public static final String ORIGIN_TRID = "MPAY-ORIGTRID";
	public static final String TRANS_TYPE_HEADER="MPAY-TT";
	public static final String STAN_HEADER="MPAY-TRID";
	public static final String AMOUNT_HEADER="MPAY-AMT";
	public static final String CARDNAME="MPAY-CARDHNAME";
	public static final String TRACK2 = "MPAY-STRIPE";
	public static final String TRACK2_LENGTH = "MPAY-STRLEN";
	public static final String CONFIG="MPAY-CONF";
	public static final String BITMAP="MPAY-BITMAP";
	public static final String BINRANGE = "MPAY-BINR";
	public static final String MS_CVV = "MPAY-SCODE";
	public static final String MODE = "MPAY-MODE";
	public static final String INFO_HEADER="MPAY-INFO";
	public static final String BTID ="MPAY-BTID";
	public static final String BMID ="MPAY-BMID";
	public static final String AATRLEN = "MPAY-AATRLEN";
	public static final String TRANSACTION_DATE = "MPAY-TD";
	public static final String TRANSACTION_TIME = "MPAY-TT";
	public static final String LIMIT_CHECK = "MPAY-LIMITCHECK";
	public static final String BANK_STATUS = "MPAY-BSTATUS";
	public static final String BANK_STATUS_INFO = "MPAY-BSTATUSINFO";
	public static final String BATCH_NUM = "MPAY-BATCHNUM";
	public static final String MASTER_TRANID = "MPAY-MTRID";
	public static final String CHECKSUM = "MPAY-EMVCHECKSUM";
	public static final String SUB_TYPE = "MPAY-SUBTT";
	public static final String PROFILE_COUNT = "MPAY-PRFCNT";
	public static final String RRN = "MPAY-RRN";
	public static final String ATR = "MPAY-ATR";
	public static final String ATRLEN = "MPAY-ATRLEN";
	public static final String AUTH = "MPAY-AUTHCODE";
	public static final String STATUS_HEADER = "MPAY-STATUS";	
	/**
	 * Keys that end in a semicolon carry their separator inside the constant. For example,
	 * MS_HEADER + data yields "MPAY;data" with no extra join. APDU_ENCRYPTED_HEADER carries no
	 * semicolon.
	 */
	public static final String AID_HEADER = "AIDMESG;";
	public static final String ACK_HEADER = "ACK;";
	public static final String P2PE_HEADER = "MPAY-PEP";
	public static final String KSN_HEADER = "MPAY-KSN";
	public static final String TAG_MPAY_RESPONSE = "MPAY_RESPONSE";
	
	public static final String MS_HEADER="MPAY;";
	public static final String RPDU_HEADER="RPDU;";
	public static final String RPDU_ENCRYPTED_HEADER="RPDU-ENC;";
	public static final String APDU_HEADER="APDU;";
	public static final String APDU_ENCRYPTED_HEADER="APDU-ENC";
	public static final String AMT_OTHER = "MPAY-AMTOTHER";
	public static final String ACTUAL_DATA_LENGTH = "ADL";
	public static final String APPLABEL = "MPAY-APPLABEL";
	public static final String APPLABEL_LENGTH = "MPAY-APPLEN";
	public static final String KERNEL_VERSION = "MPAY-KERNELVERSION";
	
	public static final String ENC_LEN = "MPAY-ENCSTRLEN";
	public static final String ICCPROTOCOL = "MPAY-ICCPROTO";	
	public static final String APDU_EXCHANGE_OVER = "APDUEXOVER1";
	
	/**
	 * Each range is a start and end pair of four-character strings. String comparison orders them
	 * the same way as numbers only when both sides have four digits, for example "3700" <= "3750"
	 * <= "3799".
	 */
	public static final String AMEX_BIN_START = "3700";
	public static final String AMEX_BIN_END = "3799";
	public static final String AMEX_BIN_2_START = "3400";
	public static final String AMEX_BIN_2_END = "3499";
	public static String RESTRICT_MAG_STRIP = "This card is not allowed to swipe. Kindly use this card for chip reading.";
	
	
	public static final String MASTER_BIN_START = "5000";
	public static final String MASTER_BIN_END = "5999";
	
	public static final String VISA_BIN_START = "4000";
	public static final String VISA_BIN_END = "4999";
	
	/**
	 * The separators are typed as CharSequence, so they can be passed directly to String.contains
	 * and String.replace.
	 */
	public static CharSequence SEMICOLON_SEPARATOR = ";";
	public static CharSequence COLON_SEPARATOR = ":";
	public static CharSequence POWER_ON_SEPARATOR = "^";
	
	//Card Service Code
	public static final char SVC_NO_RESTRICT = '1'; //Eg for card reading. No limitations,services must be allowed
	public static final char SVC_NORMAL_ONLINE = '1'; //Unlimited
	public static final char SVC_INTER_CHANGE_IC_YES = '2';
	public static final char SVC_GOOD_SERVICES_NO_CASH = '2'; //Goods and services, no cash
	public static final char SVC_CONTACT_ISSUER_ONLINE = '2'; //limits allowed
	public static final char SVC_INTER_CHANGE_IC_NO = '1';
	public static final char SVC_ATM_PIN = '3'; //ATM service with pin
	public static final char SVC_NO_RESTRICT_PIN = '0'; //Same as 1 but Pin is required
	public static final char SVC_CONTACT_ISSUER_ONLINE_AGREE = '4'; //Contact Issuer Online with agreement
	public static final char SVC_GOOD_SERVICE_NO_CASH_PIN = '5'; //Goods and services, no cash with pin
	public static final char SVC_CASH_ONLY = '4'; //Cash only
	public static final char SVC_NO_RESTRICT_PIN_FIRST = '6'; //Same as 1 but Pin need to be entered first
	public static final char SVC_NO_CHANGE = '7'; //No change	
	public static final char SVC_NAT_CHANGE_IC_YES = '6';
	public static final char SVC_NAT_CHANGE_IC_NO = '5';
	public static final char SVC_GOOD_SERVICE_PIN_FIRST = '7'; //Goods and services, no cash with pin need to be entered first
	public static final char SVC_TEST = '9';	
	
	//Bank Response
	public static final String TRAN_SUCCESS = "00";
	public static final String AWARD = "001";
	
	//Offline Reversal
	public static final String CHECK_REV_RESP_CODE = "88";
	public static final String PENDING_RESP_CODE = "99";
	public static final String VOID_REFUND = "42";
	public static final String CHIP_REVERSAL = "41";
	public static final String DEFAULT = "00";
	public static final String NO_APP_FOUND = "44";
	public static final String PENDING_MS = "Pending";
	
	//Reversal
	public static final String OFFLINE_DECLINED = "OD";
	public static final String CARD_DECLINED = "CD";
	public static final String REVERSAL_SUCCESSFUL = "RR";
	
	//Void
	public static final String VOID_SUCCESS = "VS";
	public static final String VOID_FAILED = "VF";
	
	//New Message Type
	public static final String PRE_AUTH = "0100";
	public static final String RE_FUND = "0200";
	public static final String FTR = "0200";
	public static final String FTR_RESP = "0210";
	public static final String NETWORK_MGMT_RE = "0800";
	public static final String NETWORK_MGMT_RE_RESP = "0810";
	public static final String REVERSAL_RE = "0400";
	public static final String REVERSAL_RE_RESP = "0410";
	public static final String REVERSAL_RE_PAR = "0420";
	public static final String REVERSAL_RE_RESP_PAR = "0430";
	public static final String FTR_AD = "0220";
	public static final String FTR_AD_RESP = "0230";
	public static final String CARD_RECON_RE = "0500";
	public static final String CARD_RECON_RE_RESP = "0510";
	public static final String FILE_UPDATE = "0320";
	public static final String FILE_UPDATE_RESP = "0330";
	//Void
	public static final String VOID_RE = "0200";
	public static final String VOID_SALE = "02";
	public static final String VOID_CREDIT = "03";
	
	//110 Auth Request Response
	public static final String  AUTH_EMV = "auth";
	public static final String  MTRXID_EMV = "mtrxID";
	public static final String  SALEDATETIME_EMV = "saledatetime";
	public static final String  PAN_EMV = "pan";
	public static final String  TRANID_EMV = "tranID";
	
	//MBBORS
	public static final String MBBORS_VOID = "2200";
	
	//Fallback Type
	public static final String CHIP = "01";
	public static final String MS_FB = "02";
	public static final String MS = "03";
	
	//Fallback Reversal Type
	public static final String MS_REVERSAL = "42";
	public static final String SUB_REFUND = "32";
	
}
