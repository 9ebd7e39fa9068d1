/*
 * Shows a Playlist in a RecyclerView, one row per track with its title, a description when there
 * is one, and a mark on the current track. The adapter reads the playlist afresh on every count
 * and bind, so after the list changes the owner must call setPlaylist to redraw it. Rows are
 * inflated once and rebound as they scroll. Each ViewHolder passes taps and long presses back
 * through the two listener interfaces as adapter positions, which the owner turns back into tracks
 * with getItem.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as a list, one row per track. The current track's row is activated and its
 * title is bold.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Told when a row is tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row. The choice then reaches the activity's
     * onContextItemSelected.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Taken from the construction context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null, and then the list shows no rows and getItem answers null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * @return The track at this position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    /**
     * Shows another playlist (or the same one, changed) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder is only reached for positions
        // the playlist reported.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row its layout params.
        View view = inflater.inflate(R.layout.audio_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item gives a row with no title and a hidden description instead of failing.
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;

        holder.titleView.setText(title);

        // An empty description takes no room in the row.
        if ((description != null) && (description.length() > 0)) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Rows are reused, so the mark is set or cleared on every bind.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Holds one row's views. A tap goes to the item click listener. A long press shows the row's
     * context menu, which the context menu listener fills.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a row that was rebound or moved reports where
            // it is now; it is RecyclerView.NO_POSITION (-1) while a data change is still waiting
            // for layout, and the listener gets that value unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The row is not registered with registerForContextMenu. Its menu is shown through the
         * window, whose menu callback hands the chosen item to the activity's
         * onContextItemSelected.
         */
        @Override
        public boolean onLongClick(View view) {
            // The return value tells the view whether the long press was consumed; it is true only
            // when a menu was actually shown.
            return view.showContextMenu();
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // menuInfo is not passed on, so the listener learns only the row's position.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
