/*
 * Base activity for dashboard screens. On creation it either hides the action bar, when the
 * subclass asks for that, or works out its own position in the list from getActivityClassNames and
 * stores it in activityIndex. It then sets up a content ad if the subclass wants one, and
 * refreshes ads. The options menu inflates the dashboard menu and adds a share item. Share starts
 * a share intent, other items go to MenuItemHandler first, and anything left over goes to the
 * superclass.
 */
package uk.dralarix.donmoen;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * -1 means not yet resolved. onCreate searches only while it is still -1 and the action bar is
     * shown, so a value set earlier is kept.
     */
    int activityIndex = -1;
    private ImageView backgroundImage;

    protected abstract boolean hidesActionBar();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            android.support.v7.app.ActionBar availableActionBar = getSupportActionBar();
            if (availableActionBar != null)
                availableActionBar.hide();
        } else if (activityIndex == -1) {
            // The full class name is matched against the package name plus each listed name. For
            // example, entry "Home" matches uk.dralarix.donmoen.Home. If nothing matches, the
            // index stays -1.
            String[] classNames = this.getActivityClassNames();
            String fullClassName = this.getClass().getName();
            String prefix = getPackageName() + '.';
            int i = 0;
            for (String className : classNames) {
                if (fullClassName.equals(prefix + className)) {
                    activityIndex = i;
                    break;
                }
                ++i;
            }
        }

        // The subclass decides whether an ad goes into contentAdLayout. The refresh below runs in
        // both cases.
        if (showsContentAd())
            AdHelper.setupContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        AdHelper.refresh();
    }

    protected abstract boolean showsContentAd();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null)
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);

        // Add share menu item
        final MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the drawables so the destroyed activity does not keep its image data alive.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share is tested before MenuItemHandler, so the share id can never reach the handler.
        if (item.getItemId() == R.id.share) {
            this.startActivity(IntentHelper.createShareIntent(this));
            return true;
        } else if (MenuItemHandler.handle(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
