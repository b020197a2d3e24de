// Stand-in for Minecraft's ConfirmScreen: title, message lines, Yes and No.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

/**
 * Yes and No are literal texts here, not Minecraft's translated labels, and the message breaks
 * only at newline characters rather than wrapping to the screen width.
 */
public class class_410 extends class_437 {
    private final BooleanConsumer callback;
    private final class_2561 message;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Yes"), button -> callback.accept(true))
            .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 150, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("No"), button -> callback.accept(false))
            .method_46434(field_22789 / 2 + 5, field_22790 / 6 + 150, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        String[] lines = message.getString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            context.method_25300(field_22793, lines[i], field_22789 / 2, 90 + i * 10, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
