/*
 * Lists the current playlist's titles and, on a long press, shows a dialog of that item's track
 * info. onCreate registers a local receiver for the playlist manager's broadcasts, starts a load
 * of the playlist file and binds the audio cache service. A not-loaded answer starts an EXPAND of
 * the bundled catalog, and any other answer refills the list. A long press shows progress dialog 3
 * and starts a lookup whose listener stores the reported path, then either reads tags on a worker
 * thread or falls back to the title and address. Each of the three endings removes dialog 3.
 */
package com.telrinor.songs.lasthits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;

  // the main screen: the current playlist's titles; a tap plays an item, a long press shows its
  // track info
  public class Audio535668 extends Activity
  {
    // the app's playlist file
    static final String PLAYLIST_FILE = "playlist";
    // the app's audio cache file
    static final String CACHE_FILE = "audio_cache";
    /**
     * Extras of the EXPAND request are keyed by this prefix plus a name, such as FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.telrinor.songs.lasthits.PlaylistManager.extra.";

    /**
     * Set from the lookup's path updates, copied when the lookup result arrives, and cleared when
     * the info dialog is shown.
     */
    String lookupPath;
    /**
     * These fields are joined by composeTrackInfo into dialog 2's text, in declaration order,
     * skipping null or empty ones.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    boolean showTrackInfo;
    // the text of dialog 2
    private String infoText;
    // the playlist on screen
    private Playlist playlist;
    /**
     * Holds one title per playlist item, in playlist order, so a list position is also an index
     * into playlist.items.
     */
    private ArrayAdapter<String> titles;

    /**
     * Answers the three manager broadcasts registered in onCreate, on the main thread where
     * LocalBroadcastManager delivers them.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the NOT_LOADED action ends with this suffix, so LOADED and EXPANDED both fall
            // to the else branch.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
            {
                // No saved playlist: an empty one is expanded from the bundled catalog and saved.
                Audio535668_PlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistExpander(PLAYLIST_FILE, System.currentTimeMillis()).toPlaylist());
                // The four catalog arrays go by resource id, together with the playlist file name
                // and the SAVE_AFTER_EXPANDING flag.
                Intent expand = new Intent(Audio535668_PlaylistManager.getActionPrefix() + "action.EXPAND",
                    null, Audio535668.this, Audio535668_PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.catalog_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.catalog_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.catalog_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.catalog_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
            else
            {
                // Reads the manager's static current playlist rather than anything carried in the
                // intent.
                showPlaylist(Audio535668_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * On connecting, points the cache service at CACHE_FILE; nothing is done on disconnect, and
     * unbinding happens in onDestroy.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ((ServiceBinder<AudioCacheService>) binder).getService().setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(titles);
        // The position indexes the playlist that AudioService holds, not this activity's field.
        // AudioService ignores a position outside its own playlist, and any position while it
        // holds none.
        list.setOnItemClickListener((parent, view, position, id) ->
            startService(AudioService.createPlayIntent(this, position)));
        list.setOnItemLongClickListener((parent, view, position, id) ->
        {
            // playlist is non-null here, because showPlaylist sets it before adding the titles
            // that make a row exist.
            AudioItem item = playlist.items.get(position);
            // The spinner stays up until ParsedInfoListener, UnparsedInfoShower or
            // InfoErrorReporter removes it.
            showDialog(3);
            Lookup.start(item, new TrackLookupListener(this, item));
            // Returning true consumes the long press, so the item click that plays the item does
            // not also fire.
            return true;
        });
        setContentView(list);

        // Registered before the load is started, so that the load's answer has a receiver to
        // reach.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio535668_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio535668_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(Audio535668_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // A filter matches only intents whose categories it all lists, so a broadcast carrying
        // CATEGORY_DEFAULT needs it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio535668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the cache service if it is not running, and cacheConnection
        // then sets its file.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy()
    {
        // Both lines undo onCreate. Otherwise the singleton LocalBroadcastManager would keep the
        // receiver, and with it this activity, after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private void showPlaylist(Playlist shown)
    {
        // The field is set before the titles, which keeps list position and item index in step.
        playlist = shown;
        // Clearing first means a later answer replaces the list rather than appending to it.
        titles.clear();
        for (AudioItem item : shown.items)
        {
            titles.add(item.title);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Dialog 2 has only an OK button, which dismisses it; its message is infoText as it
            // stood when the dialog was built.
            return new AlertDialog.Builder(this)
                .setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        if (id == 3)
        {
            // An indeterminate spinner, shown while a long press's lookup runs.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        // Other ids fall to the Activity default, which builds no dialog.
        return super.onCreateDialog(id);
    }

    // A cached file has its tags read off the main thread; without one dialog 2 shows the title
    // and address alone.
    private void readTrackInfo(AudioItem item, LookupResult result)
    {
        // runOnUiThread runs the shower at once when called on the main thread, or posts it there
        // from any other thread.
        if (result.code != Lookup.CODE_CACHED_FILE)
        {
            runOnUiThread(new UnparsedInfoShower(this, item));
            return;
        }
        // Copied now, because clearLookupPath may set the field to null before the worker reads
        // it.
        String path = lookupPath;
        new Thread(() ->
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // A bad or unreadable path throws an unchecked exception here, which is caught
                // below and reported as a toast.
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // One tag is enough to build info. For example, artist "A" with no album or year
                // gives TrackInfo("A", null, null), and composeTrackInfo skips its null fields.
                TrackInfo info = (artist == null && album == null && year == null)
                    ? null : new TrackInfo(artist, album, year);
                // The dialog work is posted back to the main thread, since dialogs are not touched
                // from this worker.
                runOnUiThread(() -> new ParsedInfoListener(this, item).onInfoLoaded(info));
            }
            catch (RuntimeException e)
            {
                runOnUiThread(new InfoErrorReporter(this));
            }
            finally
            {
                try
                {
                    // Runs in every outcome, freeing the retriever's native resources.
                    retriever.release();
                }
                catch (IOException e)
                {
                    // nothing more to free
                }
            }
        }).start();
    }

    // the text of dialog 2: one line for each field that has a value
    private void composeTrackInfo()
    {
        StringBuilder text = new StringBuilder();
        for (String line : new String[] {infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath})
        {
            if (line != null && line.length() > 0)
            {
                text.append(line).append('\n');
            }
        }
        // Example: with title "T", artist "", album "B", year null, comment "" and path "P", the
        // loop builds "T\nB\nP\n", and trim leaves "T\nB\nP".
        infoText = text.toString().trim();
    }

    // so that dialog 2 is made anew with the new values
    private void removeTrackInfo()
    {
        removeDialog(2);
    }

    // once the info is shown, so that a later lookup that finds nothing can't read this path
    private void clearLookupPath()
    {
        lookupPath = null;
    }

    // listener for the lookup started for an audio item
    static final class TrackLookupListener implements Lookup.Listener
    {
        final Audio535668 activity;
        final AudioItem item;

        @Override
        public final void onPathUpdated(String path, int code)
        {
            // Only path updates with code -3 or -1 are stored; any other code leaves lookupPath
            // unchanged.
            if (code != Lookup.CODE_ADDRESS && code != Lookup.CODE_CACHED_FILE)
            {
                return;
            }
            // Each qualifying update overwrites the previous one, so readTrackInfo copies the
            // newest stored path.
            activity.lookupPath = path;
        }

        @Override
        public final void onResultReady(LookupResult result)
        {
            // readTrackInfo chooses between reading tags and the fallback according to
            // result.code.
            activity.readTrackInfo(item, result);
        }

        TrackLookupListener(Audio535668 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    // listener for parsed track info
    static final class ParsedInfoListener implements TrackInfoListener
    {
        final Audio535668 activity;
        final AudioItem item;

        @Override
        public final void onInfoLoaded(TrackInfo info)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(3);
            // A rebuild is forced before the fields change, so showDialog(2) below builds from the
            // new infoText.
            activity.removeTrackInfo();
            activity.infoTitle = item.title;
            // Without parsed info the tag fields become empty strings, so values from an earlier track
            // never show.
            if(info != null)
            {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoYear = info.year;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            activity.infoComment = "";
            // The path shown is the item's own address, not the cached file that was read for the
            // tags.
            activity.infoPath = item.path;
            // Must come before showDialog(2), because the dialog takes its message from infoText
            // when it is built.
            activity.composeTrackInfo();
            activity.showTrackInfo = true;
            activity.clearLookupPath();
            activity.showDialog(2);
        }

        ParsedInfoListener(Audio535668 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    // shows the track info dialog without parsed info
    static final class UnparsedInfoShower
        implements Runnable
    {
        final Audio535668 activity;
        final AudioItem item;

        @Override
        public final void run()
        {
            // Used when no parsed info is available: fills the same fields as the track info listener,
            // with every tag left empty.
            activity.removeDialog(3);
            activity.removeTrackInfo();
            // Unlike ParsedInfoListener, this clears lookupPath before setting the fields rather
            // than after.
            activity.clearLookupPath();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoPath = item.path;
            activity.composeTrackInfo();
            activity.showTrackInfo = true;
            activity.showDialog(2);
        }

        UnparsedInfoShower(Audio535668 audio, AudioItem item)
        {
            activity = audio;
            this.item = item;
        }
    }

    // reports that the track info could not be read
    static final class InfoErrorReporter
        implements Runnable
    {
        final Audio535668 activity;

        @Override
        public final void run()
        {
            // Dialog 3 is removed first.
            activity.removeDialog(3);
            // Dialog 2's fields and lookupPath are left as they were; only the spinner goes and a
            // toast appears.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        InfoErrorReporter(Audio535668 audio)
        {
            activity = audio;
        }
    }
  }
