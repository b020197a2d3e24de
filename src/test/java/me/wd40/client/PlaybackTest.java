/*
 * Shares one in-process game, soundtrack installed and world joined once, across every test
 * through the static manager. @Order(1) puts the screen test first while the rest run in any
 * order, so @AfterEach stops playback, clears the playlist, turns shuffle off, sets loop to OFF
 * and then waits out the skip guard. Each track lasts two seconds, which keeps the end-of-track
 * waits well within tickUntil's ten-second limit.
 */
package me.wd40.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.audio.OggPlayer;
import me.wd40.client.SoundtrackPlayerManager.LoopMode;
import me.wd40.config.ConfigManager;
import me.wd40.playlist.Playlist;
import me.wd40.playlist.PlaylistManager;

import net.minecraft.class_433;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaybackTest {
    @TempDir
    static Path gameDir;

    static SoundtrackPlayerManager manager;

    @BeforeAll
    static void start() throws Exception {
        GameRun.installSoundtrack(gameDir);
        TestGame.start(gameDir);
        TestGame.command("join");
        manager = SoundtrackPlayerManager.getInstance();
        manager.getTotalTracks(); // as every screen that lists tracks does first
    }

    @AfterEach
    void reset() throws Exception {
        manager.stop();
        manager.setCurrentPlaylist(null);
        manager.setShuffleEnabled(false);
        manager.setLoopMode(LoopMode.OFF);
        Thread.sleep(310); // skips closer than 300 ms are ignored
    }

    private static void skip(Runnable move) throws InterruptedException {
        move.run();
        // 310 ms is past the 300 ms gap within which a further skip is ignored.
        Thread.sleep(310);
    }

    @Test
    @Order(1)
    void playerScreenControlsPlayback() throws Exception {
        TestGame.command("key M");
        assertTrue(TestGame.client.field_1755 instanceof SoundtrackPlayerScreen);
        // Buttons are found by their current label, which changes with state, as "⏸ Pause" and "▶
        // Resume" show below.
        TestGame.click("▶ Play");
        Thread.sleep(500);
        String frame = TestGame.render();
        assertTrue(frame.contains("⏸ Pause") && frame.contains("Track 1/3") && frame.contains("Morning Fields"), frame);
        // Two-second track, with under one second played after the 500 ms wait.
        assertTrue(frame.contains("0:00 / 0:02"), frame);

        TestGame.click("Next ►");
        assertEquals(1, manager.getCurrentTrackIndex());
        // Without this pause the Prev click would fall within 300 ms of Next and be ignored.
        Thread.sleep(310);
        TestGame.click("◄ Prev");
        assertEquals(0, manager.getCurrentTrackIndex());
        TestGame.click("⏸ Pause");
        assertTrue(manager.isPaused());
        assertTrue(TestGame.render().contains("▶ Resume"));
        TestGame.click("🔀 OFF");
        assertTrue(manager.isShuffleEnabled());
        TestGame.click("🔁 Off");
        assertEquals(LoopMode.LOOP_ALL, manager.getLoopMode());
        // A raw click at the slider's left end, which has no label to click by.
        TestGame.command("click 380 205");
        assertTrue(manager.getVolume() < 10, "slider at its left end");

        Playlist mix = PlaylistManager.getInstance().createPlaylist("Mix");
        mix.addTrack(2);
        TestGame.command("click 300 150"); // "Select", labelled "♪" from the screen's first tick
        assertEquals(mix.getId(), manager.getCurrentPlaylistId());
        assertTrue(TestGame.render().contains("Playlist: Mix"));
        // A second click on the same spot returns to "All Songs".
        TestGame.command("click 300 150");
        assertEquals("All Songs", manager.getCurrentPlaylistName());
        // Deleted so no extra playlist stays behind for the later tests.
        PlaylistManager.getInstance().deletePlaylist(mix.getId());

        TestGame.click("Close");
        // Close leaves field_1755 null.
        assertEquals(null, TestGame.client.field_1755);
    }

    @Test
    void nextAndPreviousWrapAroundTheList() throws Exception {
        // With three tracks, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
        manager.playTrack(2);
        skip(manager::nextTrack);
        assertEquals(0, manager.getCurrentTrackIndex());
        skip(manager::previousTrack);
        assertEquals(2, manager.getCurrentTrackIndex());
    }

    @Test
    void nextAndPreviousFollowThePlaylistOrder() throws Exception {
        // The playlist order is 2 then 0, so playback starts at index 2.
        Playlist playlist = new Playlist("p", "Backwards", List.of(2, 0));
        manager.playPlaylist(playlist);
        assertEquals(2, manager.getCurrentTrackIndex());
        skip(manager::nextTrack);
        assertEquals(0, manager.getCurrentTrackIndex());
        skip(manager::previousTrack);
        assertEquals(2, manager.getCurrentTrackIndex());
        skip(manager::previousTrack);
        assertEquals(0, manager.getCurrentTrackIndex(), "previous wraps to the playlist's end");
        skip(manager::nextTrack);
        // Loop mode is OFF from the reset, so moving past the last entry stops playback.
        assertFalse(manager.isPlaying(), "loop off stops at the playlist's end");
    }

    @Test
    void trackPlayedFromOutsideThePlaylistStartsAtZero() throws Exception {
        manager.playPlaylist(new Playlist("n", "Night Mix", List.of(0, 1)));
        // Lets the position reach about 1.2 seconds, which must not carry over to the track played
        // next.
        Thread.sleep(1200);
        manager.playTrack(2);
        assertEquals("All Songs", manager.getCurrentPlaylistName());
        assertTrue(manager.getCurrentTime() < 0.5f, "started at " + manager.getCurrentTime());
    }

    @Test
    void shuffleNeverRepeatsAndPreviousWalksBackThroughHistory() throws Exception {
        manager.playTrack(0);
        manager.setShuffleEnabled(true);
        List<Integer> visited = new java.util.ArrayList<>(List.of(0));
        // Four shuffled skips, each landing on a track other than the one before; the second loop
        // then expects previous to return visited entries in reverse, down to index 0.
        for (int i = 0; i < 4; i++) {
            skip(manager::nextTrack);
            assertNotEquals(visited.get(visited.size() - 1), manager.getCurrentTrackIndex());
            visited.add(manager.getCurrentTrackIndex());
        }
        for (int i = visited.size() - 2; i >= 0; i--) {
            skip(manager::previousTrack);
            assertEquals(visited.get(i), manager.getCurrentTrackIndex());
        }
    }

    @Test
    void endOfTrackFollowsTheLoopMode() throws Exception {
        manager.setLoopMode(LoopMode.LOOP_ALL);
        manager.playTrack(2);
        TestGame.tickUntil(() -> manager.getCurrentTrackIndex() == 0);
        assertTrue(manager.isPlaying(), "loop all wraps to the first track");

        manager.setLoopMode(LoopMode.LOOP_ONE);
        Set<Float> positions = new HashSet<>();
        TestGame.tickUntil(() -> {
            // Buckets the position: 0 below half a second, 1 above. The wait ends only once the
            // track has been seen past 0.5 s and then near the start again, that is, after a
            // restart.
            positions.add(manager.getCurrentTime() < 0.5f ? 0f : 1f);
            return positions.size() == 2 && manager.getCurrentTime() < 0.5f && positions.contains(1f) && manager.getCurrentTime() > 0;
        });
        assertEquals(0, manager.getCurrentTrackIndex(), "loop one repeats the track");

        manager.setLoopMode(LoopMode.OFF);
        manager.playTrack(1);
        // From index 1 playback moves on its own to 2, then stops after it because loop is OFF.
        TestGame.tickUntil(() -> manager.getCurrentTrackIndex() == 2);
        TestGame.tickUntil(() -> !manager.isPlaying());
        assertEquals(2, manager.getCurrentTrackIndex(), "loop off stops after the last track");
    }

    @Test
    void replayedTrackStartsAtZeroThoughAVolumeChangeSavedItsPosition() throws Exception {
        manager.playTrack(0);
        Thread.sleep(1000);
        // The same volume is passed back, so only the call itself matters, not a change in level.
        manager.setVolume(manager.getVolume());
        manager.stop();
        manager.play();
        assertTrue(manager.getCurrentTime() < 0.5f, "started at " + manager.getCurrentTime());
    }

    @Test
    void positionFollowsASeekBeforePlayAndAPlayWhilePaused() throws Exception {
        OggPlayer player = new OggPlayer();
        try {
            player.load(gameDir.resolve("soundtrack-player/songs/exported_songs/overworld/track-a.ogg").toFile());
            // The seek comes before play, so play must start from 1.0 s.
            player.setPosition(1.0f);
            player.play();
            assertEquals(1.0f, player.getPosition(), 0.2f, "starts at the seek position");
            Thread.sleep(300);
            player.pause();
            float pausedAt = player.getPosition();
            player.play();
            // 0.2 s tolerance covers the time between the calls.
            assertEquals(pausedAt, player.getPosition(), 0.2f, "goes on from the paused position");
        } finally {
            player.cleanup();
        }
    }

    @Test
    void volumeStaysWithinZeroAndHundred() {
        // Values are clamped to 0..100, and the last call shows setVolume writes the new value
        // into the config.
        manager.setVolume(130f);
        assertEquals(100f, manager.getVolume());
        manager.setVolume(-20f);
        assertEquals(0f, manager.getVolume());
        manager.setVolume(50f);
        assertEquals(50f, ConfigManager.getConfig().volume);
    }

    @Test
    void playingThePausedTrackAgainResumesIt() throws Exception {
        manager.playTrack(1);
        Thread.sleep(600);
        manager.pause();
        float pausedAt = manager.getCurrentTime();
        // Playing the same index again while paused is expected to resume; pausedAt > 0.4 s proves
        // time had passed in the 600 ms before the pause.
        manager.playTrack(1);
        assertTrue(manager.isPlaying());
        assertTrue(manager.getCurrentTime() >= pausedAt && pausedAt > 0.4f, "resumed at " + manager.getCurrentTime());
    }

    @Test
    void miniPlayerFollowsItsSetting() {
        manager.playTrack(0);
        class_433 pauseMenu = new class_433(true);
        assertTrue(MiniPlayerWidget.shouldRender(pauseMenu));
        ConfigManager.getConfig().miniPlayerEnabled = false;
        try {
            assertFalse(MiniPlayerWidget.shouldRender(pauseMenu));
        } finally {
            // Restored in finally so the other tests keep the mini player enabled even if the
            // assertion fails.
            ConfigManager.getConfig().miniPlayerEnabled = true;
        }
    }
}
