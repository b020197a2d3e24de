/*
 * Mutable settings object that Gson fills from JSON and writes back through its public fields. The
 * field initializers act as defaults when a new instance is made. validate repairs out-of-range
 * values in place instead of rejecting the whole config. Loop mode and the two screen positions
 * are stored as strings and checked against fixed sets.
 */
package me.wd40.config;

import me.wd40.Constants;
import me.wd40.util.ValidationUtil;

public class ModConfig {
    /**
     * validate clamps this into 0 to 100.
     */
    public float volume = Constants.DEFAULT_VOLUME;
    public boolean shuffleEnabled = false;
    public String loopMode = "OFF";
    public int lastTrackIndex = 0;
    public float lastTrackPosition = 0.0f;
    /**
     * Null means no playlist is recorded; validate leaves this field untouched.
     */
    public String lastPlaylistId = null;
    public boolean autoResumeOnLaunch = false;

    public String miniPlayerPosition = "BOTTOM_LEFT";
    public String hudPosition = "TOP_LEFT";
    public boolean hudEnabled = false;
    public boolean miniPlayerEnabled = true;
    public int miniPlayerOpacity = 75;
    public boolean showProgressInMini = true;
    public boolean showComposerInMini = true;

    public boolean showActionBarMessages = true;
    /**
     * validate clamps this into 1 to 10, so 0 becomes 1 and 15 becomes 10.
     */
    public int actionBarDuration = 3;

    public void validate() {
        volume = ValidationUtil.clamp(volume, 0.0f, 100.0f);

        // Any value other than the three exact strings, including null or a different case such as
        // "off", resets to OFF. Calling equals on the literal avoids a null dereference.
        if (!"OFF".equals(loopMode) && !"LOOP_ALL".equals(loopMode) && !"LOOP_ONE".equals(loopMode)) {
            loopMode = "OFF";
        }

        // A negative index or position from a hand-edited file becomes 0, for example -3 becomes
        // 0.
        lastTrackIndex = Math.max(0, lastTrackIndex);
        lastTrackPosition = Math.max(0.0f, lastTrackPosition);

        if (!"BOTTOM_LEFT".equals(miniPlayerPosition) && !"BOTTOM_RIGHT".equals(miniPlayerPosition) &&
            !"TOP_LEFT".equals(miniPlayerPosition) && !"TOP_RIGHT".equals(miniPlayerPosition)) {
            miniPlayerPosition = "BOTTOM_LEFT";
        }

        // This accepts the same four values as miniPlayerPosition but falls back to a different
        // default.
        if (!"TOP_LEFT".equals(hudPosition) && !"TOP_RIGHT".equals(hudPosition) &&
            !"BOTTOM_LEFT".equals(hudPosition) && !"BOTTOM_RIGHT".equals(hudPosition)) {
            hudPosition = "TOP_LEFT";
        }

        miniPlayerOpacity = ValidationUtil.clamp(miniPlayerOpacity, 0, 100);
        actionBarDuration = ValidationUtil.clamp(actionBarDuration, 1, 10);
    }
}
