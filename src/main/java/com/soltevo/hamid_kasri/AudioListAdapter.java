/*
 * Binds a Playlist to RecyclerView rows inflated from the layout passed to the constructor. The
 * playlist can be swapped with setPlaylist, which redraws every row. Each ViewHolder sends its
 * row's taps and long presses to the two listener interfaces. addItemActions reads the shared
 * cache map and the playlist's recorded player state to choose the menu entries. Because every
 * entry carries the adapter position as its item id, the handler must look the row up through
 * getItem with that same position.
 */
package com.soltevo.hamid_kasri;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title and description, the current track in bold. A tap goes to
 * ItemClickListener.onItemClick; a long press opens the row's context menu, built by the
 * ContextMenuCreator and followed by the cache and playback entries (groups 11 to 19) that apply
 * to the row. The item id of those entries is the row's position; the screen's
 * onContextItemSelected handles them.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * Receives the tapped row's getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) while
     * the row's position is not known.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before addItemActions, so the entries it adds come first in the menu.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** The cache file both screens select; its map holds the download state of every URL. */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * The layout must contain views with ids row_title and row_description, because the ViewHolder
     * looks them up by those ids.
     */
    private final int rowLayoutResId;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold marking to the new playlist's current
        // index.
        notifyDataSetChanged();
    }

    /** The item at position, or null without a playlist or outside it. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params; attachToRoot is false because RecyclerView
        // attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Rows refresh only when the adapter is notified, so the bold row follows the playlist's
        // current index as of the last bind.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
    }

    /**
     * Adds the groups 11 to 19 that apply to the item at position:
     * download and play (11) and download (12) for a remote file that is not live, neither cached
     * nor on its way; cancel download (13) while queued or downloading; play (14) unless the row is
     * the current track playing or paused; resume (15) when it is paused; pause (16) while it plays;
     * stop (17) while it is preparing, playing or paused; rewind (18) while it plays or is paused,
     * or when the cache keeps a position for it; delete from cache (19) when it is cached.
     */
    void addItemActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Starting from an empty item means that, without a cache map, the row reads as not
        // downloaded, in state NONE, with progress 0.
        CacheItem cacheItem = CacheItem.empty();
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        if (cacheMap != null) {
            cacheItem = cacheMap.getItem(item.uri);
        }
        // A queued entry counts as on its way, just like one that is downloading.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED
                || cacheItem.state == CacheItem.CacheState.DOWNLOADING;

        // Only the current row takes the player state the service mirrored into the playlist;
        // every other row counts as Stopped. For example, while row 1 plays, a long press on row 3
        // offers play (14), never pause (16).
        AudioService.AudioState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.AudioState.Stopped;
        boolean playing = state == AudioService.AudioState.Playing;
        boolean paused = state == AudioService.AudioState.Paused;

        // Example: a remote, non-live item that is not cached and not the current row gets 11, 12
        // and 14, plus 18 if its progress is above 0.
        if (item.isRemote() && !item.type.isLiveStream() && !cacheItem.downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing && !paused) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        // A preparing current row gets stop (17) and also play (14), since it is neither playing
        // nor paused.
        if (playing || paused || state == AudioService.AudioState.Preparing) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (playing || paused || cacheItem.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    /**
     * An inner class, so it can reach the adapter's listeners and addItemActions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The creator's entries are added first and the item actions after them, in the same
            // menu and for the same position.
            menuCreator.onCreateContextMenu(menu, position);
            addItemActions(menu, position);
        }
    }
}
