/*
 * Binds feed items to photo rows: the constructor turns the aspect ratio into a height factor,
 * onCreateViewHolder sizes each photo to the list width times that factor, and onBindViewHolder
 * sets the title, loads the image with Glide and wires the tap to the listener. Items are read
 * through the Items interface on every count and bind, so the adapter always sees the provider's
 * current list.
 */
package uk.dralarix.donmoen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * A row per feed item: its photo through Glide at the given aspect ratio ("width:height") and its
 * title; a tapped row goes to the click listener.
 */
public class PhotoFeedAdapter extends RecyclerView.Adapter<PhotoFeedAdapter.ViewHolder> {

    /** Hands the adapter the items it shows. */
    public interface Items {
        List<FeedSource.Item> getItems();
    }

    public interface OnItemClickListener {
        void onItemClick(FeedSource.Item item);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView title;

        ViewHolder(View row) {
            super(row);
            photo = (ImageView) row.findViewById(R.id.photo);
            title = (TextView) row.findViewById(R.id.title_text);
        }
    }

    private final Context context;
    private final Items items;
    private final OnItemClickListener listener;
    /**
     * Height as a fraction of width; "16:9" gives 9 / 16 = 0.5625.
     */
    private final float heightPerWidth;

    public PhotoFeedAdapter(Context context, Items items, OnItemClickListener listener, String aspectRatio) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        String[] sides = aspectRatio.split(":");
        // A ratio without a colon, or with a side that is not a number, throws here when the
        // adapter is built.
        heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.photo_feed_row, parent, false));
        // The height is set once per holder from the parent's width at creation; a 1080-pixel list
        // with 0.5625 gives Math.round(607.5) = 608 pixels.
        holder.photo.getLayoutParams().height = Math.round(parent.getWidth() * heightPerWidth);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Bound items are looked up by position in the list as it stands now.
        final FeedSource.Item item = items.getItems().get(position);
        holder.title.setText(item.title);
        Glide.with(context).load(item.imageUrl).centerCrop().into(holder.photo);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is captured when the row is bound, so a tap reports the item the row
                // shows.
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Asks the provider each time, so a replaced or grown list changes the count.
        return items.getItems().size();
    }
}
