/*
 * Wires a Playlist into a RecyclerView and routes row gestures back to the screen through the two
 * listener interfaces. Each bind reads the track at its position and sets the row's activated
 * state from the playlist's current index. A long press first lets the screen fill the menu, then
 * appends eight cache actions for cacheable tracks that are not live streams. setPlaylist swaps
 * the backing playlist, and a null playlist shows no rows.
 */
package com.mivorio.dev455392.app803231;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist in a screen's list: each row shows the track's title and description and
 * marks the current track. A tap reports the row's index, a long press lets the screen build the
 * row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        /** index < 0: the row has no track. */
        void onTrackClick(int index);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * These are parallel arrays: entry i of each makes one menu item, so both must keep the same
     * length and order.
     */
    private static final int[] CACHE_GROUPS = {11, 12, 13, 14, 16, 17, 18, 19};
    private static final int[] CACHE_TITLES = {R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download, R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play, R.string.audio_context_menu_pause, R.string.audio_context_menu_stop,
            R.string.audio_context_menu_restart, R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * When null, getItemCount gives 0, so onBindViewHolder is never reached with a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new playlist may differ in size, tracks and current
        // index.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set on every bind so a recycled row does not keep the current-track mark of the track it
        // showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before a data change is laid out, which is the index < 0 case.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, index);
            // getItem gives null for an index outside the playlist, such as -1, so no cache items
            // are added. Each item's id is the row index, which tells the screen which track was
            // chosen.
            AudioItem item = (AudioItem) getItem(index);
            // The screens handle the cache groups 11-19 (15 plays as 14 does).
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                for (int i = 0; i < CACHE_GROUPS.length; i++) {
                    menu.add(CACHE_GROUPS[i], index, 0, CACHE_TITLES[i]);
                }
            }
        }
    }
}
