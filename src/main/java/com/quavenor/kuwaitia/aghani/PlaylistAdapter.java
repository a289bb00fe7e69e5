/*
 * Shows a Playlist in a RecyclerView, one row per track in row order. Each row has a title, an
 * optional description, a play or pause mark on the current row, and a cache mark read from the
 * audio cache map. Taps and long presses are passed on with the row's adapter position. The screen
 * swaps lists with setPlaylist and owns what a selection then does.
 */
package com.quavenor.kuwaitia.aghani;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist. A tap reports the row to the {@link ItemClickListener}; a long press
 * lets the {@link ContextListener} fill the context menu, whose choice reaches the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Redraws every row, since a different list may change both the row count and the current row.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null list means onBindViewHolder is never called without a playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per created row and read the position when they fire, so
        // recycled rows report their current position.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value reaches the listener unchanged.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Runs on a long press. The position is taken at that moment, like the tap above.
                contextListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Non-null here, because positions never exceed getItemCount, which comes from the same
        // list.
        AudioItem item = getItem(position);
        // Tracks without a title show their address instead.
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.description.setText(item.description);
        // GONE lets rows without a description shrink to one line.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Only the current row (the selection that play, previous and next act on) shows a state.
        boolean current = playlist.isCurrentIndex(position);
        // The pause image is shown while the list's player state is Paused, and the play image in
        // every other state.
        holder.state.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // INVISIBLE rather than GONE keeps the titles of all rows aligned whether or not a row is
        // current.
        holder.state.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The cache column: a downloaded file, or a download queued or running.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        // A missing cache map is treated as nothing cached or queued.
        CacheItem.Status status = cache == null ? CacheItem.Status.NONE : cache.getStatus(item.uri);
        boolean downloaded = cache != null && cache.isDownloaded(item.uri);
        boolean downloading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        holder.cache.setImageResource(downloaded ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);
        // The mark appears only for a finished, queued or running download. The finished icon
        // takes precedence over the others.
        holder.cache.setVisibility(downloaded || downloading ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, description;
        final ImageView state, cache;

        ViewHolder(View row) {
            super(row);
            // Views are looked up once per created row, so binding a recycled row does no
            // searches.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            cache = (ImageView) row.findViewById(R.id.row_cache);
        }
    }
}
