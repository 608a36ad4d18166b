/*
 * Stores a button's title and image resource id. The package-private constructor means only
 * guidata classes create them.
 */
package mpay.apps.guidata;

public class ButtonItem {
		public String mTitle;
		public int mButtomImageRes;

		ButtonItem(String title,int buttonImageRes) {
			mTitle = title;
			mButtomImageRes=buttonImageRes;
		}
	}
