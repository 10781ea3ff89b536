/*
 * Drives a player screen through its playlist manager service using intents and local broadcasts.
 * onCreate registers one receiver for the LOADED, NOT_LOADED and EXPANDED broadcasts and then asks
 * for the load. The first two lead to an EXPAND request, and the last copies the manager's current
 * playlist into the list. Subclasses supply the manager hooks and the callbacks that fill the
 * shared track fields, which the handler posts to the main thread.
 */
package com.draranix.djdamonvacationempero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. A screen is the client of its own playlist manager: it loads its
 * playlist file (a new empty playlist when none loads), expands it with the app's track arrays and
 * saves it, then lists the tracks. Choosing a track loads and plays it; the track info menu item
 * looks the chosen track up off the main thread and shows dialog 2 (dialog 3 while it runs).
 */
abstract class AudioplayerScreen extends Activity {

    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOOKING_UP = 3;

    /**
     * Shown by onTrackLoaded when a load yields no player; subclasses store into it from the load
     * callback's messages.
     */
    String errorMessage;
    /**
     * Filled by the subclass callbacks before dialog 2 is shown, and read by trackInfoText.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    /**
     * The playing MediaPlayer; an earlier one is released when a new track replaces it, and the
     * last one in onDestroy.
     */
    MediaPlayer player;
    AudioItem chosenItem;

    /**
     * Set once by the subclass constructor: actionPrefix begins every action and broadcast name,
     * extraPrefix every extra key, and manager is the service class the EXPAND intent targets.
     */
    private final String actionPrefix;
    private final String extraPrefix;
    private final Class<?> manager;
    /**
     * The adapter's rows, replaced as a whole on each EXPANDED broadcast.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView nowPlaying;
    /**
     * The running lookup thread, kept so onDestroy can interrupt it; null once endLookup runs.
     */
    private Thread lookup;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass around the
            // inflated row, whose root is a TextView.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> play(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Returning here keeps an EXPANDED broadcast from starting yet another EXPAND request.
            if ((actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(intent.getAction())) {
                tracks.clear();
                tracks.addAll(getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
                return;
            }
            // With no playlist file read, an empty playlist named after the screen class is
            // installed first; LOADED and NOT_LOADED then both fall through to the expand.
            if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
            }
            // Asks the manager to expand from the four track arrays, naming the same file that was
            // loaded and setting SAVE_AFTER_EXPANDING.
            startService(new Intent(actionPrefix + "action.EXPAND", null, AudioplayerScreen.this, manager)
                    .putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files)
                    .putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                    .putExtra(extraPrefix + "FILENAME", playlistFile())
                    .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));
        }
    };

    AudioplayerScreen(String actionPrefix, String extraPrefix, Class<?> manager) {
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.manager = manager;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackLoader.LoadCallback loadCallback(AudioItem item);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows what is known of a track that is not looked up. */
    abstract Runnable trackInfoUnknown(AudioItem item);

    abstract Runnable trackInfoFailed();

    /** Dialog 2's text, from the track fields. */
    abstract String trackInfoText();

    /** Whether the track fields are filled for dialog 2. */
    abstract boolean isTrackInfoReady();

    final String playlistFile() {
        // Each subclass gets its own file; for Audioplayer_1618540747_3d130b8d4f the name is
        // Audioplayer_1618540747_3d130b8d4f.playlist.
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        RecyclerView list = new RecyclerView(this);
        list.setId(R.id.tracks);
        ((LinearLayout) findViewById(R.id.player)).addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the manager's first broadcast
        // cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (player != null) {
            player.release();
        }
        if (lookup != null) {
            lookup.interrupt();
        }
        super.onDestroy();
    }

    final void play(AudioItem item) {
        chosenItem = item;
        TrackLoader.load(this, item, loadCallback(item));
    }

    /** Plays the loaded track, or tells why it could not be loaded. */
    final void onTrackLoaded(AudioItem item, LoadResult result) {
        // No player means the load failed; the toast shows whatever message the callback last
        // stored.
        if (result.player == null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (player != null) {
            player.release();
        }
        player = result.player;
        player.start();
        nowPlaying.setText(getString(R.string.now_playing, item.title));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.track_info) {
            return super.onOptionsItemSelected(menuItem);
        }
        // Copied into a final local so the thread and posted runnables use the track chosen at
        // this moment, even if play runs again meanwhile.
        final AudioItem item = chosenItem;
        if (item != null) {
            // The progress dialog opens first; each subclass result runnable removes it again.
            showDialog(DIALOG_LOOKING_UP);
            // Stream tracks are not looked up; posting rather than running directly lets this menu
            // call finish first.
            if ("stream".equals(item.type)) {
                handler.post(trackInfoUnknown(item));
            } else {
                // TrackInfo.lookUp runs off the main thread; its result, or a RuntimeException
                // turned into trackInfoFailed, is posted back through the handler.
                lookup = new Thread(() -> {
                    try {
                        TrackInfo info = TrackInfo.lookUp(item.url);
                        handler.post(() -> trackInfoListener(item).onTrackInfo(info));
                    } catch (RuntimeException e) {
                        handler.post(trackInfoFailed());
                    }
                });
                lookup.start();
            }
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOOKING_UP) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.looking_up_track));
            return dialog;
        }
        // Dialog 2 is built only once the track fields are ready; until then the base class
        // handles the id.
        if (id == DIALOG_TRACK_INFO && isTrackInfoReady()) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** Drops the dialog of an earlier lookup, so that dialog 2 is built anew. */
    final void closeTrackInfo() {
        // showDialog keeps a dialog it has built once, so without this a second lookup would show
        // the first track's text.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Tags the track lacks are shown empty. */
    void fillMissingTrackInfo() {
        // Missing artist and album become empty strings; subclasses add their own tags after
        // calling this.
        trackArtist = orEmpty(trackArtist);
        trackAlbum = orEmpty(trackAlbum);
    }

    static String orEmpty(String s) {
        return s != null ? s : "";
    }

    /** The lookup is over. */
    final void endLookup() {
        lookup = null;
    }
}
