/*
 * Subclass of w that only forwards the code and XML-inflation constructors and adds no behaviour.
 */
package nl.gallafen.train.android.view;

import a.a.a.e.w;

import android.content.Context;
import android.util.AttributeSet;

public final class BoardStrip extends w {
    public BoardStrip(Context context) {
        super(context);
    }

    public BoardStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
