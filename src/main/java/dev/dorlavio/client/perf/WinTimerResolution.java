package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Locale;

/**
 * <b>Windows timer resolution:</b> calls {@code timeBeginPeriod(1)} from {@code winmm} to raise
 * the system timer resolution to 1 ms, and registers a shutdown hook that calls the matching
 * {@code timeEndPeriod(1)}.
 *
 * <p>No-op on other operating systems (guarded by {@code os.name}). Failure is logged and
 * otherwise harmless: the default resolution simply stays in place.
 */
public final class WinTimerResolution {

    /**
     * Stays null off Windows or on link failure; restore is only registered once active is true,
     * so it never calls a null handle.
     */
    private static MethodHandle timeEndPeriod; // set by init() on Windows once winmm is linked
    private static volatile boolean active;

    private WinTimerResolution() {}

    /** Raise the Windows system timer resolution to 1 ms. No-op off Windows. Call once, early. */
    public static void init() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Substring test on the lowercased name; Locale.ROOT keeps the lowercasing independent of
        // the user locale.
        if (!os.contains("win")) return;
        try {
            Linker linker = Linker.nativeLinker();
            SymbolLookup winmm = SymbolLookup.libraryLookup("winmm", Arena.global());
            // Both functions take and return a 32-bit unsigned int, mapped to JAVA_INT.
            FunctionDescriptor uintToUint = FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT);
            MethodHandle begin = linker.downcallHandle(
                    (MemorySegment) winmm.find("timeBeginPeriod").orElseThrow(), uintToUint);
            timeEndPeriod = linker.downcallHandle(
                    (MemorySegment) winmm.find("timeEndPeriod").orElseThrow(), uintToUint);
            // invokeExact needs the cast to int to match the descriptor's int return exactly, or
            // it throws.
            int rc = (int) begin.invokeExact(1);
            // Only on success is the shutdown hook registered, so timeEndPeriod is called only to
            // balance a granted timeBeginPeriod.
            active = (rc == 0); // TIMERR_NOERROR
            if (active) {
                Runtime.getRuntime().addShutdownHook(new Thread(WinTimerResolution::restore, "dorlavio-timer-restore"));
                DorlavioClient.LOGGER.info("Dorlavio: Windows timer resolution raised to 1 ms");
            } else {
                DorlavioClient.LOGGER.warn("Dorlavio: timeBeginPeriod(1) refused (rc={})", rc);
            }
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: could not raise timer resolution", t);
        }
    }

    /** Matching {@code timeEndPeriod(1)} at shutdown. Runs at most once, never throws. */
    private static void restore() {
        if (!active) return;
        // Cleared before the call so a second invocation returns early.
        active = false;
        try { int rc = (int) timeEndPeriod.invokeExact(1); }
        catch (Throwable ignored) {}
    }
}
