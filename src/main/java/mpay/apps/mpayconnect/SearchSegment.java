package mpay.apps.mpayconnect;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of RadioButtons used as a segmented control to choose the search field (name, state,
 * trace no ...). Declared in the layouts around their RadioButtons.
 */
public class SearchSegment extends RadioGroup {

    public SearchSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
