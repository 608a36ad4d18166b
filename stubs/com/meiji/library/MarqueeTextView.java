// Stand-in for the unserved com.meiji.library MarqueeTextView: a TextView whose single line of text scrolls as a marquee.
package com.meiji.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
        // A marquee runs only while the view is selected.
        setSelected(true);
    }

    // The builder calls of the banner (PosFragment): the texts, joined, scroll as one line.
    // The platform marquee has one speed and one direction, so step and orientation are kept only.
    private int step;
    private int orientation;

    public MarqueeTextView setText(String[] texts) {
        super.setText(TextUtils.join("    ", texts));
        return this;
    }

    public MarqueeTextView setStep(int step) {
        this.step = step;
        return this;
    }

    public MarqueeTextView setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public MarqueeTextView create() {
        return this;
    }

    public void startScroll() {
        setSelected(true);
    }
}
