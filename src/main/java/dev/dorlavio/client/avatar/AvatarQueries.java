package dev.dorlavio.client.avatar;

import java.util.Arrays;

/**
 * Source of an avatar's query values: fills the {@link AvatarQuery} value array before evaluation.
 */
@FunctionalInterface
public interface AvatarQueries {
    /**
     * Fill the queries into {@code out}. Slots left unwritten keep their previous value.
     *
     * @param out size {@link AvatarQuery#COUNT}
     */
    void sample(double[] out);

    /**
     * Interns a string value, returning its id, or -1 to decline (the default).
     */
    default int internString(String name) {
        // Returning -1 is the default for sources that do not intern strings.
        return -1;
    }

    /** The zero source — every query reads 0. */
    AvatarQueries NONE = out -> Arrays.fill(out, 0.0);
}
