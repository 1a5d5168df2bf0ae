/*
 * Subclass of P that offers the two standard view constructors, code-only and with layout
 * attributes for XML inflation, and whose one change in behaviour is the touch-interception
 * override below.
 */
package nl.gallafen.train.android.view;

import a.a.a.e.P;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class BoardPager extends P {
    public BoardPager(Context context) {
        super(context);
    }

    public BoardPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Never intercepts touches, so child views receive them first
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
