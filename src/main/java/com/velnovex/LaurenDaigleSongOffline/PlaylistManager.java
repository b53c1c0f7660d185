/*
 * Loads, expands and saves a playlist and publishes each result. onHandleIntent runs LOAD, EXPAND
 * and SAVE one at a time on the IntentService worker thread. onStartCommand handles CANCEL on the
 * main thread by setting flags that the worker checks between steps. The playlist lives in the
 * static loadedPlaylist: EXPAND and SAVE read it, a successful LOAD or EXPAND replaces it, and
 * AudioService is told of each new one. Every step writes its PlaylistStatus to a field and to
 * shared preferences, where the static queries read it, and ends in a local broadcast whose action
 * starts with getActionPrefix().
 */
package com.velnovex.LaurenDaigleSongOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.velnovex.LaurenDaigleSongOffline.Playlist.PlaylistExpander;
import com.velnovex.LaurenDaigleSongOffline.Playlist.PlaylistExpander.ExpanderState;
import com.velnovex.LaurenDaigleSongOffline.Playlist.PlaylistFile;
import com.velnovex.LaurenDaigleSongOffline.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles LOAD, EXPAND, SAVE and CANCEL. LOAD, EXPAND and SAVE run one at a
 * time on a worker thread and report through local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * The preferences key under which setStatus stores the status name.
     */
    private static final String ENTRY_LAST_STATUS = "STATUS";

    /**
     * This compile-time constant also serves as the broadcast action prefix. Being inlined, it is
     * already set when the action constants below call getActionPrefix().
     */
    private static final String SHARED_PREFERENCES_NAME = "com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95" + ".PlaylistManager";
    /**
     * Carries the status name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.STATUS";

    // broadcast actions
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Used both as a request extra for LOAD, EXPAND and SAVE and as a broadcast extra naming the
     * file concerned.
     */
    private static final String EXTRA_FILENAME = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.FILENAME";
    /**
     * Sent on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and on ERROR broadcasts of EXPAND that know
     * the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * All broadcast actions have the form getActionPrefix() plus broadcast.NAME, and each
     * broadcast adds the default category, so a receiver filters on these exact strings.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * This field is static, so the playlist outlives a single service instance. It is replaced
     * only by a successful LOAD, a successful EXPAND or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * The worker thread writes this field, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The request actions are written out in full but have the same form, getActionPrefix() plus
     * action.NAME.
     */
    public static final String ACTION_LOAD = "com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95" + ".PlaylistManager.action.LOAD";
    /**
     * A long in milliseconds; zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE = "com.velnovex.LaurenDaigleSongOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXPAND = "com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95" + ".PlaylistManager.action.EXPAND";
    /**
     * The four resource extras hold ids of string arrays whose entries, taken by index, give each
     * track's file, title, description and type.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A boolean; when true and FILENAME is not empty, EXPAND saves the expanded playlist to that
     * file.
     */
    public static final String EXTRA_SAVE_AFTER_EXT = "com.velnovex.LaurenDaigleSongOffline" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95" + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95" + ".PlaylistManager.action.CANCEL";

    /**
     * The loader, expander and cancelled fields are volatile because onStartCommand and onDestroy
     * write them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistFile fileLoader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never reset in this class. stopSelf follows it,
     * and any LOAD or EXPAND that this instance still handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Erzeugt eine Instanz des PlaylistManagers.
     */
    public PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("PlaylistManager");
    }

    /**
     * Erzeugt einen Intent zum Laden der Playlist.
     *
     * @param context  Context in dem der Intent erzeugt wird
     * @param filename der Dateiname für die zu ladende Playlist
     * @return ein entsprechender {@link Intent}
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent aimed at this service with the LOAD action.
        final Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check. Without this extra, onHandleIntent falls back to
        // one day (DateUtils.DAY_IN_MILLIS).
        result.putExtra(EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Lädt eine Playlist aus der Datei und setzt den Status entsprechend.
     *
     * @param filename den Namen der zu ladenden Datei
     * @param maxAge   das maximal erlaubte Alter in Millisekunden (0 oder kleiner: beliebig)
     * @return null wenn das Laden nicht erfolgreich beendet wurde, sonst die erzeugte Playlist
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist resultPlaylist = null;

        // Storing the loader in the field lets onStartCommand and onDestroy cancel it while it
        // runs.
        fileLoader = new PlaylistFile();
        try {
            // The age is measured from the time before loading, so the time spent reading does
            // not count toward it.
            final long now = System.currentTimeMillis();
            // A missing file throws FileNotFoundException and ends as NOT_FOUND; a cancelled load
            // returns normally with the state CANCELLED.
            fileLoader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it; a
            // FAILED one returns null with the status ERROR_LOADING.
            if (!fileLoader.isCancelled() && fileLoader.state != FileState.FAILED) {
                final long age = now - fileLoader.timestamp;
                // A negative age means the file timestamp lies after "now" and is treated as
                // stale. For example, with maxAge 86400000 and a file written 90000000 ms ago,
                // the result is STALE and no playlist.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // A playlist is built only from a load that reached DONE, so its json is set.
                    resultPlaylist = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(resultPlaylist);
                }
            } else if (fileLoader.state == FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return resultPlaylist;
    }

    /**
     * Liest den Zustand des PlaylistManagers und gibt ihn zurück.
     *
     * @param context Context, über den die Preferences gelesen werden
     * @return der gespeicherte Zustand oder {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the same preferences file that saveStatusPref writes.
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(ENTRY_LAST_STATUS)) {
            // Values are stored by saveStatusPref through name(), so valueOf gets an existing
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString(ENTRY_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        // Public and static, so code outside the service can build the same action strings without
        // an instance.
        return SHARED_PREFERENCES_NAME + ".";
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        // Replaces the static playlist without touching the status or sending a broadcast.
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // If there is nothing to save or no file name, the status is set to ERROR_SAVING and no
        // file is touched.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Example: a SAVE before any playlist is loaded ends here with ERROR_SAVING, and its
            // ERROR broadcast leaves out FILENAME when the name is null.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Fehler vom letzten Speicherzugriff "löschen", da dies ein neuer ist
            fileLoader = new PlaylistFile(playlist);

            // save moves the shared fileLoader to RUNNING and then to DONE or FAILED without
            // checking for CANCELLED, so a CANCEL during a save does not stop it. onDestroy skips
            // it because the status is SAVING.
            try {
                // Only IOException is caught, and it ends as ERROR_SAVING with an error
                // broadcast.
                fileLoader.save(this, filename);
                // The status is stored before the SAVED broadcast, so a receiver that reads it
                // sees SAVED.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }

    /**
     * Status is kept both in the field and in the preferences. The static queries can then read it
     * without a service instance, and a broadcast sent afterwards can carry it.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is written first, and broadcastError reads the field, so the broadcast carries
        // the new status whatever happens to the preference write.
        status = newStatus;

        saveStatusPref(ENTRY_LAST_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(final String filename) {
        // The SAVED broadcast names only the file; it carries no status or playlist id.
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String entry, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(entry, status.name());
                // commit() writes synchronously, so the stored status is on disk before the
                // broadcast that follows it.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     *
     * @param filename   Dateiname der betroffenen Playlist oder null
     * @param playlistId Id der betroffenen Playlist oder null
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Every caller sets the status just before, because the broadcast carries status.name()
        // from the field; a null filename or id leaves that extra out.
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
        return loadedPlaylist;
    }

    /**
     * These checks read the preferences, not a live instance. If the process died mid-operation,
     * they still report the last stored status.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method depends on this manager being set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled when the service is destroyed. A pending or
        // running expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && fileLoader != null && ((fileLoader.state == FileState.PENDING) || (fileLoader.state == FileState.RUNNING))) {
            // A loader marked here stops reading early. If the worker still reaches the LOAD
            // checks, the step is reported as CANCELLED_LOADING.
            fileLoader.state = FileState.CANCELLED;
        }

        // A finished expander is left as it is, so a DONE expander is not later taken for a
        // cancelled one.
        if (expander != null && ((expander.state == ExpanderState.PENDING) || (expander.state == ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent workIntent) {
        // Stays null unless LOAD or EXPAND produces a playlist; SAVE does not use it.
        Playlist playlist = null;

        // A null intent does nothing and sends no broadcast.
        if (workIntent != null) {
            final String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check, so isLoadingOrExpanding reports it while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is one day, in milliseconds.
                final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // An empty or missing name fails at once with ERROR_LOADING, and the broadcast
                // carries FILENAME only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Any of the three cancel signals ends as CANCELLED_LOADING, even when the
                    // file was read. In that case AudioService.onPlaylistLoaded has already run,
                    // but loadedPlaylist is left unchanged.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Example: a file saved two hours ago and loaded through createLoadIntent,
                        // with max age 0, yields a playlist and PLAYLIST_LOADED with its id. The
                        // same file with a max age of one hour gives STALE and
                        // PLAYLIST_NOT_LOADED.
                        if (playlist != null) {
                            // Playlist veröffentlichen
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getLoadedPlaylist gets this one.
                            loadedPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent);
                        } else {
                            final Intent intent = new Intent();
                            intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The NOT_LOADED broadcast carries the status loadPlaylist left
                            // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                            // tell the reason.
                            intent.putExtra(EXTRA_STATUS, status.name());
                            intent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding reports it until the result, or a save
                // that follows, replaces it.
                setStatus(PlaylistStatus.EXPANDING);

                // the playlist to expand is the one loaded last
                final Playlist playlistToExpand = loadedPlaylist;

                // With nothing loaded there is nothing to expand: ERROR_EXPANDING, with neither
                // FILENAME nor PLAYLIST_ID.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken before expanding so that error broadcasts name the playlist
                    // that was asked for.
                    String playlistId = playlistToExpand.id;

                    // All four resource ids are required. A missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !("".equals(filename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXT, false);

                    // A CANCEL that arrived before this step ends here; expander then keeps its
                    // old value and playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        final Resources r = getResources();

                        // Without resources, playlist stays null and the step ends as
                        // ERROR_EXPANDING below.
                        if (r != null) {
                            // Selbst wenn expander bereits belegt ist, d.h. ein anderer Vorgang
                            // aktuell läuft, wird hier einfach überschrieben, so dass nur der
                            // erzeugte gecancelt werden kann. Der bisherige läuft dann aber noch.
                            expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);

                            // properties of the loaded playlist are taken over
                            expander.category = playlistToExpand.category;
                            expander.artist = playlistToExpand.artist;
                            expander.description = playlistToExpand.description;
                            expander.coverImage = playlistToExpand.coverImage;

                            // When cancelled, expand returns early or stops midway, and build
                            // still makes a playlist from the tracks gathered so far; the check
                            // below discards it.
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Prüfen, ob der Expander per cancel() abgebrochen wurde
                    if (expander != null && expander.isCancelled()) {
                        // This also catches a CANCEL that arrived during expand, which
                        // onStartCommand marks on the expander with cancel().
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (!cancelled) {
                        // A CANCEL that came before expanding has been reported above.
                        if (playlist != null) {
                            // EXPANDED is stored before AudioService hears of the playlist and
                            // before the broadcast.
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            final Intent intent = new Intent();
                            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // or EXPAND works on the expanded version.
                            loadedPlaylist = playlist;
                            // The EXPANDED broadcast carries the playlist id and no file name.
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent);

                            // Saving runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // expand and build always return a playlist, so this branch is reached
                            // only when the resources were null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes loadedPlaylist, and a null playlist there ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever loadedPlaylist holds at this moment, which may be an
                // expanded playlist.
                savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is caught here on the main thread rather than queued behind running work, so the
        // flags and the running loader or expander are marked at once. It is still passed to
        // super, and its onHandleIntent branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is set before stopSelf, so a step the worker is running sees it at its next
            // check.
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even with intents still queued, and
            // onDestroy then marks any loader or expander that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
