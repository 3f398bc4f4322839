/*
 * Shows the dashboard screen: DashboardActivity supplies the layout and list, the overrides set
 * its title, type and flags, and onCreate fills the RecyclerView with one row per class name from
 * activity_000_classes. Each row shows the entry's title string when one exists and opens the
 * entry through IntentHelper.openInternalLink, the same route internal web links take.
 */
package uk.dralarix.donmoen;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: lists the entries of activity_000_classes by their titles and opens the tapped one.
 */
public class MainActivity extends DashboardActivity {

    /**
     * Static, so every MainActivity instance shares one helper for the ad decision.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return false;
    }

    @Override
    public String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected boolean shouldShowAds() {
        // Passes "none" to the shared helper together with this screen.
        return activityHelper.shouldShowAds(this, "none");
    }

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter takes the class names once, so the list reflects the array as it is at
        // creation.
        getRecyclerView().setAdapter(new EntryAdapter(getActivityClassNames()));
    }

    /** Opens an entry as the app's own link to it: an activity by its class, Email32188 through runIntent. */
    void openEntry(String className) {
        // The names come from the same array that openInternalLink checks against, so every listed
        // row passes its check; a false return is ignored.
        IntentHelper.openInternalLink(this, Uri.parse("andromo://" + className));
    }

    final class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;

        EntryAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_row, parent, false);
            // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract; the
            // row holds no extra view references.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String className = classNames[position];
            // Looks up a string named className plus "_activity_title"; getIdentifier returns 0
            // when there is none, and the row then shows the bare class name. The row's root view
            // must be a TextView for the cast.
            int titleId = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
            ((TextView) holder.itemView).setText(titleId != 0 ? getString(titleId) : className);
            // className is captured per bind, so a recycled row opens the entry it currently
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEntry(className);
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}
