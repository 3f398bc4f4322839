/*
 * Builds a screen whose layout is a single vertical list, which subclasses fill through
 * getRecyclerView once onCreate has run setupContentView.
 */
package uk.dralarix.donmoen;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A screen around one list, shown in a DetachingRecyclerView.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {

    private RecyclerView recyclerView;

    @Override
    protected void setupContentView() {
        setContentView(R.layout.recycler_main);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Null until setupContentView has run in onCreate.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }
}
