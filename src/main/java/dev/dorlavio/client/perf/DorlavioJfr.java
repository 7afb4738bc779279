package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import jdk.jfr.consumer.RecordingStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

/**
 * In-process JFR telemetry. A {@link RecordingStream} pushes live events to handlers
 * that keep a handful of atomic rollups: GC pauses, VM operations, JIT compilation,
 * deoptimizations, allocation stalls and monitor contention.
 * <p>
 * If JFR cannot be started, {@link #init()} logs an unavailable warning instead of
 * crashing the client.
 */
public final class DorlavioJfr {

    private static final AtomicLong GC_PAUSE_NANOS = new AtomicLong();
    private static final AtomicLong GC_PAUSE_COUNT = new AtomicLong();
    private static final AtomicLong VM_OP_NANOS = new AtomicLong();
    private static final AtomicLong COMPILE_NANOS = new AtomicLong();
    private static final AtomicLong DEOPT_COUNT = new AtomicLong();
    private static final AtomicLong ALLOC_STALL_COUNT = new AtomicLong();
    private static final AtomicLong MONITOR_WAIT_NANOS = new AtomicLong();

    private static volatile boolean running;

    private DorlavioJfr() {}

    public static void init() {
        try {
            // Any failure while building or starting the stream lands in the catch below and only
            // logs, leaving running false.
            RecordingStream stream = new RecordingStream();
            // GC pauses at every threshold - each one is a hitch.
            stream.enable("jdk.GCPhasePause").withThreshold(Duration.ZERO);
            // VM operations only from 1ms.
            stream.enable("jdk.ExecuteVMOperation").withThreshold(Duration.ofMillis(1));
            // JIT compilations only from 2ms.
            stream.enable("jdk.Compilation").withThreshold(Duration.ofMillis(2));
            // Every deoptimization is counted.
            stream.enable("jdk.Deoptimization");
            // ZGC allocation stalls at every threshold.
            stream.enable("jdk.ZAllocationStall").withThreshold(Duration.ZERO);
            // Lock contention is the canonical cross-thread stall.
            stream.enable("jdk.JavaMonitorEnter").withThreshold(Duration.ofMillis(2));

            // Handlers run on the stream's thread, so the totals are atomics that snapshot() can
            // read from any thread.
            stream.onEvent("jdk.GCPhasePause", event -> {
                GC_PAUSE_NANOS.addAndGet(event.getDuration().toNanos());
                GC_PAUSE_COUNT.incrementAndGet();
            });
            stream.onEvent("jdk.ExecuteVMOperation", event ->
                    VM_OP_NANOS.addAndGet(event.getDuration().toNanos()));
            stream.onEvent("jdk.Compilation", event ->
                    COMPILE_NANOS.addAndGet(event.getDuration().toNanos()));
            stream.onEvent("jdk.Deoptimization", event -> DEOPT_COUNT.incrementAndGet());
            stream.onEvent("jdk.ZAllocationStall", event -> ALLOC_STALL_COUNT.incrementAndGet());
            stream.onEvent("jdk.JavaMonitorEnter", event ->
                    MONITOR_WAIT_NANOS.addAndGet(event.getDuration().toNanos()));

            // With reuse on, handlers must not keep event objects; these ones only read a duration
            // or count.
            stream.setReuse(true); // event objects may be reused between callbacks
            stream.setOrdered(false);
            stream.setMaxSize(16L * 1024 * 1024); // 16MB cap on retained stream data

            stream.startAsync();
            // Set only after startAsync returns, so running() is true only once the stream has
            // started.
            running = true;
            // Closing runs on its own daemon thread so that game shutdown never waits on the
            // stream.
            ClientLifecycleEvents.CLIENT_STOPPING.register((ClientLifecycleEvents.ClientStopping) mc -> {
                // Never block game exit on closing the stream.
                Thread closer = new Thread(stream::close, "dorlavio-jfr-close");
                closer.setDaemon(true);
                closer.start();
            });
            DorlavioClient.LOGGER.info("Dorlavio: in-process JFR telemetry running");
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: JFR telemetry unavailable ({})", t.toString());
        }
    }

    public static boolean running() {
        return running;
    }

    /**
     * Cumulative counters since init. Deltas over a fixed window are the useful
     * reading.
     */
    public record Snapshot(
            long gcPauseCount,
            double gcPauseTotalMs,
            double vmOpTotalMs,
            double compileTotalMs,
            long deoptCount,
            long allocationStallCount,
            double monitorWaitTotalMs) {

        /**
         * Subtracting an earlier snapshot gives the activity within that window.
         */
        public Snapshot minus(Snapshot base) {
            return new Snapshot(
                    gcPauseCount - base.gcPauseCount,
                    gcPauseTotalMs - base.gcPauseTotalMs,
                    vmOpTotalMs - base.vmOpTotalMs,
                    compileTotalMs - base.compileTotalMs,
                    deoptCount - base.deoptCount,
                    allocationStallCount - base.allocationStallCount,
                    monitorWaitTotalMs - base.monitorWaitTotalMs);
        }
    }

    public static Snapshot snapshot() {
        // The seven counters are read one after another without a lock, so a snapshot can straddle
        // an event that is arriving.
        return new Snapshot(
                GC_PAUSE_COUNT.get(),
                GC_PAUSE_NANOS.get() / 1e6,
                VM_OP_NANOS.get() / 1e6,
                COMPILE_NANOS.get() / 1e6,
                DEOPT_COUNT.get(),
                ALLOC_STALL_COUNT.get(),
                MONITOR_WAIT_NANOS.get() / 1e6);
    }
}
