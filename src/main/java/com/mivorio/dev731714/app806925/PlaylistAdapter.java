/*
 * Shows a Playlist in a RecyclerView, one row per track, inflated from the layout id given at
 * construction; that row must hold views with the ids android.R.id.text1 and android.R.id.text2.
 * Taps and context-menu requests are wired once per holder in onCreateViewHolder and passed to the
 * two listeners with the row's adapter position, while onBindViewHolder fills the texts and marks
 * the current track. setPlaylist can swap the playlist; while it is null the adapter reports no
 * rows and getItem gives null.
 */
package com.mivorio.dev731714.app806925;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, in the screen's row layout: the title in text1, the
 * description in text2, the current track activated. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Swapping the playlist redraws every row, since the adapter cannot tell which positions
     * changed.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row takes its layout params from the parent but is not attached to it, because
        // RecyclerView attaches it itself.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is made, so a
                // recycled holder reports the track it shows now.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is hidden rather than left as a blank second line; for
        // example "" gives GONE and "Live set" gives VISIBLE.
        holder.description.setVisibility(item.description == null || item.description.isEmpty()
                ? View.GONE : View.VISIBLE);
        // This is set on every bind, so a recycled row that showed the current track loses its
        // highlight when it shows another.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
