/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the current playlist, and
 * onBindViewHolder fills each row's title, description and cache label. The cache label comes from
 * the map AudioCacheService returns for the shared cache file, and that map is looked up again on
 * every bind. A row therefore shows a new cache state only after it is rebound, for example
 * through setPlaylist or a notify call. Each RowHolder passes taps and context-menu creation to
 * the screen's listeners with the row's position at event time, which is also the track's index.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView, one row a track, with the screen's row layout. The
 * current track's row is highlighted, and each row shows its state in the shared audio cache.
 * Taps go to the TrackClickListener, and long presses build the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /** The cache file every screen selects in AudioCacheService. */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Receives the adapter position of the tapped row, which equals the track's index in the
     * playlist.
     */
    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    /**
     * Called while a row's context menu is built; the listener adds its own entries to menu for
     * the track at trackIndex.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * Resolved once from the theme's colorControlHighlight. When the theme lacks it, resolveColor
     * gives 0, which is fully transparent, so the current row is then marked only by its activated
     * state.
     */
    private final int currentColor;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        currentColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list may differ in length and in its current index.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to parent itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null here: with a null playlist getItemCount is 0, so no row is ever
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // Both the activated flag and the colour are set on every bind, because a recycled row
        // still carries what its previous track had.
        holder.itemView.setBackgroundColor(current ? currentColor : Color.TRANSPARENT);
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // 0 stands for no cache text; the label is then emptied and set GONE so that it takes no
        // room in the row.
        int stateId = item != null ? getCacheStateText(item.url) : 0;
        holder.cacheState.setText(stateId != 0 ? context.getString(stateId) : "");
        holder.cacheState.setVisibility(stateId != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The text for a track's entry in the shared cache, or 0 for none.
     */
    private static int getCacheStateText(String url) {
        // The map is fetched on each call rather than kept, so a row reflects the map registered
        // at bind time. When there is no map, no state is shown.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILENAME);
        if (cacheMap == null || url == null) {
            return 0;
        }
        CacheItem cacheItem = cacheMap.getItem(url);
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case CANCELLED:
                return R.string.cache_state_cancelled;
            case ERROR:
                return R.string.cache_state_error;
            case PLAYING:
                return R.string.cache_state_playing;
            case STREAMING:
                return R.string.cache_state_streaming;
            case PAUSED:
                return R.string.cache_state_paused;
            // States not listed fall through to here: the row reads downloaded only when the
            // item's downloaded flag is set, and otherwise it has no label.
            default:
                return cacheItem.downloaded ? R.string.cache_state_downloaded : 0;
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            cacheState = (TextView) itemView.findViewById(R.id.row_cache_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than kept from binding, because the holder
            // is reused and rows can move. It is NO_POSITION while an update is still pending
            // layout, and the tap is then dropped.
            int position = getAdapterPosition();
            if (trackClickListener != null && position != RecyclerView.NO_POSITION) {
                trackClickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
