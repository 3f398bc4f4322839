package uk.dralarix.donmoen;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {

    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>Return whether the WebView should scroll to the left or right.</p>
     *
     * <p>A WebView will scroll right only if there is more content that extends
     * beyond the viewable content area.  It will scroll left only if its current
     * scroll position is greater than 0.</p>
     *
     * @param direction positive to scroll the WebView to the right, negative to the left.
     *
     * @return {@code true} if the WebView can be scrolled horizontally in the specified
     *          direction, {@code false} otherwise.
     */
    public final boolean canScrollHorizontallyTo(int direction) {
        int offset = computeHorizontalScrollOffset();
        // Scrollable distance is total width minus visible width. For example, a range of 1000 and
        // an extent of 400 give 600.
        int horizontalScrollRange = computeHorizontalScrollRange() -
                computeHorizontalScrollExtent();

        // Content no wider than the view cannot scroll in either direction.
        if (horizontalScrollRange == 0)
            return false;

        if (direction < 0) {
            return offset > 0;
        } else {
            // A direction of 0 is treated as right. The end counts one pixel early: with 600, an
            // offset of 599 already returns false.
            return offset < horizontalScrollRange-1;
        }
    }

}
