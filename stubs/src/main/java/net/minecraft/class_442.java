// Stand-in for Minecraft's TitleScreen: Singleplayer, Mods (each modmenu entrypoint's config screen) and Quit Game.
package net.minecraft;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_37063(class_4185.method_46430(class_2561.method_43470("Singleplayer"), button -> field_22787.joinWorld())
            .method_46434(x, y, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Mods"), button -> {
            // Every modmenu entrypoint's config screen is opened in turn, so only the last stays
            // shown; Mod Menu's own button opens a list of mods.
            for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                field_22787.method_1507(api.getModConfigScreenFactory().create(this));
            }
        }).method_46434(x, y + 24, 200, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Quit Game"), button -> field_22787.method_1592())
            .method_46434(x, y + 48, 200, 20).method_46431());
    }

    @Override
    public void method_25393() {
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(field_22793, "MINECRAFT", field_22789 / 2, 50, 0xFFFFFFFF);
        context.method_25303(field_22793, "Minecraft 1.21.9/fabric", 2, field_22790 - 10, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
