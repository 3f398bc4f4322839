package uk.dralarix.donmoen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that lets go of its adapter when it leaves the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Release the adapter and its views once the view is detached from the window
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach. Passing true also removes and recycles the views
        // already shown.
        swapAdapter(null, true);
    }

}
