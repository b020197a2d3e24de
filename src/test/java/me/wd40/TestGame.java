package me.wd40;

import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;

/**
 * Test helper: the stand-in client in this JVM, with the mod started in a game directory, driven by the host's input commands.
 */
public final class TestGame {
    /**
     * This is static, so the helpers and tests share the client started last; each call to start
     * replaces it.
     */
    public static class_310 client;

    private TestGame() {}

    /** Starts the client, and so the mod, in gameDir, and runs its first tick. */
    public static class_310 start(Path gameDir) {
        // The game directory is set before the client is created, so the mod, which starts with
        // the client, sees it.
        FabricLoader.getInstance().setGameDir(gameDir);
        client = new class_310();
        client.tick();
        return client;
    }

    /** Applies each command in a tick of its own. */
    public static void command(String... commands) {
        for (String command : commands) {
            client.queueCommand(command);
            // Each command gets its own tick, so its effect is applied before the next command is
            // queued.
            client.tick();
        }
    }

    /** Ticks the game until the condition holds, for ten seconds at most. */
    public static void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. A condition that already holds returns without a tick.
        // At 20 ms a round, about 500 ticks at most fit in the ten seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            client.tick();
            Thread.sleep(20);
        }
    }

    /** The current screen's widget whose message is label, or null. */
    public static class_339 widget(String label) {
        // Labels must match the whole message exactly; if several widgets share a label, the first
        // one wins.
        return client.field_1755.method_25396().stream()
            .filter(w -> w.method_25369().getString().equals(label)).findFirst().orElse(null);
    }

    /** Clicks the current screen's widget whose message is label. */
    public static void click(String label) {
        class_339 w = widget(label);
        if (w == null) {
            throw new AssertionError("no widget " + label + " on " + client.field_1755);
        }
        // The click is offset by 2 on both axes from the widget's position values.
        command("click " + (w.method_46426() + 2) + " " + (w.method_46427() + 2));
    }

    /** Runs the action and returns what the game printed meanwhile. */
    public static String output(ThrowingRunnable action) throws Exception {
        java.io.PrintStream stdout = System.out;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer when the action returns. The
        // finally block puts stdout back even if the action throws.
        System.setOut(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** An action that may throw. */
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Draws a frame and returns the texts drawn, one "x y text" a line. */
    public static String render() throws Exception {
        // Only the drawn texts are returned; the image goes to a temp file that is deleted when
        // the JVM exits.
        File file = File.createTempFile("frame", ".png");
        file.deleteOnExit();
        return String.join("\n", client.render(file).getTexts());
    }
}
