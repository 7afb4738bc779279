package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangScope;

/**
 * A Bedrock particle curve: control nodes plus one input expression, normalized by the
 * horizontal range. {@code bezier_chain} stores independent left/right values and slopes
 * per stop.
 */
public final class ParticleCurve {

    public enum Type { LINEAR, BEZIER, CATMULL_ROM, BEZIER_CHAIN }

    /**
     * One {@code bezier_chain} stop: independent left/right values and slopes at a given time.
     * Values and slopes are evaluated every time the curve is.
     */
    public record ChainNode(double time, NumExpr leftValue, NumExpr rightValue,
                            NumExpr leftSlope, NumExpr rightSlope) {
    }

    private final String name;
    private final Type type;
    private final NumExpr input;
    private final NumExpr horizontalRange;
    /** Control values for {@code linear}, {@code bezier} and {@code catmull_rom}. */
    private final NumExpr[] nodes;
    /** {@code bezier_chain} stops; {@code nodes} is null for this type. */
    private final ChainNode[] chain;
    private final double[] values;
    private final double[] chainLeft;
    private final double[] chainRight;
    private final double[] chainLeftSlope;
    private final double[] chainRightSlope;

    ParticleCurve(String name, Type type, NumExpr input, NumExpr horizontalRange, NumExpr[] nodes, ChainNode[] chain) {
        this.name = name;
        this.type = type;
        this.input = input;
        this.horizontalRange = horizontalRange;
        this.nodes = nodes;
        this.chain = chain;
        // Scratch buffers are sized once, so evaluation never allocates. This means an instance is
        // not safe to evaluate from several threads at once.
        this.values = new double[nodes == null ? 0 : nodes.length];
        int stops = chain == null ? 0 : chain.length;
        this.chainLeft = new double[stops];
        this.chainRight = new double[stops];
        this.chainLeftSlope = new double[stops];
        this.chainRightSlope = new double[stops];
    }

    public String name() {
        return name;
    }

    public Type type() {
        return type;
    }

    public NumExpr input() {
        return input;
    }

    public NumExpr horizontalRange() {
        return horizontalRange;
    }

    public int nodeCount() {
        // Exactly one of nodes and chain is non-null.
        return nodes == null ? chain.length : nodes.length;
    }

    /** Scope slot of the curve's variable, resolved on first {@link #apply}. */
    private int slot = -1;

    /** Evaluates the curve and stores the result in the scope variable named after it. */
    public double apply(MolangScope scope) {
        // The slot is cached after the first scope. That assumes every later scope gives the name
        // the same slot.
        if (slot < 0) slot = scope.slot(0, name);
        double value = evaluate(scope);
        scope.set(0, slot, value);
        return value;
    }

    public double evaluate(MolangScope scope) {
        double range = horizontalRange.eval(scope);
        double raw = input.eval(scope);
        // A zero or NaN range, or a NaN ratio, sends t to 0. The result is then clamped to 0..1,
        // so the input 5 over a range of 10 gives 0.5.
        double t = range == 0.0 || Double.isNaN(range) ? 0.0 : raw / range;
        if (Double.isNaN(t)) {
            t = 0.0;
        }
        t = Math.max(0.0, Math.min(1.0, t));
        return switch (type) {
            case LINEAR -> linear(scope, t);
            case BEZIER -> bezier(scope, t);
            case CATMULL_ROM -> catmullRom(scope, t);
            case BEZIER_CHAIN -> bezierChain(scope, t);
        };
    }

    private void loadNodes(MolangScope scope) {
        for (int i = 0; i < nodes.length; i++) {
            values[i] = nodes[i].eval(scope);
        }
    }

    private double linear(MolangScope scope, double t) {
        loadNodes(scope);
        if (values.length == 1) {
            return values[0];
        }
        // Example: 3 nodes at t = 0.75 gives s = 1.5, which blends values[1] and values[2]
        // halfway. At t = 1, the last node is returned.
        double s = t * (values.length - 1);
        int i = (int) Math.floor(s);
        if (i >= values.length - 1) {
            return values[values.length - 1];
        }
        double f = s - i;
        return values[i] + (values[i + 1] - values[i]) * f;
    }

    private double bezier(MolangScope scope, double t) {
        // Exactly four control values are read here, and fewer than four throws an index
        // exception.
        loadNodes(scope);
        double u = 1.0 - t;
        return u * u * u * values[0]
                + 3.0 * u * u * t * values[1]
                + 3.0 * u * t * t * values[2]
                + t * t * t * values[3];
    }

    private double catmullRom(MolangScope scope, double t) {
        loadNodes(scope);
        // N values give N-3 segments, and the endpoints serve only as tangent guides. At least
        // four values are needed; with exactly four, i is 0 and t is used as is.
        int segments = values.length - 3;
        double s = t * segments;
        int i = (int) Math.floor(s);
        if (i > segments - 1) {
            i = segments - 1;
        }
        if (i < 0) {
            i = 0;
        }
        double f = s - i;
        double p0 = values[i];
        double p1 = values[i + 1];
        double p2 = values[i + 2];
        double p3 = values[i + 3];
        double f2 = f * f;
        double f3 = f2 * f;
        return 0.5 * (2.0 * p1
                + (-p0 + p2) * f
                + (2.0 * p0 - 5.0 * p1 + 4.0 * p2 - p3) * f2
                + (-p0 + 3.0 * p1 - 3.0 * p2 + p3) * f3);
    }

    /**
     * Hermite between adjacent stops — each segment interpolates from the right value/slope of
     * its start stop to the left value/slope of its end stop, slopes scaled by segment length.
     */
    private double bezierChain(MolangScope scope, double t) {
        for (int i = 0; i < chain.length; i++) {
            ChainNode node = chain[i];
            chainLeft[i] = node.leftValue().eval(scope);
            chainRight[i] = node.rightValue().eval(scope);
            chainLeftSlope[i] = node.leftSlope().eval(scope);
            chainRightSlope[i] = node.rightSlope().eval(scope);
        }
        if (chain.length == 1) {
            return chainRight[0];
        }
        if (t <= chain[0].time()) {
            return chainRight[0];
        }
        if (t >= chain[chain.length - 1].time()) {
            return chainLeft[chain.length - 1];
        }
        int i = 0;
        // Stops must be sorted by time. The scan finds the segment whose start is at or before t.
        while (i < chain.length - 2 && t >= chain[i + 1].time()) {
            i++;
        }
        double t0 = chain[i].time();
        double t1 = chain[i + 1].time();
        double h = t1 - t0;
        // Two stops at the same time make a step, and the right value is held to avoid dividing by
        // zero.
        if (h <= 0.0) {
            return chainRight[i];
        }
        double s = (t - t0) / h;
        double p0 = chainRight[i];
        double p1 = chainLeft[i + 1];
        // Slopes are per unit of t, so they are multiplied by the segment length h to become
        // Hermite tangents over s in 0..1.
        double m0 = chainRightSlope[i] * h;
        double m1 = chainLeftSlope[i + 1] * h;
        double s2 = s * s;
        double s3 = s2 * s;
        return (2.0 * s3 - 3.0 * s2 + 1.0) * p0
                + (s3 - 2.0 * s2 + s) * m0
                + (-2.0 * s3 + 3.0 * s2) * p1
                + (s3 - s2) * m1;
    }

    @Override
    public String toString() {
        return "curve " + name + " (" + type + ", " + nodeCount() + " nodes)";
    }
}
