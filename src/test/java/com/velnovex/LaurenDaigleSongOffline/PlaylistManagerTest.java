/*
 * Runs PlaylistManager as a started service under Host, with intents built by helpers for each
 * action and its extras. Each test gets a new Host and clears the static loaded playlist, because
 * that playlist outlives a single test. The assertions read the recorded broadcasts, the static
 * loaded playlist, AudioService.playlist and the status stored in shared preferences.
 */
package com.velnovex.LaurenDaigleSongOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Given without the package: Host prepends PACKAGE both when building actions and in
   * broadcasts(String). The extra names in EXTRA are already complete.
   */
  private static final String PREFIX = "Audioplayer_1595457432_cbc5a6be95.PlaylistManager.";
  private static final String EXTRA = "com.velnovex.LaurenDaigleSongOffline.PlaylistManager.extra.";

  private Host host;

  @Before
  public void setUp() throws Exception
  {
    host = new Host();
    // The loaded playlist is static, so without this a playlist set in one test would still be
    // there in the next.
    PlaylistManager.setLoadedPlaylist(null);
  }

  private Intent manager(String action)
  {
    // The explicit PlaylistManager class gives the intent the component that Host needs in order
    // to find the service.
    return new Intent(Host.PACKAGE + PREFIX + "action." + action, null, host.app, PlaylistManager.class);
  }

  private Intent expand()
  {
    // The four ids name resource arrays of the app; the test checks the expanded tracks against
    // playlist_titles.
    return manager("EXPAND")
      .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  private String lastError()
  {
    // Reads the status extra of the most recent ERROR broadcast; if no ERROR was sent, get(-1)
    // throws.
    return host.broadcasts(PREFIX + "broadcast.ERROR").get(host.broadcasts(PREFIX + "broadcast.ERROR").size() - 1)
      .getStringExtra(EXTRA + "STATUS");
  }

  private static Playlist.PlaylistExpander loaded()
  {
    // Built with an id and a title, then given fields that the round trip checks one by one after
    // loading.
    Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander("favourites", "Favourites");
    playlist.category = "worship";
    playlist.artist = "An artist";
    playlist.description = "Songs kept for offline play";
    playlist.coverImage = "cover.png";
    return playlist;
  }

  @Test
  public void expandThenSaveThenLoadGivesBackTheSamePlaylist()
  {
    PlaylistManager.setLoadedPlaylist(loaded().build());
    // With the save flag and a filename, one start has to produce both an EXPANDED and a SAVED
    // broadcast.
    host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "playlist.json"));
    assertEquals("favourites", host.broadcasts(PREFIX + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(1, host.broadcasts(PREFIX + "broadcast.PLAYLIST_SAVED").size());
    Playlist expanded = PlaylistManager.getLoadedPlaylist();
    // The expanded playlist must be handed to AudioService as the very same instance, not as a
    // copy.
    assertSame(expanded, AudioService.playlist);
    String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
    assertEquals(titles.length, expanded.tracks.size());
    assertEquals(titles[1], expanded.tracks.get(1).title);

    // Cleared here so that the playlist read back below can only have come from the saved file.
    PlaylistManager.setLoadedPlaylist(null);
    host.start(PlaylistManager.createLoadIntent(host.app, "playlist.json"));
    Intent loaded = host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED").get(0);
    assertEquals("playlist.json", loaded.getStringExtra(EXTRA + "FILENAME"));
    assertEquals("favourites", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    Playlist playlist = PlaylistManager.getLoadedPlaylist();
    assertEquals("Favourites", playlist.title);
    assertEquals("worship", playlist.category);
    assertEquals("An artist", playlist.artist);
    assertEquals("Songs kept for offline play", playlist.description);
    assertEquals("cover.png", playlist.coverImage);
    assertEquals(titles.length, playlist.tracks.size());
    Playlist.Track track = playlist.tracks.get(2);
    Playlist.Track saved = expanded.tracks.get(2);
    // Joining the four fields compares track 2's file, title, description and type in a single
    // assertion.
    assertEquals(saved.file + saved.title + saved.description + saved.trackType,
      track.file + track.title + track.description + track.trackType);
  }

  @Test
  public void loadTellsWhyAPlaylistWasNotLoaded() throws Exception
  {
    host.start(PlaylistManager.createLoadIntent(host.app, "missing.json"));
    assertEquals("NOT_FOUND", host.broadcasts(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

    PlaylistManager.setLoadedPlaylist(loaded().build());
    host.start(manager("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
    // The pause lets the saved file age before the load below, which passes a max age of 1 and
    // expects STALE.
    Thread.sleep(5);
    host.start(manager("LOAD").putExtra(EXTRA + "FILENAME", "playlist.json")
      .putExtra(PlaylistManager.EXTRA_MAX_AGE, 1L));
    // Index 1 is the second NOT_LOADED broadcast; the first one, at index 0, was NOT_FOUND.
    assertEquals("STALE", host.broadcasts(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(1).getStringExtra(EXTRA + "STATUS"));

    // An empty filename leads to an ERROR broadcast with ERROR_LOADING, not to
    // PLAYLIST_NOT_LOADED.
    host.start(manager("LOAD").putExtra(EXTRA + "FILENAME", ""));
    assertEquals("ERROR_LOADING", lastError());
  }

  @Test
  public void expandAndSaveNeedALoadedPlaylistAndSaveAFilename()
  {
    host.start(expand());
    // setUp cleared the loaded playlist, so both expand and save have nothing to work on.
    assertEquals("ERROR_EXPANDING", lastError());
    host.start(manager("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
    assertEquals("ERROR_SAVING", lastError());

    PlaylistManager.setLoadedPlaylist(loaded().build());
    // A loaded playlist is not enough on its own: without FILENAME, saving still fails and nothing
    // is saved.
    host.start(manager("SAVE"));
    assertEquals("ERROR_SAVING", lastError());
    assertEquals(0, host.broadcasts(PREFIX + "broadcast.PLAYLIST_SAVED").size());
  }

  @Test
  public void cancelEndsALoadOrAnExpand()
  {
    PlaylistManager.setLoadedPlaylist(loaded().build());
    host.start(manager("SAVE").putExtra(EXTRA + "FILENAME", "playlist.json"));
    // CANCEL reaches the service before the worker takes up the job that follows it.
    host.deliver(manager("CANCEL"));
    host.start(PlaylistManager.createLoadIntent(host.app, "playlist.json"));
    assertEquals("CANCELLED_LOADING", lastError());
    assertEquals(0, host.broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED").size());

    // The expand follows the same deliver-then-start order, so the cancel is already pending when
    // its job begins.
    host.deliver(manager("CANCEL"));
    host.start(expand());
    assertEquals("CANCELLED_EXPANDING", lastError());
    // A cancelled expand also remains as the stored status, which readStatus reports afterwards.
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
    assertEquals(0, host.broadcasts(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
  }

  @Test
  public void theStatusQueriesTellTheStoredStatus()
  {
    for (PlaylistStatus status : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
      // Writes the constant's name straight into the preferences that readStatus reads; commit
      // writes synchronously, so the next line sees the value.
      host.app.getSharedPreferences("com.velnovex.LaurenDaigleSongOffline.Audioplayer_1595457432_cbc5a6be95.PlaylistManager", 0)
        .edit().putString("STATUS", status.name()).commit();
      assertEquals(status, PlaylistManager.readStatus(host.app));
      // For example, LOADING gives isExpanding false, isLoadingOrExpanding true and
      // isSavingOrExpanding false.
      assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(host.app));
      assertEquals(status != PlaylistStatus.SAVING, PlaylistManager.isLoadingOrExpanding(host.app));
      assertEquals(status != PlaylistStatus.LOADING, PlaylistManager.isSavingOrExpanding(host.app));
    }
  }
}
