/*
 * Binds each item of a Playlist to an inflated row, showing its title and making the current-track
 * marker visible only on the index the playlist reports as current. Taps and long presses are
 * handled by each row's holder, which reads its adapter position and passes it to the listener the
 * owner supplied, so the owner maps positions back to the playlist. The playlist can be swapped or
 * set to null through setPlaylist; a null playlist shows no rows.
 */
package com.mivorio.dev137436.app256767;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The radio screen's track list: one row per playlist item showing its title, with the current
 * track marked. A tap selects the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private, so other code in this package can read the list shown here; replacing it
     * should go through setPlaylist so the rows are redrawn.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, so the current-track marker follows the new list as well as the
        // titles.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        // A null playlist counts as empty, so onBindViewHolder is never asked for a row and never
        // reads it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(inflater.inflate(R.layout.radio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        holder.title.setText(playlist.getItem(position).title);
        // INVISIBLE rather than GONE keeps the marker's space, so titles stay at the same offset
        // whether or not the row is current.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final View current;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            current = itemView.findViewById(R.id.track_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at the moment of the tap, not stored at bind time, so a reused
            // row reports the item it shows now.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
