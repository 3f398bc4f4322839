/*
 * Shows a photo feed read from an RSS URL, filling in the settings that RSSActivityBase asks for:
 * the layout, the feed source, the photo adapter, the detail screen and the title. The base class
 * does the loading. This class links the swipe-to-refresh gesture to refreshFeed and lets the base
 * class show or hide the refresh spinner through showRefresh and hideRefresh.
 */
package uk.dralarix.donmoen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Flickr10036 extends RSSActivityBase {

    /**
     * A single static helper is shared by every instance. shouldShowAds passes it this activity
     * and the literal "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private SwipeRefreshLayout swipeRefresh;
    private final boolean allowWallpaper;
    private final boolean allowDownload;
    private final boolean showPhotoText;
    private boolean firstLoad;
    private boolean firstResume;

    public Flickr10036() {
        allowWallpaper = true;
        allowDownload = true;
        showPhotoText = true;
        firstLoad = true;
        firstResume = true;
    }

    @Override
    protected final void addExtras(Intent intent) {
        // These three photo flags are always set to the literal true, whatever values the
        // constructor gives the matching fields.
        intent.putExtra("PHOTO_WALLPAPER", true);
        intent.putExtra("PHOTO_DOWNLOAD", true);
        intent.putExtra("PHOTO_TEXT", true);
    }

    @Override
    public final String[] getActivityClassNames() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
        
    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.shouldShowAds(this, "none");
    }

    @Override
    protected final void setupContentView() {
        setContentView(R.layout.photo_feed_main);
    }

    @Override
    public final FeedSource getFeedSource() {
        // The source is created lazily and kept in a static field, so it lives for the whole
        // process. Each instance of this activity, including one re-created after a rotation, gets
        // the same RssFeedSource.
        if (feedSource == null)
            feedSource = new RssFeedSource();
        return feedSource;
    }
    private static RssFeedSource feedSource;

    @Override
    protected final RecyclerView.Adapter createAdapter() {
        return new PhotoFeedAdapter(this, this, this, "16:9");
    }

    @Override
    protected final int getViewType() {
        return RSSActivityBase.ViewType.PHOTO;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Flickr10036_rss_feed_url);
    }

    @Override
    protected final String getActivityType() {
        return "RSS Photo Feed";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Flickr10036_activity_title);
        // This stays null if the inflated layout has no swipe_container. showRefresh and
        // hideRefresh check for that.
        swipeRefresh =
                (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            // A pull-down gesture asks the base class to reload the feed.
                            refreshFeed(true);
                        }
                    });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // The rss list menu is inflated first so that the superclass can then adjust the same
        // menu. Its return value decides whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Flickr10036_activity_title);
    }

    @Override
    protected final void hideRefresh() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    protected final void showRefresh() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
    }

    @Override
    protected final Class<?> getDetailClass() {
        return RSSPhotoContentActivity.class;
    }

    @Override
    protected final Intent createHomeIntent() {
        Intent intent = new Intent(this, Flickr10036.class);
        // CLEAR_TOP brings back an existing instance of this screen and removes the activities
        // stacked above it. The HomeAsUp extra marks the intent as an up-navigation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("HomeAsUp", true);
        return intent;
    }

}
