/*
 * Loads, caches and writes a single ModConfig stored as JSON under the game directory. loadConfig
 * uses double-checked locking on the volatile config field. The unlocked check skips the lock once
 * a config is cached, and the check inside the lock stops two threads from both reading the file.
 * A missing, empty or unparsable file is replaced by a default ModConfig, which is saved back
 * straight away. Values read from disk pass through validate before they are cached, and
 * saveConfig validates again before writing. reloadConfig clears the cache under the same lock and
 * then reads the file again.
 */
package me.wd40.config;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import me.wd40.Constants;
import me.wd40.util.SharedGson;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ConfigManager");
    /**
     * Declared volatile so that a config assigned inside the lock is fully visible to threads
     * taking the unlocked fast path in loadConfig and getConfig.
     */
    private static volatile ModConfig config = null;

    public static ModConfig loadConfig() {
        if (config != null) {
            return config;
        }

        synchronized (ConfigManager.class) {
            // This second check matters because another thread may have finished loading while
            // this one waited for the lock.
            if (config != null) {
                return config;
            }

            Path configPath = getConfigPath();

            if (!Files.exists(configPath)) {
                LOGGER.info("Config file not found. Creating default config");
                config = new ModConfig();
                saveConfig(config);
                return config;
            }

            try (BufferedReader reader = Files.newBufferedReader(configPath)) {
                // Gson's fromJson returns null rather than throwing when the reader is already at
                // end of input, which is why the null branch below exists.
                config = SharedGson.INSTANCE.fromJson(reader, ModConfig.class);

                if (config == null) {
                    LOGGER.warn("Config file was empty. Creating default config");
                    config = new ModConfig();
                    saveConfig(config);
                } else {
                    config.validate();
                    LOGGER.info("Config loaded successfully from {}", configPath);
                }
            } catch (IOException | JsonSyntaxException e) {
                LOGGER.error("Failed to load config file. Creating default config", e);
                config = new ModConfig();
                saveConfig(config);
            }

            return config;
        }
    }

    public static void saveConfig(ModConfig config) {
        if (config == null) {
            LOGGER.warn("Attempted to save null config");
            return;
        }

        // validate changes the passed object in place, so saving also clamps the caller's
        // in-memory copy.
        config.validate();
        Path configPath = getConfigPath();

        try {
            // Creates the config directory and any missing parents; without this,
            // newBufferedWriter fails on a first launch where the directory does not exist yet.
            Files.createDirectories(configPath.getParent());
        } catch (IOException e) {
            LOGGER.error("Failed to create config directory", e);
            return;
        }

        try (BufferedWriter writer = Files.newBufferedWriter(configPath)) {
            SharedGson.INSTANCE.toJson(config, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save config file", e);
        }
    }

    public static ModConfig getConfig() {
        // This read is not synchronized; only an empty cache falls through to the locked path in
        // loadConfig.
        if (config == null) {
            return loadConfig();
        }
        return config;
    }

    /**
     * A static synchronized method locks ConfigManager.class, the same monitor loadConfig and
     * reloadConfig use, so writes through here cannot interleave with a load.
     */
    public static synchronized void saveConfigSafe(ModConfig config) {
        saveConfig(config);
    }

    private static Path getConfigPath() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        return gameDir.resolve(Constants.CONFIG_DIR).resolve(Constants.CONFIG_FILE);
    }

    public static void reloadConfig() {
        synchronized (ConfigManager.class) {
            // Clearing the field inside the lock makes loadConfig miss both cache checks and read
            // from disk; the lock is reentrant, so loadConfig's own synchronized block does not
            // deadlock here.
            config = null;
            loadConfig();
            LOGGER.info("Config reloaded");
        }
    }
}
