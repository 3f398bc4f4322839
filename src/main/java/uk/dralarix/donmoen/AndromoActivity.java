/*
 * Gives every screen the same creation sequence. The subclass builds its layout first, and then
 * the action bar, title, colours, ads and a View event follow in that order. Subclasses supply the
 * title, type, ad and drawer answers through the abstract methods. Menu selections go to
 * MenuItemHandler before the platform handling.
 */
package uk.dralarix.donmoen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and title, gives the screen the Up arrow when
 * there is no navigation drawer, applies the colours and loads ads when the screen shows them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen shows ads for the ad network it is configured with.
     */
    public static class ActivityHelper {
        public boolean shouldShowAds(Activity activity, String adNetwork) {
            // Any network name other than null or "none" counts as showing ads.
            return adNetwork != null && !adNetwork.equals("none");
        }
    }

    /** The app's entries, relative to the package, as activity_000_classes lists them. */
    public abstract String[] getActivityClassNames();

    protected abstract String getActivityTitle();

    /** The kind of screen, logged with the screen's title when it is shown. */
    protected abstract String getActivityType();

    protected abstract boolean shouldShowAds();

    protected abstract boolean isNavigationDrawerEnabled();

    protected abstract void setupContentView();

    public void loadAds() {
    }

    /** -1 means no colour was configured. */
    protected void applyColors(int primaryColor, int secondaryColor) {
    }

    public void setActivityTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so that the later steps see the subclass's layout and any action bar it sets
        // up.
        setupContentView();
        ActionBar actionBar = getSupportActionBar();
        // With a drawer the home button belongs to the drawer, so the Up arrow is added only when
        // there is none.
        if (actionBar != null && !isNavigationDrawerEnabled())
            actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getActivityTitle());
        // Both arguments are -1, so no configured colour is passed to subclasses from here.
        applyColors(-1, -1);
        if (shouldShowAds())
            loadAds();
        Analytics.logEvent(getActivityType(), "View", getActivityTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A handled item stops here; otherwise the platform handling, such as Up, applies.
        if (MenuItemHandler.handle(this, item))
            return true;
        return super.onOptionsItemSelected(item);
    }
}
