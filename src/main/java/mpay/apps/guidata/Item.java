/*
 * Stores a menu entry's title and icon resource id, set once through the package-private
 * constructor.
 */
package mpay.apps.guidata;

public class Item {
	public String mTitle;
	public int mIconRes;

	Item(String title, int icon) {
		mTitle = title;
		mIconRes = icon;
	}
}
