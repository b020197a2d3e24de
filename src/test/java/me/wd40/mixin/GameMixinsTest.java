/*
 * Runs the game through GameRun with a command script and checks its printed output. It covers the
 * pause menu mini player, the Now Playing HUD, silencing of the game's own music and settings
 * saved from the settings screen. Each test installs the soundtrack with its own config JSON
 * through run(). Rendered frames are then picked out of the output with GameRun.frame by the file
 * each render names. gameDir is an instance field, so each test has a fresh folder.
 */
package me.wd40.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import me.wd40.GameRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameMixinsTest {
    @TempDir
    Path gameDir;

    private String run(String config, String... commands) throws Exception {
        GameRun.installSoundtrack(gameDir, config);
        return GameRun.run(gameDir, commands);
    }

    @Test
    void pauseMenuShowsAWorkingMiniPlayer() throws Exception {
        // After P starts playback, Escape opens the menu with the mini player, whose buttons sit
        // at y 510: 160 toggles play and pause, 176 goes to the next track, 144 to the previous,
        // and 192 opens SoundtrackPlayerScreen.
        String out = run("{}", "bind key.soundtrack-player.play_pause P", "join", "key P", "wait 0.5", "key ESCAPE",
            "render " + gameDir.resolve("playing.png"),
            "click 160 510", "render " + gameDir.resolve("paused.png"),
            "click 160 510", "wait 0.4", "click 176 510", "render " + gameDir.resolve("next.png"),
            "wait 0.4", "click 144 510", "render " + gameDir.resolve("previous.png"),
            "click 192 510");

        String playing = GameRun.frame(out, gameDir.resolve("playing.png"));
        assertTrue(playing.contains("[text] 22 494 Morning Fields - Ada Lovelace"), playing);
        // Each glyph must end a text line, so ⏸ shows while playing and ▶ once paused.
        assertTrue(playing.contains(" ⏸\n") && playing.contains(" ◄\n") && playing.contains(" ►\n"), playing);
        assertTrue(GameRun.frame(out, gameDir.resolve("paused.png")).contains(" ▶\n"), out);
        assertTrue(GameRun.frame(out, gameDir.resolve("next.png")).contains("Evening Hills - Ada Lovelace"), out);
        assertTrue(GameRun.frame(out, gameDir.resolve("previous.png")).contains("Morning Fields - Ada Lovelace"), out);
        // Only output after the previous.png render is searched, so the screen line must come from
        // the last click.
        assertTrue(out.substring(out.indexOf("previous.png")).contains("[screen] me.wd40.client.SoundtrackPlayerScreen"), out);
    }

    @Test
    void nowPlayingHudShowsTheTrackAtItsPosition() throws Exception {
        // The HUD is enabled at the bottom right, yet neither the title frame nor the frame after
        // joining shows it; once P starts playback, its three lines sit at x 738, 12 pixels apart.
        String out = run("{\"hudEnabled\": true, \"hudPosition\": \"BOTTOM_RIGHT\"}",
            "render " + gameDir.resolve("title.png"),
            "bind key.soundtrack-player.play_pause P", "join", "render " + gameDir.resolve("stopped.png"),
            "key P", "render " + gameDir.resolve("playing.png"));

        String playing = GameRun.frame(out, gameDir.resolve("playing.png"));
        assertTrue(playing.contains("[text] 738 478 Now Playing"), playing);
        assertTrue(playing.contains("[text] 738 490 Morning Fields"), playing);
        assertTrue(playing.contains("[text] 738 502 by Ada Lovelace"), playing);
        assertFalse(GameRun.frame(out, gameDir.resolve("stopped.png")).contains("Now Playing"), out);
        assertFalse(GameRun.frame(out, gameDir.resolve("title.png")).contains("Now Playing"), out);
    }

    @Test
    void vanillaMusicIsSilentWhileTheSoundtrackPlaysOrPauses() throws Exception {
        String out = run("{\"lastTrackIndex\": 2}", "bind key.soundtrack-player.play_pause P", "join", "wait 1.5",
            "key P", "key P", "wait 1.5", "key P", "wait 5");

        // Keeps only vanilla music lines and turns each "stopping playback" line into "end"; the
        // expected list has vanilla music stopping when the soundtrack starts, staying silent
        // through the pause, and playing again only after that stop.
        List<String> music = out.lines().filter(l -> l.startsWith("[music]") || l.contains("stopping playback"))
            .map(l -> l.startsWith("[music]") ? l : "end").collect(Collectors.toList());
        assertEquals(List.of("[music] Playing minecraft:music.game", "[music] Stopped minecraft:music.game", "end",
            "[music] Playing minecraft:music.game"), music, out);
    }

    @Test
    void savedSettingsTakeEffectInTheGame() throws Exception {
        // Mods, then: position, opacity, progress, composer, action-bar messages, HUD, HUD position, Save
        String out = run("{}", "click 480 210", "click 560 98", "click 480 120", "click 330 140", "click 490 140",
            "click 490 198", "click 330 280", "click 560 286", "click 630 522",
            "bind key.soundtrack-player.play_pause P", "join", "key P", "render " + gameDir.resolve("hud.png"),
            "key ESCAPE", "render " + gameDir.resolve("pause.png"));

        String saved = Files.readString(gameDir.resolve("config/soundtrack-player.json"));
        assertTrue(saved.contains("\"miniPlayerPosition\": \"BOTTOM_RIGHT\"") && saved.contains("\"miniPlayerOpacity\": 50")
            && saved.contains("\"showProgressInMini\": false") && saved.contains("\"showComposerInMini\": false")
            && saved.contains("\"showActionBarMessages\": false") && saved.contains("\"hudEnabled\": true")
            && saved.contains("\"hudPosition\": \"TOP_RIGHT\""), saved);
        assertTrue(GameRun.frame(out, gameDir.resolve("hud.png")).contains("[text] 738 18 Now Playing"), out);
        assertFalse(out.contains("[ACTION BAR]"), out);
        // The line must end right after the name, so the composer is hidden, unlike "Morning
        // Fields - Ada Lovelace" at x 22 in the pause menu test; x 766 puts it on the right.
        assertTrue(GameRun.frame(out, gameDir.resolve("pause.png")).contains("[text] 766 494 Morning Fields\n"), out);
    }
}
