/*
 * Holds back the game's own music handling while the soundtrack player is playing or paused. At
 * the head of each method_18669 call, it checks the SoundtrackPlayerManager singleton. If the
 * player is active, it calls method_4859 on the tracker and cancels the rest of the original
 * method.
 */
package me.wd40.mixin.client;

import me.wd40.client.SoundtrackPlayerManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1142;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1142.class)
public class MusicTrackerMixin {

    @Inject(method = "method_18669()V", at = @At("HEAD"), cancellable = true)
    private void onTick(CallbackInfo ci) {
        SoundtrackPlayerManager manager = SoundtrackPlayerManager.getInstance();

        // Keep vanilla music silent while the soundtrack player is active
        if (manager.isPlaying() || manager.isPaused()) {
            // The double cast through Object is needed because the compiler sees this as
            // MusicTrackerMixin, a type unrelated to class_1142 until the mixin is applied.
            class_1142 tracker = (class_1142) (Object) this;
            tracker.method_4859();

            // Cancelling at HEAD skips the whole original body for this call. When neither state
            // holds, the method runs unchanged.
            ci.cancel();
        }
    }
}
