package dev.dorlavio.client.molang;

/**
 * Host callback for {@code q.*} queries: maps the interned slot of a query name to its value. The resolver is defined
 * over interned ids, not strings.
 *
 * @see dev.dorlavio.client.molang.MolangSymbols#slot(int, String)
 */
@FunctionalInterface
public interface MolangQueryResolver {

    /** Value of the query at {@code slot}. */
    double query(int slot);

    /** Whether {@link #query} returns real data for {@code slot}. */
    default boolean knows(int slot) {
        // Default claims every slot is known; implementations that cover only some queries
        // override this.
        return true;
    }

    /** Resolver that knows no query: {@link #knows} is {@code false} and every query reads {@code 0}. */
    MolangQueryResolver NONE = new MolangQueryResolver() {
        @Override
        public double query(int slot) {
            // Returns 0 so an unresolved query evaluates as 0 instead of failing.
            return 0.0D;
        }

        @Override
        public boolean knows(int slot) {
            return false;
        }
    };
}
