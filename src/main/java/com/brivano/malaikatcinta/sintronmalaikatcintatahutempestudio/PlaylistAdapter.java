/*
 * Binds a Playlist to a RecyclerView: the item count and the items come from the playlist field,
 * which setPlaylist replaces before redrawing every row. Each row is inflated from the layout id
 * given to the constructor. A row's title is bold, and the row is activated, when the playlist
 * reports its position as current. Click and context-menu listeners are attached once per row in
 * onCreateViewHolder and read the row's adapter position when the event happens. A long press
 * first lets the screen's ContextMenuListener add its items, then addCacheItems appends cache
 * actions chosen from the track's record in the audio cache map.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each from the screen's row layout, the current track marked.
 * A tap selects a track; a long press opens the track's context menu: the screen's items, then,
 * for a track the cache can download, the cache items that fit its cache status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every screen makes the audio cache's current one. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Null means no playlist: getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;

        Row(View view) {
            super(view);
            // Any row layout passed to the constructor needs a TextView with the standard text1
            // id, since that is the view looked up here.
            title = view.findViewById(android.R.id.text1);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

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
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        final Row row = new Row(inflater.inflate(rowLayoutResId, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than fixed at bind time, so a row
                // reused for another track reports that track.
                clickListener.onTrackSelected(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                int position = row.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                // This runs after the screen's listener, so the cache items always come after the
                // screen's own items in the menu.
                addCacheItems(menu, getItem(position), position);
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        row.title.setText(item.title);
        row.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.itemView.setActivated(current);
    }

    /** Groups 11 to 19 of the screens' onContextItemSelected, as the track's cache status allows. */
    private static void addCacheItems(ContextMenu menu, AudioItem item, int position) {
        // A missing item, one the cache can't take, or a live stream gets no cache items.
        if (item == null || !item.isCacheable() || item.type.isLiveStream()) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        CacheItem record = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        switch (record.status) {
            case QUEUED:
            case DOWNLOADING:
                // Every item's id is the track's position, so the handler can find the track from
                // the menu item alone.
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                // A queued or downloading track gets only the cancel item; the progress and flag
                // checks below are skipped.
                return;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                break;
            default:
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                break;
        }
        // For example, a paused track with progress 40 that isn't flagged gets resume (15), stop
        // (17), reset progress (18), download and play (11) and download (12), in that order.
        if (record.progress > 0) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
        }
        // A flagged record offers delete; any other record offers both download items instead.
        if (record.flagged) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
        else {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
    }
}
