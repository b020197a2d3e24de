/*
 * Draws a NowPlayingHUD at the end of every method_1753 call on class_329. It uses the shadowed
 * client field to decide whether to draw at all. One HUD object is created per class_329 instance,
 * at the tail of its constructor.
 */
package me.wd40.mixin.client;

import me.wd40.client.NowPlayingHUD;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class InGameHudMixin {

    @Shadow @Final
    private class_310 field_2035;

    @Unique
    private NowPlayingHUD soundtrackPlayer$nowPlayingHUD;

    @Inject(method = "<init>(Lnet/minecraft/class_310;)V", at = @At("TAIL"))
    private void onInit(class_310 client, CallbackInfo ci) {
        soundtrackPlayer$nowPlayingHUD = new NowPlayingHUD();
    }

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V", at = @At("TAIL"))
    private void onRender(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        // If method_1493 returns true or field_1755 is non-null, the HUD is skipped for that whole
        // frame.
        if (!field_2035.method_1493() && field_2035.field_1755 == null) {
            // The tick counter is never consulted, so the HUD always receives a fixed delta of
            // 1.0.
            float delta = 1.0f;
            if (soundtrackPlayer$nowPlayingHUD != null) {
                soundtrackPlayer$nowPlayingHUD.render(context, delta);
            }
        }
    }
}
