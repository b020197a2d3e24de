// Stand-in for Minecraft's MinecraftClient: opens OpenAL, starts the mods, ticks 20 times a second and applies one line of standard input a tick from its second tick on.
package net.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class class_310 {
    private static final int KEY_ESCAPE = 256;
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
        Map.entry("SPACE", 32), Map.entry("ESCAPE", 256), Map.entry("ENTER", 257), Map.entry("TAB", 258),
        Map.entry("BACKSPACE", 259), Map.entry("DELETE", 261), Map.entry("RIGHT", 262), Map.entry("LEFT", 263),
        Map.entry("DOWN", 264), Map.entry("UP", 265), Map.entry("F1", 290), Map.entry("F3", 292));

    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705;
    private final class_1142 musicTracker;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private static final Queue<String> input = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private boolean runningTask;
    private boolean running = true;
    private boolean inWorld;
    private boolean ticked;
    private long waitUntil;
    private int mouseX;
    private int mouseY;
    private File pendingFrame;
    private long device;
    private long context;

    public class_310() {
        instance = this;
        System.setProperty("java.awt.headless", "true");
        openSoundDevice();
        this.field_1705 = new class_329(this);
        this.musicTracker = new class_1142(this);
        FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
            .forEach(ClientModInitializer::onInitializeClient);
        method_1507(new class_442());
    }

    public static class_310 method_1551() {
        return instance;
    }

    private void openSoundDevice() {
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            System.out.println("[sound] Failed to open OpenAL device");
            return;
        }
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        ALC10.alcMakeContextCurrent(context);
        AL.createCapabilities(ALC.createCapabilities(device));
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread && !runningTask) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        if (screen == null && !inWorld) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            // Screens always get the fixed frame size from class_332, where Minecraft passes the
            // window's scaled width and height.
            screen.method_25423(this, class_332.WIDTH, class_332.HEIGHT);
        }
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getName()));
    }

    public boolean method_1493() {
        return inWorld && field_1755 != null && field_1755.method_25421();
    }

    public void method_1592() {
        running = false;
    }

    public boolean isInWorld() {
        return inWorld;
    }

    public void joinWorld() {
        inWorld = true;
        field_1724 = new class_746();
        System.out.println("[world] joined");
        method_1507(null);
    }

    public void leaveWorld() {
        inWorld = false;
        field_1724 = null;
        System.out.println("[world] left");
        method_1507(null);
    }

    /** Reads one command a line from the stream into the input queue, in the background. */
    public static void readInput(InputStream stream) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception e) {
                System.out.println("[input] " + e);
            }
        }, "Input");
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs the game until it is closed; the first tick waits up to two seconds for the first line of input. */
    public void run() {
        try {
            for (int waited = 0; input.isEmpty() && waited < 2000; waited += 10) {
                Thread.sleep(10);
            }
            while (running) {
                long start = System.currentTimeMillis();
                tick();
                Thread.sleep(Math.max(0, start + 50 - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (device != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            ALC10.alcCloseDevice(device);
        }
        System.exit(0);
    }

    /** One game tick: tasks, queued input (from the second tick on), tick events, the screen and the music tracker; then the frame a render command asked for. */
    public void tick() {
        runningTask = true;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        runningTask = false;
        // Minecraft takes input from window callbacks; here one queued text line runs per tick,
        // only after the first tick and only once any wait time has passed.
        if (ticked && running && System.currentTimeMillis() >= waitUntil && !input.isEmpty()) {
            runCommand(input.poll());
        }
        ClientTickEvents.START_CLIENT_TICK.listeners().forEach(listener -> listener.onStartTick(this));
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        musicTracker.method_18669();
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(this));
        // Minecraft draws every frame; here a frame is drawn, to a PNG, only in the tick after a
        // render command.
        if (pendingFrame != null) {
            render(pendingFrame);
            pendingFrame = null;
        }
        ticked = true;
    }

    /** Queues a command as if it came from standard input. */
    public void queueCommand(String command) {
        input.add(command);
    }

    private void runCommand(String line) {
        String[] args = line.trim().split("\\s+");
        switch (args[0]) {
            case "key" -> pressKey(keyCode(args[1]), (line.contains(" ctrl") ? 2 : 0) | (line.contains(" shift") ? 1 : 0));
            case "type" -> line.trim().substring(4).trim().chars().forEach(c -> {
                if (field_1755 != null) {
                    field_1755.charTyped((char) c);
                }
            });
            case "click" -> {
                moveMouse(args);
                if (field_1755 != null) {
                    field_1755.method_25402(new class_11909(mouseX, mouseY, args.length > 3 ? Integer.parseInt(args[3]) : 0), false);
                }
            }
            case "move" -> moveMouse(args);
            case "scroll" -> {
                moveMouse(args);
                if (field_1755 != null) {
                    // The horizontal amount is always zero here, while Minecraft also passes the
                    // mouse's horizontal scroll.
                    field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(args[3]));
                }
            }
            case "bind" -> class_304.ALL.stream().filter(binding -> binding.getTranslationKey().equals(args[1]))
                .forEach(binding -> binding.setBoundKey(keyCode(args[2])));
            case "join" -> joinWorld();
            case "render" -> pendingFrame = new File(args[1]);
            case "wait" -> waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(args[1]) * 1000);
            case "quit" -> running = false;
            case "" -> { }
            default -> System.out.println("[input] unknown command: " + line);
        }
    }

    private void moveMouse(String[] args) {
        mouseX = Integer.parseInt(args[1]);
        mouseY = Integer.parseInt(args[2]);
    }

    private static int keyCode(String name) {
        String key = name.toUpperCase();
        if (key.length() == 1) {
            return key.charAt(0);
        }
        Integer code = NAMED_KEYS.get(key);
        if (code == null) {
            throw new IllegalArgumentException("Unknown key: " + name);
        }
        return code;
    }

    private void pressKey(int key, int modifiers) {
        if (field_1755 != null) {
            field_1755.method_25404(new class_11908(key, 0, modifiers));
        } else if (inWorld && key == KEY_ESCAPE) {
            method_1507(new class_433(true));
        } else if (inWorld) {
            class_304.ALL.forEach(binding -> binding.press(key));
        }
    }

    /** Draws a frame into a PNG file and prints each text drawn with its position. */
    public class_332 render(File file) {
        class_332 context = new class_332();
        context.method_25294(0, 0, class_332.WIDTH, class_332.HEIGHT, inWorld ? 0xFF5A8A3C : 0xFF202035);
        if (inWorld) {
            field_1705.method_1753(context, new class_9779() { });
        }
        if (field_1755 != null) {
            if (inWorld) {
                context.method_25294(0, 0, class_332.WIDTH, class_332.HEIGHT, 0x80000000);
            }
            field_1755.method_25394(context, mouseX, mouseY, 1.0f);
        }
        try {
            ImageIO.write(context.getImage(), "png", file);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        System.out.println("[render] " + file.getPath());
        context.getTexts().forEach(text -> System.out.println("[text] " + text));
        return context;
    }
}
