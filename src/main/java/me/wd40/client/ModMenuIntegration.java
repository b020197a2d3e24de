/*
 * Hands ModMenu a factory for this mod's settings screen, logging at debug level both when the
 * factory is built and whenever a screen is opened.
 */
package me.wd40.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Integration with ModMenu to provide a config screen.
 */
@Environment(EnvType.CLIENT)
public class ModMenuIntegration implements ModMenuApi {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayer-ModMenu");

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        LOGGER.debug("ModMenu integration: Creating config screen factory");
        // The lambda runs on every open, so a new SoundtrackPlayerSettingsScreen is built each
        // time around whichever parent screen ModMenu passes in.
        return parent -> {
            LOGGER.debug("ModMenu: Opening Soundtrack Player Settings screen");
            return new SoundtrackPlayerSettingsScreen(parent);
        };
    }
}
