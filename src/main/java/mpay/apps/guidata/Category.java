/*
 * Stores one category title. The package-private constructor means only guidata classes create
 * them.
 */
package mpay.apps.guidata;

public class Category {
	public String mTitle;

	Category(String title) {
		mTitle = title;
	}
}
