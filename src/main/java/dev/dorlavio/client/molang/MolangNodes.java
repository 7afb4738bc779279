package dev.dorlavio.client.molang;

/**
 * The compiled Molang expression nodes. A child is evaluated through a field,
 * so a logical operator costs one virtual call plus a truth test.
 *
 * <p>The factory methods fold constant subtrees, so any subtree whose operands
 * are all constant is collapsed into a single {@link Const}.</p>
 */
final class MolangNodes {

    /** Binary operator codes. */
    static final int ADD = 0, SUB = 1, MUL = 2, DIV = 3;
    static final int EQ = 4, NE = 5, LT = 6, LE = 7, GT = 8, GE = 9;

    /** Shared constants for {@code 0} and {@code 1}. */
    static final Const ZERO = new Const(0.0);
    static final Const ONE = new Const(1.0);

    private MolangNodes() {
    }

    /**
     * Any nonzero value, including NaN and -0.0 compared as 0.0, follows this rule; -0.0 == 0.0,
     * so -0.0 is falsy and NaN is truthy.
     */
    static boolean truthy(double number) {
        return number != 0.0;
    }

    /**
     * Combines two doubles for an arithmetic or comparison operator. Comparisons
     * yield {@code 1.0} or {@code 0.0}; division by zero yields {@code 0.0}. Used
     * both to fold constants and to evaluate at run time, so the two agree
     * exactly.
     */
    static double apply(int operator, double a, double b) {
        // Constant folding and Binary both call this, so a folded subtree gives exactly the value
        // it would give at run time. Changing a case changes both paths together.
        return switch (operator) {
            case ADD -> a + b;
            case SUB -> a - b;
            case MUL -> a * b;
            // Any division by zero, 0/0 included, yields 0.0 instead of Infinity or NaN. As a
            // result, Coalesce never sees NaN from a division.
            case DIV -> b == 0.0 ? 0.0 : a / b;
            case EQ -> a == b ? 1.0 : 0.0;
            case NE -> a != b ? 1.0 : 0.0;
            case LT -> a < b ? 1.0 : 0.0;
            case LE -> a <= b ? 1.0 : 0.0;
            case GT -> a > b ? 1.0 : 0.0;
            case GE -> a >= b ? 1.0 : 0.0;
            // An unknown operator code quietly yields 0.0 and does not throw.
            default -> 0.0;
        };
    }

    /** A variable or query reference, resolved live against the scope. */
    abstract static class Ref extends MolangNode {

        /**
         * Whether the referenced value is currently mapped, for the {@code ??}
         * operator. A variable is present if its slot has been set; a query is
         * present if the scope's query resolver knows it.
         */
        abstract boolean isPresent(MolangScope scope);
    }

    /** A constant double. */
    static final class Const extends MolangNode {

        private final double value;

        Const(double value) {
            this.value = value;
        }

        @Override
        double eval(MolangScope scope) {
            return value;
        }

        @Override
        boolean isConstant() {
            return true;
        }

        @Override
        double constantValue() {
            return value;
        }
    }

    /** A variable reference by namespace and slot; an out-of-range slot reads as {@code 0}. */
    static final class Value extends Ref {

        final int namespace;
        final int slot;

        Value(int namespace, int slot) {
            this.namespace = namespace;
            this.slot = slot;
        }

        @Override
        double eval(MolangScope scope) {
            double[] values = scope.slots[namespace];
            // A slot beyond the namespace's array reads as 0.0, so a variable that has never been
            // stored needs no array growth until it is assigned.
            return slot < values.length ? values[slot] : 0.0;
        }

        @Override
        boolean isPresent(MolangScope scope) {
            return scope.isSet(namespace, slot);
        }
    }

    /** A query reference by slot. */
    static final class Query extends Ref {

        final int slot;

        Query(int slot) {
            this.slot = slot;
        }

        @Override
        double eval(MolangScope scope) {
            return scope.query(slot);
        }

        @Override
        boolean isPresent(MolangScope scope) {
            return scope.queryResolver().knows(slot);
        }
    }

    /** A strict binary operator: both operands always evaluate. */
    static final class Binary extends MolangNode {

        private final int operator;
        private final MolangNode left;
        private final MolangNode right;

        Binary(int operator, MolangNode left, MolangNode right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        double eval(MolangScope scope) {
            return apply(operator, left.eval(scope), right.eval(scope));
        }
    }

    /** Unary minus. */
    static final class Negate extends MolangNode {

        private final MolangNode operand;

        Negate(MolangNode operand) {
            this.operand = operand;
        }

        @Override
        double eval(MolangScope scope) {
            return -operand.eval(scope);
        }
    }

    /** Logical {@code !}. */
    static final class Not extends MolangNode {

        private final MolangNode operand;

        Not(MolangNode operand) {
            this.operand = operand;
        }

        @Override
        double eval(MolangScope scope) {
            return truthy(operand.eval(scope)) ? 0.0 : 1.0;
        }
    }

    /** Logical {@code &&}: evaluates the right operand only when the left is truthy. */
    static final class And extends MolangNode {

        private final MolangNode left;
        private final MolangNode right;

        And(MolangNode left, MolangNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        double eval(MolangScope scope) {
            // Java's && skips the right operand when the left is falsy, which gives the
            // short-circuit. Any truthy pair gives 1.0, not the operand's own value.
            return truthy(left.eval(scope)) && truthy(right.eval(scope)) ? 1.0 : 0.0;
        }
    }

    /** Logical {@code ||}: evaluates the right operand only when the left is falsy. */
    static final class Or extends MolangNode {

        private final MolangNode left;
        private final MolangNode right;

        Or(MolangNode left, MolangNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        double eval(MolangScope scope) {
            // This is the inverted form of ||. The right operand is evaluated only when the left
            // is falsy, and the result is always 1.0 or 0.0.
            return (!truthy(left.eval(scope)) && !truthy(right.eval(scope))) ? 0.0 : 1.0;
        }
    }

    /** {@code a ? b : c}: evaluates only the chosen branch. */
    static final class Ternary extends MolangNode {

        private final MolangNode condition;
        private final MolangNode whenTrue;
        private final MolangNode whenFalse;

        Ternary(MolangNode condition, MolangNode whenTrue, MolangNode whenFalse) {
            this.condition = condition;
            this.whenTrue = whenTrue;
            this.whenFalse = whenFalse;
        }

        @Override
        double eval(MolangScope scope) {
            return truthy(condition.eval(scope)) ? whenTrue.eval(scope) : whenFalse.eval(scope);
        }
    }

    /**
     * {@code a ?? b}: {@code a} when it is mapped, otherwise {@code b}. The
     * fallback is short-circuited. For a reference, unmapped means not present
     * in the scope; for a computed left operand it falls back on {@code NaN}.
     */
    static final class Coalesce extends MolangNode {

        private final MolangNode left;
        private final MolangNode right;

        Coalesce(MolangNode left, MolangNode right) {
            this.left = left;
            this.right = right;
        }

        @Override
        double eval(MolangScope scope) {
            // A reference is tested by presence and not by value, so a variable that is set but
            // holds NaN is still returned as is.
            if (left instanceof Ref ref) {
                return ref.isPresent(scope) ? ref.eval(scope) : right.eval(scope);
            }
            double value = left.eval(scope);
            // A computed left operand has no presence, so NaN stands for "unmapped". For example,
            // a library result of NaN falls back to the right operand.
            return Double.isNaN(value) ? right.eval(scope) : value;
        }
    }

    /** A variable assignment; evaluates to the stored value. */
    static final class Assign extends MolangNode {

        private final int namespace;
        private final int slot;
        private final MolangNode value;

        Assign(int namespace, int slot, MolangNode value) {
            this.namespace = namespace;
            this.slot = slot;
            this.value = value;
        }

        @Override
        double eval(MolangScope scope) {
            double result = value.eval(scope);
            scope.set(namespace, slot, result);
            return result;
        }
    }

    /**
     * A statement sequence; evaluates to its last statement, or to the return
     * value as soon as a statement has returned.
     */
    static final class Block extends MolangNode {

        private final MolangNode[] statements;

        Block(MolangNode[] statements) {
            this.statements = statements;
        }

        @Override
        double eval(MolangScope scope) {
            double last = 0.0;
            for (MolangNode statement : statements) {
                last = statement.eval(scope);
                // The flag is checked after every statement, so a Return nested anywhere below
                // stops the rest of this sequence. The block then yields the stored return value,
                // not the last statement's value.
                if (scope.returned) {
                    return scope.returnValue;
                }
            }
            return last;
        }
    }

    /** An {@code if} statement, with an optional {@code else}. */
    static final class If extends MolangNode {

        private final MolangNode condition;
        private final MolangNode whenTrue;
        private final MolangNode whenFalse;

        If(MolangNode condition, MolangNode whenTrue, MolangNode whenFalse) {
            this.condition = condition;
            this.whenTrue = whenTrue;
            this.whenFalse = whenFalse;
        }

        @Override
        double eval(MolangScope scope) {
            if (truthy(condition.eval(scope))) {
                return whenTrue.eval(scope);
            }
            return whenFalse == null ? 0.0 : whenFalse.eval(scope);
        }
    }

    /** A {@code return} statement. */
    static final class Return extends MolangNode {

        private final MolangNode value;

        Return(MolangNode value) {
            this.value = value;
        }

        @Override
        double eval(MolangScope scope) {
            double result = value.eval(scope);
            // The value is stored before the flag is raised, so any Block that sees the flag reads
            // the current result.
            scope.returnValue = result;
            scope.returned = true;
            return result;
        }
    }

    /**
     * A call to a library function. The arguments are evaluated into the
     * scope's shared argument buffer, which is released after the call.
     */
    static final class Call extends MolangNode {

        private final MolangLibrary.Entry entry;
        private final MolangNode[] args;

        Call(MolangLibrary.Entry entry, MolangNode[] args) {
            this.entry = entry;
            this.args = args;
        }

        @Override
        double eval(MolangScope scope) {
            MolangNode[] nodes = args;
            int count = nodes.length;
            // Arguments are placed above the current top of the shared buffer. A nested call
            // inside an argument pushes above this frame, and its pop restores exactly this
            // frame's top.
            int base = scope.pushArgs(count);
            for (int i = 0; i < count; i++) {
                scope.setArg(base + i, nodes[i].eval(scope));
            }
            double result = entry.function().call(scope, scope.argBuffer(), base, count);
            // The frame is released only after the function has returned, because the function
            // reads its arguments straight out of the buffer.
            scope.popArgs(base);
            return result;
        }
    }

    static MolangNode constant(double value) {
        // -0.0 == 0.0, so a negative zero folds to the shared ZERO and loses its sign. NaN matches
        // neither test and always gets a fresh Const.
        if (value == 0.0) {
            return ZERO;
        }
        if (value == 1.0) {
            return ONE;
        }
        return new Const(value);
    }

    static MolangNode binary(int operator, MolangNode left, MolangNode right) {
        if (left.isConstant() && right.isConstant()) {
            return constant(apply(operator, left.constantValue(), right.constantValue()));
        }
        return new Binary(operator, left, right);
    }

    static MolangNode negate(MolangNode operand) {
        return operand.isConstant() ? constant(-operand.constantValue()) : new Negate(operand);
    }

    static MolangNode not(MolangNode operand) {
        return operand.isConstant() ? constant(truthy(operand.constantValue()) ? 0.0 : 1.0) : new Not(operand);
    }

    static MolangNode and(MolangNode left, MolangNode right) {
        // A falsy constant left drops the right operand without evaluating it, side effects
        // included, which matches the short-circuit at run time.
        if (left.isConstant() && !truthy(left.constantValue())) {
            return ZERO;
        }
        // Reached only with a truthy constant left, so the result is just the truth of the right
        // operand. For example, 2 && 5 folds to 1.0.
        if (left.isConstant() && right.isConstant()) {
            return constant(truthy(right.constantValue()) ? 1.0 : 0.0);
        }
        return new And(left, right);
    }

    static MolangNode or(MolangNode left, MolangNode right) {
        // A truthy constant left drops the right operand entirely, as Or would at run time.
        if (left.isConstant() && truthy(left.constantValue())) {
            return ONE;
        }
        // Reached only with a falsy constant left, so the right operand alone decides.
        if (left.isConstant() && right.isConstant()) {
            return constant(truthy(right.constantValue()) ? 1.0 : 0.0);
        }
        return new Or(left, right);
    }

    static MolangNode ternary(MolangNode condition, MolangNode whenTrue, MolangNode whenFalse) {
        if (condition.isConstant()) {
            // The chosen branch node is returned as is, and the other branch is discarded without
            // being evaluated.
            return truthy(condition.constantValue()) ? whenTrue : whenFalse;
        }
        return new Ternary(condition, whenTrue, whenFalse);
    }

    static MolangNode coalesce(MolangNode left, MolangNode right) {
        // A constant is never a Ref, so the NaN test here matches what Coalesce does at run time
        // for a computed operand.
        if (left.isConstant()) {
            return Double.isNaN(left.constantValue()) ? right : left;
        }
        return new Coalesce(left, right);
    }

    /**
     * Builds a call, folding it when the entry is pure and every argument is a
     * constant: the result is evaluated once through the folding scope and the
     * whole call collapses to a literal. An impure entry, or any non-constant
     * argument, stays a live {@link Call}.
     */
    static MolangNode call(MolangLibrary.Entry entry, MolangNode[] args) {
        // Only a pure entry may be run at compile time. An impure one must run on every
        // evaluation, even with constant arguments.
        if (entry.isPure()) {
            boolean allConstant = true;
            for (MolangNode arg : args) {
                if (!arg.isConstant()) {
                    allConstant = false;
                    break;
                }
            }
            if (allConstant) {
                MolangScope folding = MolangLibrary.foldingScope();
                // A fresh array starting at offset 0 keeps the folding call away from any live
                // scope's shared argument buffer.
                double[] buffer = new double[args.length];
                for (int i = 0; i < args.length; i++) {
                    buffer[i] = args[i].constantValue();
                }
                return constant(entry.function().call(folding, buffer, 0, buffer.length));
            }
        }
        return new Call(entry, args);
    }

    static MolangNode ifNode(MolangNode condition, MolangNode whenTrue, MolangNode whenFalse) {
        if (condition.isConstant()) {
            if (truthy(condition.constantValue())) {
                return whenTrue;
            }
            // A missing else folds to ZERO, matching the 0.0 that If yields when there is no else
            // branch.
            return whenFalse == null ? ZERO : whenFalse;
        }
        return new If(condition, whenTrue, whenFalse);
    }

    static MolangNode block(MolangNode[] statements) {
        // An empty sequence evaluates to 0.0, the same as Block's initial value.
        if (statements.length == 0) {
            return ZERO;
        }
        if (statements.length == 1) {
            // A single statement needs no wrapper. A Return inside it still sets the scope's flag,
            // so an enclosing Block still sees it.
            return statements[0];
        }
        return new Block(statements);
    }
}
