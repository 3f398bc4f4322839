/*
 * Subclasses supply the feed source, URL, adapter, detail screen and refresh indicator, and this
 * base class runs the screen's lifecycle around them. onCreate attaches the subclass adapter to
 * the RecyclerView, onPostCreate starts the first load, and refreshFeed runs at most one AsyncTask
 * at a time. The result of that task replaces items wholesale and notifies the adapter, which
 * reads rows back through getItems. loadTask is the shared busy flag checked by refreshFeed and
 * the options menu and cleared in onPostExecute, all on the main thread. A tap reaches
 * onItemClick, which builds the intent that RSSPhotoContentActivity reads.
 */
package uk.dralarix.donmoen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen around one feed: loads getFeedUrl() through getFeedSource() off the main thread, lists
 * the items with createAdapter() and opens a tapped item in getDetailClass().
 */
public abstract class RSSActivityBase extends AndromoActivity
        implements PhotoFeedAdapter.Items, PhotoFeedAdapter.OnItemClickListener {

    /** The kinds of row a feed screen shows. */
    public static final class ViewType {
        public static final int PHOTO = 1;

        private ViewType() {
        }
    }

    /**
     * Starts empty, so the adapter shows zero rows until the first load succeeds; each successful
     * load swaps in a new list rather than merging into this one.
     */
    List<FeedSource.Item> items = new ArrayList<FeedSource.Item>();
    private RecyclerView.Adapter adapter;
    private MenuItem refreshItem;
    /**
     * Non-null exactly while a load runs: set in refreshFeed and cleared first thing in
     * onPostExecute.
     */
    private AsyncTask<String, Void, List<FeedSource.Item>> loadTask;

    public abstract FeedSource getFeedSource();

    protected abstract RecyclerView.Adapter createAdapter();

    /** One of ViewType's values. */
    protected abstract int getViewType();

    protected abstract String getFeedUrl();

    protected abstract void showRefresh();

    protected abstract void hideRefresh();

    protected abstract Class<?> getDetailClass();

    /** Puts the detail screen's options into the intent that opens it. */
    protected abstract void addExtras(Intent intent);

    /** The intent that brings this screen back from its detail screen's Up. */
    protected abstract Intent createHomeIntent();

    @Override
    protected boolean isNavigationDrawerEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has set adapter, so onPostExecute can always notify it. Passing
        // false makes refreshFeed call showRefresh itself.
        refreshFeed(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be built after the first load has already started; this catches up and
        // shows the spinner. refreshItem stays null if the menu has no refresh item, and every use
        // checks for that.
        refreshItem = menu.findItem(R.id.refresh);
        if (loadTask != null && refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the feed again unless a load is under way; userSwipe is true when the swipe container
     * already shows its indicator.
     */
    protected void refreshFeed(boolean userSwipe) {
        // Any refresh requested during a load is dropped rather than queued, so two tasks never
        // write items at once.
        if (loadTask != null)
            return;
        if (!userSwipe)
            showRefresh();
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        loadTask = new AsyncTask<String, Void, List<FeedSource.Item>>() {
            @Override
            protected List<FeedSource.Item> doInBackground(String... urls) {
                try {
                    // urls[0] is the getFeedUrl() value handed to execute. Every exception,
                    // including parse errors wrapped as IOException, becomes null, which
                    // onPostExecute reads as failure.
                    return getFeedSource().load(urls[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<FeedSource.Item> loaded) {
                // Cleared before anything else so a later refresh can start even when this load
                // failed.
                loadTask = null;
                hideRefresh();
                if (refreshItem != null)
                    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
                // On failure the toast is shown and the previous items stay on screen unchanged.
                if (loaded == null) {
                    Toast.makeText(RSSActivityBase.this, R.string.feed_load_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                items = loaded;
                adapter.notifyDataSetChanged();
            }
        }.execute(getFeedUrl());
    }

    @Override
    public List<FeedSource.Item> getItems() {
        return items;
    }

    @Override
    public void onItemClick(FeedSource.Item item) {
        Intent intent = new Intent(this, getDetailClass());
        // The item goes in as a Serializable and the home intent as a Parcelable; the detail
        // screen reads them back with the same keys.
        intent.putExtra(RSSPhotoContentActivity.EXTRA_ITEM, item);
        intent.putExtra(RSSPhotoContentActivity.EXTRA_HOME_INTENT, createHomeIntent());
        addExtras(intent);
        startActivity(intent);
    }
}
