package dev.dorlavio.client.avatar;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangLibrary;
import dev.dorlavio.client.molang.MolangLog;
import dev.dorlavio.client.molang.MolangParseException;
import dev.dorlavio.client.molang.MolangParser;
import dev.dorlavio.client.molang.MolangScope;
import dev.dorlavio.client.molang.MolangSymbols;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The compiled avatar scripts: the function library and the controller, parsed against one shared
 * symbol table, plus the mapping from query slots to {@link AvatarQuery} ordinals.
 *
 * <p>If the library or controller fails to parse, it is disabled with a warning instead of being
 * installed half-defined.
 */
public final class AvatarScripts {
    /** The packaged function library. */
    public static final String LIB_RESOURCE = "/assets/cinder/molang/lib.molang";
    /** The packaged avatar controller. */
    public static final String CONTROLLER_RESOURCE = "/assets/cinder/molang/controller.molang";

    /** Number of {@code tick_step} context slots. */
    public static final int TICK_STEPS = 11;

    private final MolangParser parser;
    private final MolangExpr controller;
    private final boolean libraryLoaded;
    private final boolean controllerLoaded;
    private final int[] queryIndex;

    private static final class SharedHolder {
        /**
         * The holder class loads the scripts lazily, on the first call to shared(), and only once;
         * the JVM's class initialization makes this thread-safe.
         */
        private static final AvatarScripts INSTANCE = load();
    }

    private AvatarScripts(MolangParser parser, MolangExpr controller, boolean libraryLoaded,
        boolean controllerLoaded) {
        this.parser = parser;
        this.controller = controller;
        this.libraryLoaded = libraryLoaded;
        this.controllerLoaded = controllerLoaded;
        this.queryIndex = bindQueries(parser.symbols());
    }

    /** The shared instance, loaded on first use. */
    public static AvatarScripts shared() {
        return SharedHolder.INSTANCE;
    }

    /** Load the scripts from the classpath. Missing or unreadable resources are read as empty. */
    public static AvatarScripts load() {
        return of(MolangParser.defaultParser(),
            read(LIB_RESOURCE), read(CONTROLLER_RESOURCE));
    }

    /**
     * Parse + compile the library and controller against {@code parser}'s symbol table. Both are first
     * checked on a scratch parser and only installed into {@code parser} if they parse; a failing
     * library also disables the controller.
     */
    public static AvatarScripts of(MolangParser parser, String library, String controller) {
        boolean libOk = false;
        boolean controllerOk = false;
        try {
            // Scratch validates the library AND the controller before the real parser is mutated.
            MolangParser scratch = new MolangParser(new MolangSymbols(), MolangLibrary.standard());
            registerJavaFunctions(scratch);
            scratch.defineFunctions(library);
            libOk = true;
            // Runs only after the library defines its functions, because the controller may call
            // them.
            scratch.compile(controller);
            controllerOk = true;
        } catch (MolangParseException e) {
            MolangLog.warnOnce("avatar-scripts:" + (libOk ? "controller" : "library"),
                "Dorlavio avatar: " + (libOk ? CONTROLLER_RESOURCE : LIB_RESOURCE)
                    + " failed to parse — " + e.getMessage() + " (line " + e.line()
                    + ", column " + e.column() + "). "
                    + (libOk ? "Controller disabled" : "Function library and controller disabled")
                    + " for this session.");
        } catch (Throwable t) {
            // An OutOfMemoryError is thrown again; every other failure disables the part that
            // failed.
            if (t instanceof OutOfMemoryError) throw t;
            MolangLog.warnOnce("avatar-scripts:broken:" + (libOk ? "controller" : "library"),
                "Dorlavio avatar: " + (libOk ? CONTROLLER_RESOURCE : LIB_RESOURCE)
                    + " is unusable — " + t + ". "
                    + (libOk ? "Controller disabled" : "Function library and controller disabled")
                    + " for this session.");
            // The flags are reset because a non-parse failure leaves it unclear which step got
            // past.
            libOk = false;
            controllerOk = false;
        }
        // Install on the real parser only what passed the scratch check.
        registerJavaFunctions(parser);
        if (libOk) parser.defineFunctions(library);
        MolangExpr compiled = MolangExpr.ZERO;
        if (libOk && controllerOk) {
            // Compiled again on the real parser, so its slots match the scopes that newScope()
            // creates.
            compiled = parser.compile(controller);
        }
        boolean controllerReady = controllerOk && libOk;
        return new AvatarScripts(parser, compiled, libOk, controllerReady);
    }

    /** Read a classpath resource as UTF-8, or "" with a once-warning when it's missing/unreadable. */
    static String read(String resource) {
        try (InputStream in = AvatarScripts.class.getResourceAsStream(resource)) {
            if (in == null) {
                MolangLog.warnOnce("avatar-scripts:missing:" + resource,
                    "Dorlavio avatar: resource " + resource + " is missing from the jar");
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            MolangLog.warnOnce("avatar-scripts:io:" + resource,
                "Dorlavio avatar: resource " + resource + " could not be read — " + e);
            return "";
        }
    }

    /** Registers {@code dorlavio.tick_step(i)}, which reads context slot {@code tick_step<i>} with the
     *  index clamped to the {@link #TICK_STEPS} slots. The slots are bound once per parser. */
    private static void registerJavaFunctions(MolangParser parser) {
        MolangSymbols symbols = parser.symbols();
        // The slots are found here, once, so the function does no name lookups when it runs.
        int[] stepSlots = new int[TICK_STEPS];
        for (int i = 0; i < TICK_STEPS; i++) {
            // 1 = the context namespace
            stepSlots[i] = symbols.slot(1, "tick_step" + i);
        }
        parser.library().register("dorlavio.tick_step", 1, 1, false,
            (scope, args, base, count) -> {
                // Rounds down and clamps to the ends, so an index of 2.7 reads slot 2 and 15 reads
                // slot 10.
                int index = (int) Math.floor(args[base]);
                if (index < 0) index = 0;
                else if (index >= TICK_STEPS) index = TICK_STEPS - 1;
                return scope.get(1, stepSlots[index]);
            });
    }

    /** Map each query-name slot to its query's ordinal; every other slot maps to -1. */
    private static int[] bindQueries(MolangSymbols symbols) {
        int highest = -1;
        for (AvatarQuery query : AvatarQuery.all()) {
            for (String name : query.names()) {
                // 5 = the query namespace
                highest = Math.max(highest, symbols.slot(5, name));
            }
        }
        // Sized to at least COUNT and to cover the highest query slot, so every alias's slot is in
        // range.
        int[] map = new int[Math.max(highest + 1, AvatarQuery.COUNT)];
        Arrays.fill(map, -1);
        for (AvatarQuery query : AvatarQuery.all()) {
            for (String name : query.names()) {
                map[symbols.slot(5, name)] = query.ordinal();
            }
        }
        return map;
    }

    public MolangParser parser() { return parser; }

    public MolangExpr controller() { return controller; }

    public MolangScope newScope() { return parser.newScope(); }

    public MolangExpr compile(String source) { return parser.compile(source); }

    /** Whether the function library parsed and was installed. */
    public boolean libraryLoaded() { return libraryLoaded; }

    /** Whether the controller parsed and was compiled. */
    public boolean controllerLoaded() { return controllerLoaded; }

    /** Query ordinal for a slot, or -1 when no query maps to it. */
    public int queryIndex(int slot) {
        // Slots outside the array, including negative ones, read as "no query" instead of raising
        // an error.
        return slot >= 0 && slot < queryIndex.length ? queryIndex[slot] : -1;
    }

    /** Interned {@code c.*} context slot for a variable name. */
    public int contextSlot(String name) {
        return parser.symbols().slot(1, name);
    }
}
