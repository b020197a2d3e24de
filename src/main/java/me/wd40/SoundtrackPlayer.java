/*
 * Common mod entry point that shares the mod id and logger, and only logs a message when it is
 * loaded.
 */
package me.wd40;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundtrackPlayer implements ModInitializer {
    public static final String MOD_ID = "soundtrack-player";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Soundtrack Player initialized!");
    }
}
