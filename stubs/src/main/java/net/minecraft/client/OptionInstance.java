// Stand-in for the game's net.minecraft.client.OptionInstance: not the real game; one option's
// value, its allowed values, and a hook run when set() changes it.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private final String key;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, T initialValue, ValueSet<T> values, Consumer<T> onValueUpdate) {
        this.key = key;
        this.value = initialValue;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
    }

    public OptionInstance(String key, T initialValue) {
        this(key, initialValue, v -> true, v -> { });
    }

    public T get() {
        return value;
    }

    /** Sets a valid value; an invalid one is ignored. The update hook runs when the value changes. */
    public void set(T newValue) {
        // An invalid value is ignored here; the game logs it and falls back to the initial value.
        if (newValue == null || !values.isValid(newValue)) {
            return;
        }
        T old = value;
        value = newValue;
        if (!newValue.equals(old)) {
            onValueUpdate.accept(newValue);
        }
    }

    public ValueSet<T> values() {
        return values;
    }

    @Override
    public String toString() {
        return key;
    }

    public interface ValueSet<T> {
        boolean isValid(T value);
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public boolean isValid(Integer value) {
            return value >= minInclusive && value <= maxInclusive;
        }
    }
}
