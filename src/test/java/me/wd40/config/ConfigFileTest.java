/*
 * Writes the config file by hand and reloads it through ConfigManager. It checks that out-of-range
 * or unknown values are corrected, and that a file that does not parse is replaced by the
 * defaults. The game directory is pointed at a temporary folder once for the class. Each test
 * writes the whole file first, so neither depends on the order they run in.
 */
package me.wd40.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {
    @TempDir
    static Path gameDir;

    static Path file;

    @BeforeAll
    static void gameDir() throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        file = Files.createDirectories(gameDir.resolve("config")).resolve("soundtrack-player.json");
    }

    @Test
    void outOfRangeAndUnknownValuesAreCorrected() throws Exception {
        // Each value is out of range or an unknown name: volume 140 becomes 100, -4 and -2.5
        // become 0, opacity 250 becomes 100 and an action bar duration of 0 becomes 1, while
        // unknown names fall back to OFF, BOTTOM_LEFT and TOP_LEFT.
        Files.writeString(file, "{\"volume\": 140.0, \"loopMode\": \"LOOP_SOME\", \"lastTrackIndex\": -4,"
            + " \"lastTrackPosition\": -2.5, \"miniPlayerPosition\": \"CENTER\", \"hudPosition\": \"MIDDLE\","
            + " \"miniPlayerOpacity\": 250, \"actionBarDuration\": 0, \"hudEnabled\": true}");

        ConfigManager.reloadConfig();

        ModConfig config = ConfigManager.getConfig();
        assertEquals(100f, config.volume);
        assertEquals("OFF", config.loopMode);
        assertEquals(0, config.lastTrackIndex);
        assertEquals(0f, config.lastTrackPosition);
        assertEquals("BOTTOM_LEFT", config.miniPlayerPosition);
        assertEquals("TOP_LEFT", config.hudPosition);
        assertEquals(100, config.miniPlayerOpacity);
        assertEquals(1, config.actionBarDuration);
        assertTrue(config.hudEnabled, "valid values are kept");
    }

    @Test
    void aBrokenFileIsReplacedByTheDefaults() throws Exception {
        Files.writeString(file, "{\"volume\": ");

        ConfigManager.reloadConfig();

        assertEquals(50f, ConfigManager.getConfig().volume);
        assertFalse(ConfigManager.getConfig().hudEnabled);
        assertTrue(Files.readString(file).contains("\"volume\": 50.0"));
    }
}
