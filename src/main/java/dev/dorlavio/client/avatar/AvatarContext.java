package dev.dorlavio.client.avatar;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangLog;
import dev.dorlavio.client.molang.MolangQueryResolver;
import dev.dorlavio.client.molang.MolangScope;

import java.util.random.RandomGenerator;

/**
 * One avatar's MoLang runtime: a reused {@link MolangScope}, this entity's query source, and the
 * controller's variables.
 *
 * <p>{@link #tick} advances the game-tick clocks, resamples the queries and runs the controller;
 * {@link #beginFrame} then writes the partial-tick clocks for rendering.
 */
public final class AvatarContext implements MolangQueryResolver {
    /** Seconds per game tick. */
    public static final double TICK_SECONDS = 0.05;

    private final AvatarScripts scripts;
    private final MolangScope scope;
    /**
     * Indexed by AvatarQuery ordinal; the queries source fills it and the scope reads it through
     * query(int).
     */
    private final double[] values = new double[AvatarQuery.COUNT];
    private AvatarQueries queries;

    private long ticks;
    private long animStartTick;
    /**
     * Starts at one tick, so delta_time reads 0.05 s before the first tick.
     */
    private double lastDeltaTicks = 1.0;

    private boolean preview;
    /** A throwing controller is logged once and never re-run. */
    private boolean controllerFailed;

    /** Eviction stamp owned by {@link AvatarContexts}; 0 = just created. */
    long seenStamp;

    public AvatarContext(AvatarScripts scripts, AvatarQueries queries) {
        this.scripts = scripts;
        this.queries = queries == null ? AvatarQueries.NONE : queries;
        this.scope = scripts.newScope();
        scope.setQueryResolver(this);
        // These two slots start at their "no data" values rather than 0; a source that never
        // writes them keeps these.
        values[AvatarQuery.LAST_DAMAGED.ordinal()] = AvatarQuery.NEVER;
        values[AvatarQuery.BIOME.ordinal()] = -1;
        // Clocks are written right away so life_time and anim_time read 0 before the first tick.
        writeClocks(0f);
    }

    /** One game tick: resample the queries, advance the clocks, run the controller. */
    public void tick() {
        tick(1);
    }

    /**
     * Advances {@code elapsedTicks} game ticks at once (at least 1): the queries are sampled and the
     * controller is run once, with the delta time covering all elapsed ticks.
     */
    public void tick(int elapsedTicks) {
        // Zero or a negative count still counts as one tick, so the clocks always move forward.
        int steps = Math.max(1, elapsedTicks);
        queries.sample(values);
        ticks += steps;
        lastDeltaTicks = steps;
        // The flag is set again after sampling because the sample may overwrite the preview slot.
        if (preview) values[AvatarQuery.IS_IN_PREVIEW_MODEL.ordinal()] = 1.0;
        // The partial tick is 0 here, so the controller sees clocks at whole ticks; beginFrame
        // adds the fraction for rendering.
        writeClocks(0f);
        evalController();
    }

    /** Runs the compiled controller against {@link #scope}, unless there is none or it threw before. */
    private void evalController() {
        MolangExpr controller = scripts.controller();
        // ZERO marks "no controller" (a script that failed to load); a controller that threw is
        // skipped from then on.
        if (controller == MolangExpr.ZERO || controllerFailed) return;
        try {
            controller.eval(scope);
        } catch (RuntimeException e) {
            controllerFailed = true;
            MolangLog.warnOnce("avatar-controller:eval", "Dorlavio avatar: the controller script threw — "
                    + e + "; smoothed c.* variables are frozen for this avatar.");
        }
    }

    private void writeClocks(float partial) {
        double now = ticks + partial;
        values[AvatarQuery.LIFE_TIME.ordinal()] = now * TICK_SECONDS;
        // Example: at tick 40 with animStartTick 30 and partial 0.5, anim_time = 10.5 × 0.05 =
        // 0.525 s.
        values[AvatarQuery.ANIM_TIME.ordinal()] = (now - animStartTick) * TICK_SECONDS;
        // After a tick(3) catch-up, delta_time is 0.15 s until the next tick.
        values[AvatarQuery.DELTA_TIME.ordinal()] = lastDeltaTicks * TICK_SECONDS;
    }

    /**
     * Writes this frame's clocks for the given partial tick, clamped to [0, 1]. Call once per frame
     * before evaluating expressions.
     */
    public void beginFrame(float partialTick) {
        // Limits the partial tick to the range 0 to 1, so the clocks never reach back before the
        // current tick or past the next one.
        float partial = partialTick < 0f ? 0f : Math.min(partialTick, 1f);
        writeClocks(partial);
    }

    /** Evaluate an expression in this avatar's scope. A null expression evaluates to 0. */
    public double eval(MolangExpr expr) {
        return expr == null ? 0.0 : expr.eval(scope);
    }

    /** {@link #beginFrame(float)} then {@link #eval(MolangExpr)}. */
    public double eval(MolangExpr expr, float partialTick) {
        beginFrame(partialTick);
        return eval(expr);
    }

    public MolangScope scope() { return scope; }

    public AvatarScripts scripts() { return scripts; }

    /** Current value of a query. */
    public double query(AvatarQuery query) { return values[query.ordinal()]; }

    /** Reads a {@code c.*} context variable. */
    public double contextValue(String name) { return scope.context(name); }

    public void setContextValue(String name, double value) { scope.setContext(name, value); }

    public double variable(String name) { return scope.variable(name); }

    public void setVariable(String name, double value) { scope.setVariable(name, value); }

    public void setOption(String name, double value) { scope.setOption(name, value); }

    public double option(String name) { return scope.option(name); }

    public void setQueries(AvatarQueries queries) {
        this.queries = queries == null ? AvatarQueries.NONE : queries;
    }

    public AvatarQueries queries() { return queries; }

    public void setPreview(boolean preview) {
        this.preview = preview;
        values[AvatarQuery.IS_IN_PREVIEW_MODEL.ordinal()] = preview ? 1.0 : 0.0;
    }

    public boolean isPreview() { return preview; }

    /** Replaces the scope's random generator. */
    public void setRandom(RandomGenerator random) { scope.setRandom(random); }

    // -- MolangQueryResolver ---------------------------------------------------------------

    @Override
    public double query(int nameId) {
        int index = scripts.queryIndex(nameId);
        // A slot that maps to no query reads 0 instead of raising an error.
        return index < 0 ? 0.0 : values[index];
    }

    @Override
    public boolean knows(int nameId) { return scripts.queryIndex(nameId) >= 0; }

    /** Reads the {@code tick_step} context slot for {@code stepsAgo}, clamped to the available steps. */
    public double tickStep(int stepsAgo) {
        // For example, with 11 steps, stepsAgo 20 reads tick_step10 and -3 reads tick_step0.
        int n = Math.max(0, Math.min(stepsAgo, AvatarScripts.TICK_STEPS - 1));
        // 1 = the context namespace
        return scope.get(1, scripts.contextSlot("tick_step" + n));
    }

    /** Game ticks this context has advanced. */
    public long tickCount() { return ticks; }

    /** query.life_time in seconds. */
    public double lifeTimeSeconds() { return values[AvatarQuery.LIFE_TIME.ordinal()]; }

    /** Restarts {@code query.anim_time} from the current tick. */
    public void restartAnimTime() {
        animStartTick = ticks;
        writeClocks(0f);
    }
}
