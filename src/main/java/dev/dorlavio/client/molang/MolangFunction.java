package dev.dorlavio.client.molang;

/**
 * A Molang function: arguments arrive as a window over a shared array.
 *
 * <p>{@code scope} is present for stateful functions (such as {@code
 * math.random}); pure math ignores it.
 */
@FunctionalInterface
public interface MolangFunction {
    /**
     * @param scope evaluation state
     * @param args backing array for the argument window — read-only; may be larger than {@code count}
     * @param base first valid index of the window
     * @param count number of arguments in the window
     * @return the function's value
     */
    double call(MolangScope scope, double[] args, int base, int count);
}
