// Stand-in for Minecraft's CyclingButtonWidget and its builder: a click moves to the next value.
package net.minecraft;

import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final class_5679<T> callback;
    private T value;

    class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, T value,
               Function<T, class_2561> valueToText, class_5679<T> callback) {
        super(x, y, width, height, optionText);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.callback = callback;
        setValue(value);
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText) {
        return new class_5677<>(valueToText);
    }

    private void setValue(T value) {
        this.value = value;
        this.message = class_2561.method_43470(optionText.getString() + ": " + valueToText.apply(value).getString());
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        // A click always steps forward, wrapping from the last value to the first, and a value not
        // in the list moves to the first; Minecraft steps backward when Shift is held.
        setValue(values.get((values.indexOf(value) + 1) % values.size()));
        callback.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private List<T> values = List.of();
        private T initial;

        class_5677(Function<T, class_2561> valueToText) {
            this.valueToText = valueToText;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            this.values = List.of(values);
            return this;
        }

        public class_5677<T> method_32619(T value) {
            this.initial = value;
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5679<T> callback) {
            T value = initial != null ? initial : values.get(0);
            return new class_5676<>(x, y, width, height, optionText, values, value, valueToText, callback);
        }
    }
}
