/*
 * Checks the settings screen reached by clicking "Mods" on class_442: Cancel, Reset, Open Player
 * and Full Reset. start() launches one game for the class, and the tests run against it in the
 * annotated order. Each test must therefore end back on class_442, which openFromModMenu asserts
 * before clicking "Mods" again. Results are read both from ConfigManager and from the file at
 * configFile, to tell values only shown on screen from values kept.
 */
package me.wd40.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.wd40.GameRun;
import me.wd40.TestGame;
import me.wd40.config.ConfigManager;
import me.wd40.playlist.PlaylistManager;

import net.minecraft.class_410;
import net.minecraft.class_442;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsScreenTest {
    @TempDir
    static Path gameDir;

    static Path configFile;

    @BeforeAll
    static void start() throws Exception {
        GameRun.installSoundtrack(gameDir);
        configFile = gameDir.resolve("config/soundtrack-player.json");
        TestGame.start(gameDir);
    }

    @BeforeEach
    void openFromModMenu() {
        assertInstanceOf(class_442.class, TestGame.client.field_1755);
        TestGame.click("Mods");
        assertInstanceOf(SoundtrackPlayerSettingsScreen.class, TestGame.client.field_1755);
    }

    @Test
    @Order(1)
    void cancelDropsTheChanges() throws Exception {
        String saved = Files.readString(configFile);
        // These clicks hit the HUD toggle and the HUD position button, in the layout listed in
        // GameMixinsTest; Cancel must leave hudEnabled false, the position TOP_LEFT and the file
        // unchanged.
        TestGame.command("click 330 280", "click 560 286");
        TestGame.click("Cancel");

        assertInstanceOf(class_442.class, TestGame.client.field_1755);
        assertFalse(ConfigManager.getConfig().hudEnabled);
        assertEquals("TOP_LEFT", ConfigManager.getConfig().hudPosition);
        assertEquals(saved, Files.readString(configFile));
    }

    @Test
    @Order(2)
    void resetAsksThenPutsTheDefaultsOnTheScreen() throws Exception {
        // The fields are changed in memory without saving; reopening the screen shows 20%, so the
        // screen reads the current config when it opens.
        ConfigManager.getConfig().miniPlayerOpacity = 20;
        ConfigManager.getConfig().hudPosition = "BOTTOM_RIGHT";
        TestGame.click("Cancel");
        TestGame.click("Mods");
        assertTrue(TestGame.render().contains("Mini Player Opacity: 20%"));

        // Reset asks first through class_410; after Yes the screen shows the defaults, 75% and Top
        // Left, and Save makes them the config values.
        TestGame.click("Reset");
        assertInstanceOf(class_410.class, TestGame.client.field_1755);
        assertTrue(TestGame.render().contains("Reset all settings to their defaults?"));
        TestGame.click("Yes");

        String frame = TestGame.render();
        assertTrue(frame.contains("Mini Player Opacity: 75%") && frame.contains("HUD Position: Top Left"), frame);
        TestGame.click("Save");
        assertEquals(75, ConfigManager.getConfig().miniPlayerOpacity);
        assertEquals("TOP_LEFT", ConfigManager.getConfig().hudPosition);
    }

    @Test
    @Order(3)
    void openPlayerOpensThePlayerScreen() {
        // Escape afterwards must bring the game back to class_442, as the next openFromModMenu
        // asserts.
        TestGame.click("Open Player");
        assertInstanceOf(SoundtrackPlayerScreen.class, TestGame.client.field_1755);
        TestGame.command("key ESCAPE");
    }

    @Test
    @Order(4)
    void fullResetAsksThenDeletesAllDataAndReloads() throws Exception {
        // A playlist and a saved volume of 30 give the full reset something to delete and to
        // revert.
        PlaylistManager.getInstance().createPlaylist("Doomed");
        ConfigManager.getConfig().volume = 30f;
        ConfigManager.saveConfig(ConfigManager.getConfig());

        TestGame.click("Full Reset");
        assertTrue(TestGame.render().contains("Full Reset - Delete All Data?"));
        assertTrue(Files.exists(configFile), "nothing is deleted before the answer");
        // After Yes, the soundtrack-player folder and the playlists file are gone and both
        // managers hold defaults; the completion screen's own Yes then returns to class_442.
        TestGame.click("Yes");

        assertTrue(TestGame.render().contains("Full Reset Complete"));
        assertFalse(Files.exists(gameDir.resolve("soundtrack-player")));
        assertFalse(Files.exists(gameDir.resolve("config/soundtrack-player-playlists.json")));
        assertTrue(PlaylistManager.getInstance().getPlaylists().isEmpty());
        assertEquals(50f, ConfigManager.getConfig().volume, "config reloaded with its defaults");
        assertEquals(50f, SoundtrackPlayerManager.getInstance().getVolume());
        TestGame.click("Yes");
        assertInstanceOf(class_442.class, TestGame.client.field_1755);
        TestGame.click("Mods");
    }
}
