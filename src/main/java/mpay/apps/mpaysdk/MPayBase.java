/*
 * Gives subclasses a TAG fixed to MPayBase's name, plus an abstract setTag hook.
 */
package mpay.apps.mpaysdk;

public abstract class MPayBase {

	protected final String TAG = MPayBase.class.getName();

	 abstract void setTag();
}
