// Stand-in for Fabric Loader's Knot launcher: boots the real Mixin library, weaves the mods' mixins and starts the stand-in game.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Only --gameDir is read from the arguments, defaulting to run, and the game's main class is fixed
 * here, while Fabric's Knot finds the game through its game provider.
 */
public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        KnotClassLoader gameLoader = new KnotClassLoader(KnotClient.class.getClassLoader());
        loader.setGameClassLoader(gameLoader);
        MixinServiceKnot.gameLoader = gameLoader;

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonObject mod : loader.getModMetadata()) {
            if (mod.has("mixins")) {
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(gameLoader);
        Class<?> main = Class.forName("net.minecraft.client.main.Main", true, gameLoader);
        main.getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
