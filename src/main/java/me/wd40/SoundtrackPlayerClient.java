/*
 * Client entry point that registers the key bindings, a shutdown hook that shuts the player
 * manager down, and two tick handlers that share three volatile flags. The start-of-tick handler
 * runs the asset check whenever assetCheckComplete is false, which happens on the first tick and
 * again after a retry request. The check either marks the assets ready or opens a download screen
 * whose callbacks set assetsReady. Until assets are ready, the end-of-tick handler only watches
 * for a retry. After that, it turns key presses into player manager calls, shows status messages
 * when the config allows, reapplies the pause state on screen changes and ticks the manager.
 */
package me.wd40;

import me.wd40.assets.AssetManager;
import me.wd40.assets.DownloadStatusManager;
import me.wd40.client.DownloadProgressScreen;
import me.wd40.client.KeyBindings;
import me.wd40.client.SoundtrackPlayerManager;
import me.wd40.client.SoundtrackPlayerScreen;
import me.wd40.config.ConfigManager;
import me.wd40.config.ModConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class SoundtrackPlayerClient implements ClientModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundtrackPlayerClient");

    /**
     * Screen seen at the end of the previous ready tick, compared by reference to detect screen
     * changes.
     */
    private volatile class_437 lastScreen = null;
    /**
     * Gates all key handling and manager ticking. It is set by the asset check or by the download
     * screen callbacks.
     */
    private volatile boolean assetsReady = false;
    /**
     * Cleared to ask the next start tick to run the asset check again.
     */
    private volatile boolean assetCheckComplete = false;

    @Override
    public void onInitializeClient() {
        LOGGER.info("Initializing Soundtrack Player mod");

        // Bindings are registered here, before any tick handler below can read them.
        KeyBindings.register();

        // Register shutdown hook for cleanup
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Minecraft shutting down, cleaning up Soundtrack Player...");
            try {
                SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();
                // Guards against a missing manager instance at exit. Any exception is logged, so
                // the shutdown goes on.
                if (manager != null) {
                    manager.shutdown();
                }
            } catch (Exception e) {
                LOGGER.error("Error during shutdown", e);
            }
        }, "Soundtrack-Player-Shutdown"));

        // Check assets on first tick
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            if (!assetCheckComplete) {
                checkAndDownloadAssets(client);
                // Set after the check returns. The check does not wait for the download; it only
                // queues the download screen.
                assetCheckComplete = true;
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Skip input handling if assets are not ready
            if (!assetsReady) {
                // Opening the player with no download running checks the assets again, retrying the download
                if (!DownloadStatusManager.getInstance().isDownloading() && KeyBindings.OPEN_MUSIC_PLAYER.method_1436()) {
                    // Clearing the flag makes the next start tick call checkAndDownloadAssets
                    // again. That call re-checks the disk and reopens the download screen if
                    // assets are still missing. While a download runs, the condition stops before
                    // the key is read, so the press is not consumed here.
                    assetCheckComplete = false;
                }
                // Until assets are ready, no key is handled, screen changes are not tracked and
                // the manager is not ticked.
                return;
            }

            SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();

            // Process keybinds - each press is reported once
            if (KeyBindings.OPEN_MUSIC_PLAYER.method_1436()) {
                openSoundtrackPlayer(client);
            }

            if (KeyBindings.PLAY_PAUSE.method_1436()) {
                manager.togglePlayPause();
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    // Playing wins over Paused, and any other state reads as Stopped.
                    String status = manager.isPlaying() ? "Playing" :
                                   manager.isPaused() ? "Paused" : "Stopped";
                    client.field_1724.method_7353(class_2561.method_43470("♪ " + status + ": " +
                                                          manager.getCurrentTrackName()), true);
                }
            }

            if (KeyBindings.NEXT_TRACK.method_1436()) {
                manager.nextTrack();
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    client.field_1724.method_7353(class_2561.method_43470("♪ Next: " +
                                                          manager.getCurrentTrackName()), true);
                }
            }

            if (KeyBindings.PREVIOUS_TRACK.method_1436()) {
                manager.previousTrack();
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    client.field_1724.method_7353(class_2561.method_43470("♪ Previous: " +
                                                          manager.getCurrentTrackName()), true);
                }
            }

            if (KeyBindings.VOLUME_UP.method_1436()) {
                // Steps up by VOLUME_INCREMENT from the current value, e.g. 50 becomes 55. The
                // message reads the volume back after setVolume, so it shows what the manager
                // kept, cut to a whole number.
                float newVolume = manager.getVolume() + Constants.VOLUME_INCREMENT;
                manager.setVolume(newVolume);
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    client.field_1724.method_7353(class_2561.method_43470("♪ Volume: " +
                                                          (int)manager.getVolume() + "%"), true);
                }
            }

            if (KeyBindings.VOLUME_DOWN.method_1436()) {
                // Same step in the other direction, e.g. 50 becomes 45.
                float newVolume = manager.getVolume() - Constants.VOLUME_INCREMENT;
                manager.setVolume(newVolume);
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    client.field_1724.method_7353(class_2561.method_43470("♪ Volume: " +
                                                          (int)manager.getVolume() + "%"), true);
                }
            }

            if (KeyBindings.TOGGLE_SHUFFLE.method_1436()) {
                manager.toggleShuffle();
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    String status = manager.isShuffleEnabled() ? "ON" : "OFF";
                    client.field_1724.method_7353(class_2561.method_43470("♪ Shuffle: " + status), true);
                }
            }

            if (KeyBindings.CYCLE_LOOP.method_1436()) {
                manager.cycleLoopMode();
                // Only show action bar message if enabled in settings
                if (client.field_1724 != null && shouldShowActionBarMessage()) {
                    // Shows the loop mode's enum name with underscores turned into spaces, so a
                    // name like A_B reads as A B.
                    String mode = manager.getLoopMode().toString().replace("_", " ");
                    client.field_1724.method_7353(class_2561.method_43470("♪ Loop: " + mode), true);
                }
            }

            class_437 currentScreen = client.field_1755;
            // Opening a new screen, or closing one to none, makes the manager reapply its pause
            // rule once per change rather than on every tick.
            if (currentScreen != lastScreen) {
                manager.enforcePauseState();
                lastScreen = currentScreen;
            }

            // Runs on every ready tick, after all key presses have been applied.
            manager.tick();
        });
    }

    private void openSoundtrackPlayer(class_310 client) {
        client.method_1507(new SoundtrackPlayerScreen());
    }

    /**
     * Decides from the files on disk whether assets are present. If they are missing, it resets
     * the shared download status and queues a download screen. If they are present, it marks
     * assets ready and the status completed, and may start playback.
     */
    private void checkAndDownloadAssets(class_310 client) {
        AssetManager assetManager = AssetManager.getInstance();
        DownloadStatusManager statusManager = DownloadStatusManager.getInstance();

        if (assetManager.needsDownload()) {
            LOGGER.info("Assets not found, showing download screen");
            statusManager.setStatus(DownloadStatusManager.DownloadStatus.NOT_STARTED);
            statusManager.setStatusMessage("Assets need to be downloaded");

            // Show player notification about crash warning (only if enabled)
            if (client.field_1724 != null && shouldShowActionBarMessage()) {
                client.field_1724.method_7353(class_2561.method_43470("⚠ Downloading soundtrack (~250 MB). " +
                                                        "Game may crash - just restart if it does!"), false);
            }

            // The screen is opened through a task queued on the client, not directly inside this
            // tick handler.
            client.execute(() -> {
                DownloadProgressScreen downloadScreen = new DownloadProgressScreen(
                    () -> {
                        LOGGER.info("Asset download completed successfully");
                        // Lets the end-tick handler start handling keys from the next tick on.
                        assetsReady = true;

                        // Show player notification about restart recommendation (only if enabled)
                        if (client.field_1724 != null && shouldShowActionBarMessage()) {
                            client.field_1724.method_7353(class_2561.method_43470("✓ Soundtrack downloaded! " +
                                                                    "Please restart Minecraft for best stability."), false);
                        }

                        // Reload tracks after download
                        try {
                            SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();
                            // Reloads so the manager picks up the newly extracted tracks. A
                            // failure here is only logged, and the assets stay marked ready.
                            manager.reloadTracks();
                            LOGGER.info("Tracks reloaded successfully after asset download");
                        } catch (Exception e) {
                            LOGGER.error("Failed to reload tracks after download", e);
                        }
                    },
                    () -> {
                        LOGGER.error("Asset download failed");
                        // Keeps input blocked. A later open-player key press, made while no
                        // download is running, clears assetCheckComplete and so retries.
                        assetsReady = false;

                        // Show error notification (only if enabled)
                        if (client.field_1724 != null && shouldShowActionBarMessage()) {
                            client.field_1724.method_7353(class_2561.method_43470("✗ Soundtrack download failed. " +
                                                                    "Open player to retry."), false);
                        }
                    }
                );
                client.method_1507(downloadScreen);
            });
        } else {
            LOGGER.info("Assets found, ready to use");
            assetsReady = true;
            statusManager.setStatus(DownloadStatusManager.DownloadStatus.COMPLETED);
            // Playback starts only when the manager reports that it should auto-resume, and only
            // on the check that found the assets present.
            if (SoundtrackPlayerManager.getInstance().shouldAutoResume()) {
                SoundtrackPlayerManager.getInstance().play();
            }
        }
    }

    /**
     * Check if action bar messages should be shown based on user config.
     */
    private boolean shouldShowActionBarMessage() {
        // Reads the config on every call, so a settings change applies from the next message on.
        ModConfig config = ConfigManager.getConfig();
        return config.showActionBarMessages;
    }
}
