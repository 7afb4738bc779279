package dev.dorlavio.client.molang;

/**
 * One node of a compiled Molang expression tree. Evaluation state lives in the
 * passed {@link MolangScope}.
 */
abstract class MolangNode {
    /**
     * Evaluates this node against {@code scope}.
     *
     * @param scope the evaluation scope
     * @return the node's value
     */
    abstract double eval(MolangScope scope);

    /** {@code true} when this subtree is fully constant and folds to {@link #constantValue()}. */
    boolean isConstant() {
        // By default a node is not constant. The 0.0 from constantValue must not be read unless
        // isConstant returns true.
        return false;
    }

    /** The subtree's value when {@link #isConstant()} holds; meaningless otherwise. */
    double constantValue() {
        return 0.0;
    }
}
