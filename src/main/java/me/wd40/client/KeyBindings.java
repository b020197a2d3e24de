/*
 * Registers eight key bindings for the soundtrack player with Fabric's KeyBindingHelper, all under
 * one soundtrack-player:main category. Each returned binding is kept in a public static field for
 * other code to read. Only the open-player binding has a default key, M, and the other seven start
 * unbound through GLFW_KEY_UNKNOWN.
 */
package me.wd40.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class KeyBindings {

    /**
     * Category id built from namespace "soundtrack-player" and path "main"; every binding below
     * shares it.
     */
    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("soundtrack-player", "main"));

    /**
     * These fields are null until register runs, so reading any of them earlier gives null.
     */
    public static class_304 OPEN_MUSIC_PLAYER;
    public static class_304 PLAY_PAUSE;
    public static class_304 NEXT_TRACK;
    public static class_304 PREVIOUS_TRACK;
    public static class_304 VOLUME_UP;
    public static class_304 VOLUME_DOWN;
    public static class_304 TOGGLE_SHUFFLE;
    public static class_304 CYCLE_LOOP;

    /**
     * Must run before any of the fields above is read; each binding's translation key, such as
     * key.soundtrack-player.open_player, names its action.
     */
    public static void register() {
        OPEN_MUSIC_PLAYER = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.open_player",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_M,
                CATEGORY
        ));

        // GLFW_KEY_UNKNOWN leaves this action and the ones after it without a default key.
        PLAY_PAUSE = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.play_pause",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        NEXT_TRACK = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.next_track",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        PREVIOUS_TRACK = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.previous_track",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        VOLUME_UP = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.volume_up",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        VOLUME_DOWN = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.volume_down",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        TOGGLE_SHUFFLE = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.toggle_shuffle",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));

        CYCLE_LOOP = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.soundtrack-player.cycle_loop",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                CATEGORY
        ));
    }
}
