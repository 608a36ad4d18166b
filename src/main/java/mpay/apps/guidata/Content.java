/*
 * Builds the list of overlay-menu items and picks which entries appear from the bank records Bank
 * returns for "A" and from the terminal flag in Util. getContent hands off to setupContent, which
 * rebuilds overlayItemList for the requested id and returns that field. getItemTag then reads
 * titles from the same list, so it only works after getContent, with positions taken from the list
 * last returned. The class also exposes menu titles and fragment class names as constants for
 * callers.
 */
package mpay.apps.guidata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.gui.AboutFragment;
import mpay.apps.gui.CustomerFragment;
import mpay.apps.gui.HelpFragment;
import mpay.apps.gui.PosFragment;
import mpay.apps.gui.ProductFragment;
import mpay.apps.gui.ReferenceFragment;
import mpay.apps.gui.SettingFragment;
import mpay.apps.gui.TransFragment;
import mpay.apps.mpayconnect.R;
import mpay.apps.mpaypro.entity.Bank;
import mpay.apps.pinpad.PinPadreadingMyCard;
import mpay.apps.util.Util;

public class Content {

	public static final String ITEM_NAME_SALE = "Sales";
	public static final String ITEM_NAME_POS = "POS";
	public static final String ITEM_NAME_VOID = "Void";
	public static final String ITEM_NAME_REFUND = "Refund";
	public static final String ITEM_NAME_PREAUTH = "Preauth";
    public static final String ITEM_NAME_TABLE_PAY = "Table Pay";

	public static final String ITEM_NAME_SUMMARY = "Summary";
	public static final String ITEM_NAME_LOGS = "Transaction Logs";
	public static final String ITEM_NAME_CUSTOMER = "Customer Records";
	public static final String ITEM_NAME_PRODUCT = "Products Management";
	public static final String ITEM_NAME_SETTING = "System Settings";
	public static final String ITEM_NAME_HELPLINE = "Helpline";
	public static final String ITEM_NAME_ABOUT = "About";
	public static final String ITEM_NAME_MBB_ORS = "MBB ORS";
	public static final String ITEM_NAME_GIFTCARD = "Gift Card";
	public static final String ITEM_NAME_EASYPAY = "Ezypay";
	public static final String ITEM_NAME_LOYALTY = "Loyalty";
	public static final String ITEM_NAME_BALINQUIRY = "Balance Inquiry";
    public static final String ITEM_NAME_REDEEM_VOUCHER = "Redeem Voucher";
	public static final String ITEM_NAME_RC_PRINT = "Print Test";
	public static final String ITEM_NAME_RC_SCAN = "Scan Test";
	
	public static final String ITEM_NAME_IC = "Read IC";
    public static final String ITEM_NAME_LOGOUT = "Logout";




	private static final String TAG = Content.class.getName();

	/**
	 * Set by the Activity constructor, and by the Context constructor when that Context is an
	 * Activity. setupContent always hands it to Bank.
	 */
	private Activity activity;
	/**
	 * Set only by the Context constructor. The Activity constructor leaves it null.
	 */
	private Context context;
	public static final String CELL_TITLE=null;
	/**
	 * Fully qualified class names of the screen fragments. CELL_TITLE and FRAG_LOGOUT are null
	 * constants.
	 */
	public static final String FRAG_POST=PosFragment.class.getName();
	public static final String FRAG_PROD=ProductFragment.class.getName();
	public static final String FRAG_CUST=CustomerFragment.class.getName();
	public static final String FRAG_TRANS=TransFragment.class.getName();
	public static final String FRAG_SYS=SettingFragment.class.getName();
	public static final String FRAG_GUIDE=ReferenceFragment.class.getName();
	public static final String FRAG_ABOUT=AboutFragment.class.getName();
	public static final String FRAG_HELP=HelpFragment.class.getName();
	public static final String FRAG_IC=PinPadreadingMyCard.class.getName();
    public static final String FRAG_LOGOUT=null;



	/**
	 * Menu ids passed to getContent. 99 builds the full menu. 88 builds one without the POS, print
	 * test, scan test and voucher entries.
	 */
	public static final int OVERLAY_ITEM_ID = 99;
	public static final int OVERLAY_ITEM_WO_POS = 88;

	public Content(Activity activity){
		this.activity=activity;
	}

	/**
	 * When mContext is not an Activity, activity stays null and setupContent passes null to Bank.
	 */
	public Content(Context mContext) {
		this.context = mContext;
		if (mContext instanceof Activity)
			this.activity = (Activity) mContext;
	}

	/**
	 * Shared result list. Each setupContent call returns this field, and getItemTag indexes into
	 * it.
	 */
	List<Object> overlayItemList=new ArrayList<Object>();

	/**
	 * Sets four feature flags from the bank records, then fills the list for the chosen menu
	 * variant in a fixed order. Optional entries are inserted before the fixed management entries,
	 * and Logout always comes last.
	 */
	private List<Object> setupContent(int contentId) {

	    boolean preauth = false, easyPay = false, balaceInquiry = false, isMPayVoucher = false;

        // Bank data is queried again on every call. An empty result leaves all four flags false,
        // so only the fixed entries appear.
        ArrayList<Bank> mList = new Bank(activity).getBankData("A");
        if (mList.size() > 0) {
            // Preauth is taken from the first record only. getPreauth must return non-null, since
            // calling equalsIgnoreCase on null throws NullPointerException.
            if (mList.get(0).getPreauth().equalsIgnoreCase("Y"))
                preauth = true;
            else
                preauth = false;
            // the refund flag is read but does not change the menu
            if (mList.get(0).getRefund().equalsIgnoreCase("Y")) {
            }

            // Any matching record sets its flag, and the else-if chain lets each record set at
            // most one. Ids are compared as exact strings, so "04" would not match "4".
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).getBankId().equals("4")) {
                    easyPay = true;
                } else if (mList.get(i).getBankId().equals("3")) {
                    balaceInquiry = true;
                }else if (mList.get(i).getBankId().equals("19")) {
                    isMPayVoucher = true;
                }
            }
        }

        switch (contentId) {
		case OVERLAY_ITEM_ID:
			// A fresh list replaces the field, so lists returned by earlier calls keep their old
			// items.
			overlayItemList=new ArrayList<Object>();
			// Index 0 is a "Name" header entry, so real items start at index 1. With no optional
			// entries, POS is at 1 and Void at 2.
			overlayItemList.add(new Item("Name", R.drawable.ico_sales_small));
			overlayItemList.add(new Item(Content.ITEM_NAME_POS, R.drawable.ico_sales_small));
            overlayItemList.add(new Item(Content.ITEM_NAME_VOID, R.drawable.ico_refund));
            overlayItemList.add(new Item(Content.ITEM_NAME_REFUND, R.drawable.ico_refund));
            overlayItemList.add(new Item(Content.ITEM_NAME_TABLE_PAY, R.drawable.ico_sales_small));
			// The print and scan test entries appear only when Util marks the terminal with
			// isICODPOSTerminal.
			if(Util.isICODPOSTerminal) {
				overlayItemList.add(new Item(Content.ITEM_NAME_RC_PRINT, R.drawable.ico_refund));
				overlayItemList.add(new Item(Content.ITEM_NAME_RC_SCAN, R.drawable.ico_refund));
			}

            // The voucher entry exists only in the full menu. The 88 variant ignores
            // isMPayVoucher.
            if (isMPayVoucher)
                overlayItemList.add(new Item(Content.ITEM_NAME_REDEEM_VOUCHER, R.drawable.ico_voucher));

            if (preauth)
                overlayItemList.add(new Item(Content.ITEM_NAME_PREAUTH, R.drawable.ico_preauth));
            if (balaceInquiry)
                overlayItemList.add(new Item(Content.ITEM_NAME_BALINQUIRY, R.drawable.ico_sales_small));
            if (easyPay)
                overlayItemList.add(new Item(Content.ITEM_NAME_EASYPAY, R.drawable.ico_sales_small));
            overlayItemList.add(new Item(Content.ITEM_NAME_PRODUCT, R.drawable.ico_stocks));
            overlayItemList.add(new Item(Content.ITEM_NAME_CUSTOMER, R.drawable.ico_customer));
            overlayItemList.add(new Item(Content.ITEM_NAME_SETTING, R.drawable.ico_setting));
            overlayItemList.add(new Item(Content.ITEM_NAME_ABOUT, R.drawable.ico_about));
            overlayItemList.add(new Item(Content.ITEM_NAME_HELPLINE, R.drawable.ico_helpline));

            overlayItemList.add(new Item(Content.ITEM_NAME_LOGOUT, R.drawable.ico_logout));


			break;

		case OVERLAY_ITEM_WO_POS:
			// This variant clears the existing list in place, so a list returned by an earlier
			// call is emptied and refilled as well.
			if(overlayItemList==null) overlayItemList=new ArrayList<Object>();
			else overlayItemList.clear();

			overlayItemList.add(new Item("Name", R.drawable.ico_sales_small));
			overlayItemList.add(new Item(Content.ITEM_NAME_VOID, R.drawable.ico_refund));
			overlayItemList.add(new Item(Content.ITEM_NAME_REFUND, R.drawable.ico_refund));
			overlayItemList.add(new Item(Content.ITEM_NAME_TABLE_PAY, R.drawable.ico_sales_small));
			if (preauth)
				overlayItemList.add(new Item(Content.ITEM_NAME_PREAUTH, R.drawable.ico_preauth));
			if (balaceInquiry)
				overlayItemList.add(new Item(Content.ITEM_NAME_BALINQUIRY, R.drawable.ico_sales_small));
			if (easyPay)
				overlayItemList.add(new Item(Content.ITEM_NAME_EASYPAY, R.drawable.ico_sales_small));
			overlayItemList.add(new Item(Content.ITEM_NAME_PRODUCT, R.drawable.ico_stocks));
			overlayItemList.add(new Item(Content.ITEM_NAME_CUSTOMER, R.drawable.ico_customer));
			overlayItemList.add(new Item(Content.ITEM_NAME_SETTING, R.drawable.ico_setting));
			overlayItemList.add(new Item(Content.ITEM_NAME_ABOUT, R.drawable.ico_about));
			overlayItemList.add(new Item(Content.ITEM_NAME_HELPLINE, R.drawable.ico_helpline));
            overlayItemList.add(new Item(Content.ITEM_NAME_LOGOUT, R.drawable.ico_logout));


            break;

		}

		// An unknown contentId skips both cases and returns the last list built unchanged. On the
		// first call that list is empty.
		return overlayItemList;
	}

	/**
	 * position must lie within the list from the last getContent call. Before any call the list is
	 * empty and get throws IndexOutOfBoundsException. For example, the full menu with no optional
	 * entries gives "Void" at position 2.
	 */
	public String getItemTag(int position) {
		Item currItem = (Item) overlayItemList.get(position);
		return currItem.mTitle;
	}

	public List<Object> getContent(int contentId) {
		// Every call rebuilds the menu through setupContent, which also re-reads the bank records.
		Log.i(TAG, "Get content");
		return setupContent(contentId);
	}

}
