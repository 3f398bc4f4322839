/*
 * Binds a Playlist to a RecyclerView, one row per item. Each row shows the item's title, and only
 * the playlist's current position also shows a play or pause icon taken from playlist.playerState.
 * Row holders forward taps and context-menu requests, with their current adapter position, to the
 * two callbacks given at construction. setPlaylist swaps the data and redraws every row, and a
 * null playlist shows an empty list.
 */
package uk.dralarix.donmoen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per playlist item with its title and, on the current track, its playing state. A tap
 * goes to the OnTrackClickListener, a long press opens a context menu that the ContextMenuHandler
 * fills.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuHandler {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuHandler menuHandler;
    /**
     * Not final because setPlaylist replaces it; it may be null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            ContextMenuHandler menuHandler, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuHandler = menuHandler;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the old and new playlists can differ at every position.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder, which reads the playlist
        // without a null check, is not reached for it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.radio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // A null item gives setText(null), which shows an empty title instead of failing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Only the current row takes the player's state. Every other row counts as Stopped and
        // falls to the default case, which hides its icon.
        AudioService.PlaybackState state = playlist.isCurrent(position)
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        switch (state) {
            // Preparing shares the play icon, so the row shows play as soon as playback is
            // requested.
            case Preparing:
            case Playing:
                holder.state.setImageResource(R.drawable.ic_audio_play);
                holder.state.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.state.setImageResource(R.drawable.ic_audio_pause);
                holder.state.setVisibility(View.VISIBLE);
                break;
            default:
                // INVISIBLE rather than GONE keeps the icon's space, so titles line up across
                // rows.
                holder.state.setVisibility(View.INVISIBLE);
                break;
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            state = (ImageView) view.findViewById(R.id.play_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at tap time, even after items have
            // moved. It can be RecyclerView.NO_POSITION (-1) while the adapter is being updated.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The handler fills the menu for the row's position at the moment of the long press.
            menuHandler.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
