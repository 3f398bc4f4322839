/*
 * Maps the Up button to a return to the dashboard and reports whether the item was handled, so a
 * screen's own menu handling can fall back to its default for anything else.
 */
package uk.dralarix.donmoen;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

/**
 * Handles the menu items that every screen shares: Up goes back to the dashboard.
 */
public final class MenuItemHandler {

    private MenuItemHandler() {
    }

    public static boolean handle(Activity activity, MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return false;
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP removes the screens above an existing MainActivity and SINGLE_TOP reuses it
        // instead of making a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        // Finishing the current screen keeps it from staying behind in the back stack.
        activity.finish();
        return true;
    }
}
