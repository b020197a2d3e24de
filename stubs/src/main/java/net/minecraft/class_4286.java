// Stand-in for Minecraft's CheckboxWidget and its builder.
package net.minecraft;

public class class_4286 extends class_339 {
    private boolean checked;
    private final class_8925 callback;

    class_4286(int x, int y, class_2561 message, boolean checked, class_8925 callback) {
        super(x, y, 20 + TEXT.method_27525(message), 17, message);
        this.checked = checked;
        this.callback = callback;
    }

    /**
     * The text renderer argument is ignored and widths come from the shared static renderer,
     * unlike Minecraft, which measures with the one passed in.
     */
    public static class_8924 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8924(message);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        checked = !checked;
        if (callback != null) {
            callback.onValueChange(this, checked);
        }
    }

    @Override
    public void render(class_332 context, int mouseX, int mouseY) {
        context.method_25294(x, y, x + 17, y + 17, 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + 16, y + 16, 0xFF202020);
        if (checked) {
            context.method_51433(TEXT, "✔", x + 5, y + 4, 0xFFFFFFFF, false);
        }
        context.method_51439(TEXT, message, x + 21, y + 4, 0xFFE0E0E0, true);
    }

    @FunctionalInterface
    public interface class_8925 {
        void onValueChange(class_4286 checkbox, boolean checked);
    }

    public static class class_8924 {
        private final class_2561 message;
        private int x;
        private int y;
        private boolean checked;
        private class_8925 callback;

        class_8924(class_2561 message) {
            this.message = message;
        }

        public class_8924 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8924 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_8924 method_54791(class_8925 callback) {
            this.callback = callback;
            return this;
        }

        public class_4286 method_54788() {
            return new class_4286(x, y, message, checked, callback);
        }
    }
}
