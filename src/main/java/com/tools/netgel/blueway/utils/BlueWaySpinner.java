/*
 * Tracks whether the Spinner's drop-down is open. A click opens it, and when the list closes the
 * window regains focus, which clears the flag; detaching clears it too.
 */
package com.tools.netgel.blueway.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that knows whether its drop-down list is open.
 */
public class BlueWaySpinner extends Spinner {

    private boolean dropDownOpen = false;

    public BlueWaySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDropDownOpen() {
        return dropDownOpen;
    }

    @Override
    public boolean performClick() {
        // The flag is set before super opens the list.
        dropDownOpen = true;
        return super.performClick();
    }

    /**
     * The window gets its focus back when the list is dismissed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Only focus coming back while the list is open counts as the list closing; losing focus
        // leaves the flag set.
        if (dropDownOpen && hasWindowFocus)
            dropDownOpen = false;
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        dropDownOpen = false;
        super.onDetachedFromWindow();
    }
}
