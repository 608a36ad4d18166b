/*
 * Installs a LayoutInflater factory that builds the framework's icon menu item view itself and
 * restyles it with a white background and black text of size 18. For every other view name the
 * factory returns null, so the inflater creates those views in the normal way.
 */
package mpay.apps.guiadapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ThemedMenuLayoutInflaterFactory
{
    public ThemedMenuLayoutInflaterFactory()
    {
    }

    public void setMenuBackground(final LayoutInflater layoutInflator)
    {
        // setFactory can be called only once per inflater, and a second call throws
        // IllegalStateException.
        layoutInflator.setFactory(new LayoutInflater.Factory()
        {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs)
            {
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
                {
                    try
                    {
                        // The name is already fully qualified, so no package prefix is passed.
                        final View createdView = layoutInflator.createView(name, null, attrs);
                        // The styling is posted so it runs on the calling thread's looper after
                        // the current inflation and menu setup have returned. Handler() needs a
                        // looper on that thread.
                        new Handler().post(new Runnable()
                        {
                            public void run()
                            {
                                createdView.setBackgroundResource(android.R.color.white); // set background color
                                ((TextView) createdView).setTextColor(Color.BLACK); // set text color
                                ((TextView) createdView).setTextSize(18);
                            }
                        });
                        return createdView;
                    }
                    catch (InflateException e)
                    {

                    }
                    catch (ClassNotFoundException e)
                    {

                    }

                }
                // Also reached when creation throws, since both exceptions are caught and ignored,
                // letting the inflater fall back to its default.
                return null;
            }
        });
    }

}
