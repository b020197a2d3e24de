/*
 * Attaches a MiniPlayerWidget to the class_433 screen. A new widget is created at the tail of each
 * method_25426 run and drawn at the tail of each method_25394 call. Through the method_25402
 * override, the widget gets mouse clicks before the screen's own handling. Drawing and click
 * handling both require MiniPlayerWidget.shouldRender for this screen, so a hidden widget neither
 * paints nor swallows clicks.
 */
package me.wd40.mixin.client;

import me.wd40.client.MiniPlayerWidget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public abstract class GameMenuScreenMixin extends class_437 {

    @Unique
    private MiniPlayerWidget soundtrackPlayer$miniWidget;

    protected GameMenuScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        // The widget is replaced on every run of the injected method, so any state it holds does
        // not carry over to the next run.
        soundtrackPlayer$miniWidget = new MiniPlayerWidget();
    }

    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void onRender(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The null check covers render calls that arrive before onInit has run.
        if (soundtrackPlayer$miniWidget != null && MiniPlayerWidget.shouldRender(this)) {
            soundtrackPlayer$miniWidget.render(context, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (soundtrackPlayer$miniWidget != null && MiniPlayerWidget.shouldRender(this)) {
            // A consumed click returns true without calling super, so nothing beneath the mini
            // player also receives that click.
            if (soundtrackPlayer$miniWidget.mouseClicked(click, doubled)) {
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
