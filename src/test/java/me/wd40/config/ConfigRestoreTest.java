/*
 * Starts a game whose config asks to resume on launch and whose playlists file holds the playlist
 * the config names. It checks that playback resumes with the saved track, position, volume, loop
 * mode and playlist. It also checks that toggling shuffle rewrites the config file while keeping
 * the other restored values. gameDir is an instance field, so the test gets its own folder.
 */
package me.wd40.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.client.SoundtrackPlayerManager;
import me.wd40.client.SoundtrackPlayerManager.LoopMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRestoreTest {
    @TempDir
    Path gameDir;

    @Test
    void savedStateIsRestoredAndPlaybackResumesAtLaunch() throws Exception {
        GameRun.installSoundtrack(gameDir, "{\"volume\": 80.0, \"shuffleEnabled\": false,"
            + " \"loopMode\": \"LOOP_ONE\", \"lastTrackIndex\": 1, \"lastTrackPosition\": 1.0, \"lastPlaylistId\": \"night\","
            + " \"autoResumeOnLaunch\": true}");
        Files.writeString(gameDir.resolve("config/soundtrack-player-playlists.json"),
            "[{\"id\":\"night\",\"name\":\"Night\",\"trackIndices\":[1,2],\"trackIndicesSet\":[1,2]}]");

        TestGame.start(gameDir);

        SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();
        assertTrue(manager.isPlaying());
        assertEquals(1, manager.getCurrentTrackIndex());
        // lastTrackPosition 1.0 means playback resumes at or past one second rather than from the
        // start.
        assertTrue(manager.getCurrentTime() >= 1.0f, "resumed at " + manager.getCurrentTime());
        assertEquals(80f, manager.getVolume());
        assertEquals(LoopMode.LOOP_ONE, manager.getLoopMode());
        assertEquals("Night", manager.getCurrentPlaylistName());

        manager.toggleShuffle();
        // The file is read right after toggleShuffle with no save call, so the toggle itself
        // writes it.
        String saved = Files.readString(gameDir.resolve("config/soundtrack-player.json"));
        assertTrue(saved.contains("\"shuffleEnabled\": true") && saved.contains("\"volume\": 80.0")
            && saved.contains("\"loopMode\": \"LOOP_ONE\"") && saved.contains("\"lastPlaylistId\": \"night\""), saved);
    }
}
