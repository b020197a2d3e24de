// Stand-in for Minecraft's GameMenuScreen (the pause menu): Back to Game and Save and Quit to Title.
package net.minecraft;

public class class_433 extends class_437 {
    /**
     * showMenu is ignored and the buttons always appear; Minecraft shows none when it is false.
     */
    public class_433(boolean showMenu) {
        super(class_2561.method_43470("Game Menu"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 102;
        method_37063(class_4185.method_46430(class_2561.method_43470("Back to Game"), button -> field_22787.method_1507(null))
            .method_46434(x, field_22790 / 4 + 8, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Save and Quit to Title"), button -> field_22787.leaveWorld())
            .method_46434(x, field_22790 / 4 + 104, 204, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
    }
}
