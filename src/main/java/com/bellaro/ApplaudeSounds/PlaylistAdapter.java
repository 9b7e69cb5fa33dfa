/*
 * Shows a Playlist in a RecyclerView, one row per track with its title. The current track's row is
 * activated and, unless the player is stopped or has no state, shows the name of the player's
 * state. Click and context-menu events go to the two listeners with the row's adapter position,
 * read when the event happens. setPlaylist swaps the data and redraws every row, and a null
 * playlist shows no rows.
 */
package com.bellaro.ApplaudeSounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per track with its title and, for the current track, the player's state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder, which reads it without a
     * check, is never reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row view itself.
        final Holder holder = new Holder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it follows rows that moved
                // after they were bound.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AudioItem item = getItem(position);
        // Title, activation and state are set on every bind, empty or off when absent, because
        // holders are reused and would otherwise keep the last row's values.
        holder.title.setText(item != null ? item.title : "");
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        boolean active = current && playlist.playerState != null && playlist.playerState != AudioService.State.Stopped;
        holder.state.setText(active ? playlist.playerState.name() : "");
    }
}
