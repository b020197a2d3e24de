/*
 * Checks that PlaylistManager saves playlists to a JSON file and reads them back, and that
 * duplicate track indices are ignored. It also checks that an older file without the index set
 * still loads, and that a file that does not parse leaves no playlists. Each test deletes the file
 * and reloads first. So each starts with no playlists, although the manager and the folder are
 * shared by the class.
 */
package me.wd40.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistsFileTest {
    @TempDir
    static Path gameDir;

    static Path file;

    @BeforeAll
    static void gameDir() {
        FabricLoader.getInstance().setGameDir(gameDir);
        file = gameDir.resolve("config/soundtrack-player-playlists.json");
    }

    @BeforeEach
    void noPlaylists() throws Exception {
        Files.deleteIfExists(file);
        PlaylistManager.getInstance().loadPlaylists();
    }

    @Test
    void changesAreSavedAndReadBack() {
        PlaylistManager manager = PlaylistManager.getInstance();
        Playlist day = manager.createPlaylist("Day");
        Playlist gone = manager.createPlaylist("Gone");
        // Adding 4, 1 and 4 keeps [4, 1] because a repeat is ignored, and removing 7, which is
        // absent, changes nothing.
        day.addTrack(4);
        day.addTrack(1);
        day.addTrack(4);
        day.removeTrack(7);
        day.setName("Daytime");
        manager.savePlaylists();
        // The save came before the delete, yet the reload holds only Day, so deletePlaylist writes
        // the file itself; an unknown id gives false.
        assertTrue(manager.deletePlaylist(gone.getId()));
        assertFalse(manager.deletePlaylist("no such id"));

        manager.loadPlaylists();

        assertEquals(1, manager.getPlaylists().size());
        Playlist read = manager.getPlaylistById(day.getId());
        assertEquals("Daytime", read.getName());
        assertEquals(List.of(4, 1), read.getTrackIndices());
        assertNull(manager.getPlaylistById(gone.getId()));
        read.removeTrack(4);
        assertFalse(read.containsTrack(4));
        assertEquals(List.of(1), read.getTrackIndices());
    }

    @Test
    void aFileWithoutTheIndexSetStillWorks() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"id\":\"old\",\"name\":\"Old\",\"trackIndices\":[2,0]}]");
        PlaylistManager manager = PlaylistManager.getInstance();

        manager.loadPlaylists();

        Playlist old = manager.getPlaylistById("old");
        assertTrue(old.containsTrack(2));
        // Without trackIndicesSet in the file, containsTrack and the duplicate check still work:
        // adding 2 again is ignored and removing 0 leaves [2, 5].
        old.addTrack(5);
        old.addTrack(2);
        old.removeTrack(0);
        assertEquals(List.of(2, 5), old.getTrackIndices());
        assertEquals(2, old.getTrackCount());
    }

    @Test
    void aBrokenFileLeavesNoPlaylists() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[{\"id\": ");

        PlaylistManager.getInstance().loadPlaylists();

        assertTrue(PlaylistManager.getInstance().getPlaylists().isEmpty());
    }
}
