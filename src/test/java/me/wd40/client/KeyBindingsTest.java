/*
 * Runs an in-process game whose config restores volume 93, LOOP_ALL and track index 2, binds seven
 * player actions to letter keys, joins, presses the keys and reads the action-bar lines from
 * captured output. It then turns action-bar messages off in the config and checks the keys still
 * change playback.
 */
package me.wd40.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.config.ConfigManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyBindingsTest {
    @TempDir
    Path gameDir;

    /** Presses the keys in a world and returns what the game printed meanwhile. */
    private static String press(String... keys) throws Exception {
        // TestGame.output replaces System.out only while the action runs, so out holds just what
        // the presses printed.
        return TestGame.output(() -> {
            for (String key : keys) {
                TestGame.command("key " + key);
                Thread.sleep(310); // skips closer than 300 ms are ignored
            }
        });
    }

    @Test
    void boundKeysControlPlaybackWithActionBarMessages() throws Exception {
        GameRun.installSoundtrack(gameDir, "{\"volume\": 93.0, \"loopMode\": \"LOOP_ALL\", \"lastTrackIndex\": 2}");
        TestGame.start(gameDir);
        String[][] bindings = {{"play_pause", "P"}, {"next_track", "N"}, {"previous_track", "B"}, {"volume_up", "U"},
            {"volume_down", "D"}, {"toggle_shuffle", "S"}, {"cycle_loop", "L"}};
        for (String[] binding : bindings) {
            // Each binding is applied in its own tick as a "bind" command.
            TestGame.command("bind key.soundtrack-player." + binding[0] + " " + binding[1]);
        }
        TestGame.command("join");

        // The first key, before anything has loaded the tracks, starts from the restored settings
        String out = press("S", "U", "U", "P", "N", "B", "D", "L", "P");

        // The first four messages in order: shuffle on; 93 + 5 = 98; 98 + 5 capped at 100; then
        // play starting at restored index 2, which is "Crimson Forest".
        assertEquals(String.join("\n",
            "[ACTION BAR] ♪ Shuffle: ON",
            "[ACTION BAR] ♪ Volume: 98%",
            "[ACTION BAR] ♪ Volume: 100%",
            "[ACTION BAR] ♪ Playing: Crimson Forest"), out.lines().filter(l -> l.startsWith("[ACTION")).limit(4)
            .reduce((a, b) -> a + "\n" + b).orElse(""), out);
        // Shuffle is on, so the next track is not fixed and only the prefix is checked.
        assertTrue(out.contains("[ACTION BAR] ♪ Next: "), out);
        assertTrue(out.contains("[ACTION BAR] ♪ Previous: Crimson Forest"), out);
        // D lowers the volume from 100 to 95.
        assertTrue(out.contains("[ACTION BAR] ♪ Volume: 95%"), out);
        // From the restored LOOP_ALL, one press of L gives LOOP ONE.
        assertTrue(out.contains("[ACTION BAR] ♪ Loop: LOOP ONE"), out);
        assertTrue(out.contains("[ACTION BAR] ♪ Paused: Crimson Forest"), out);
        assertTrue(SoundtrackPlayerManager.getInstance().isPaused());

        // The config object is changed in memory, so it affects the running game at once.
        ConfigManager.getConfig().showActionBarMessages = false;
        out = press("P", "U");
        assertFalse(out.contains("[ACTION BAR]"), out);
        assertTrue(SoundtrackPlayerManager.getInstance().isPlaying());
        // U raises the 95 left by D back to 100.
        assertEquals(100f, SoundtrackPlayerManager.getInstance().getVolume());
    }
}
