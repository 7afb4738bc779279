package dev.dorlavio.client.video;

import dev.dorlavio.client.DorlavioClient;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Locale;

/**
 * Best-effort hardware read. The GPU info is reflective — a renderer without
 * it simply yields an unknown GPU, and probe failure is only logged.
 *
 * System RAM is probed via the com.sun operating-system bean where present,
 * and omitted from the summary when unknown. The tier is a heuristic from
 * what we can read.
 */
public final class HardwareProbe {

    public enum Tier {
        LOW("Low"), MID("Mid"), HIGH("High");
        public final String label;
        Tier(String label) { this.label = label; }
    }

    private static HardwareProbe instance;

    public final String gpuName;       // cleaned; "" when unavailable
    public final boolean gpuKnown;     // we actually read a name
    public final int cores;            // logical processors
    public final long systemRamGib;    // GiB, or 0 when unknown
    public final Tier tier;
    public final String backendName;   // "" when unavailable

    public static HardwareProbe get() {
        // This lazy singleton is not synchronized. Concurrent first calls may each probe, and the
        // last one assigned wins.
        if (instance == null) instance = new HardwareProbe();
        return instance;
    }

    private HardwareProbe() {
        String name = "";
        String backend = "";
        boolean discrete = false;
        boolean known = false;
        try {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem");
            // A null device, meaning the renderer is not up yet, leaves every GPU field unknown
            // without logging.
            Object device = renderSystem.getMethod("tryGetDevice").invoke(null);
            if (device != null) {
                Object info = device.getClass().getMethod("getDeviceInfo").invoke(device);
                name = clean((String) info.getClass().getMethod("name").invoke(info));
                Object type = info.getClass().getMethod("type").invoke(info);
                discrete = "DISCRETE".equals(String.valueOf(type));
                known = !name.isEmpty();
                try {
                    // The backend name is looked up separately, so a renderer without it still
                    // keeps the GPU name and type.
                    backend = String.valueOf(info.getClass().getMethod("backendName").invoke(info));
                } catch (Throwable ignored) {
                    backend = "";
                }
            }
        } catch (Throwable t) {
            DorlavioClient.LOGGER.info("Dorlavio video: no GPU info on this drop ({})", t.toString());
        }
        this.gpuName = name;
        this.gpuKnown = known;
        this.backendName = backend;
        this.cores = Runtime.getRuntime().availableProcessors();
        this.systemRamGib = probeSystemRamGib();
        // The discrete flag feeds only the tier and the log and is not kept as a field.
        this.tier = classify(name, discrete, known, cores, systemRamGib);
        DorlavioClient.LOGGER.info("Dorlavio video: hardware probe — gpu='{}' discrete={} backend='{}' cores={} ram={}GiB -> {} tier",
                name, discrete, backend.isEmpty() ? "unknown" : backend,
                cores, systemRamGib, tier.label);
    }

    /** True only when the reported backend is Vulkan. */
    public boolean vulkanActive() {
        return "Vulkan".equalsIgnoreCase(backendName);
    }

    /** One single line: GPU · cores · RAM · tier. */
    public String summary() {
        StringBuilder out = new StringBuilder();
        out.append(gpuKnown ? gpuName : "Unknown GPU");
        out.append(" · ").append(cores).append(" threads");
        if (systemRamGib > 0) out.append(" · ").append(systemRamGib).append(" GB");
        out.append(" · ").append(tier.label).append(" tier");
        return out.toString();
    }

    /** Physical RAM in GiB via the com.sun bean where it exists; 0 = unknown. */
    private static long probeSystemRamGib() {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            if (!(os instanceof com.sun.management.OperatingSystemMXBean sun)) return 0;
            // Rounded to the nearest GiB, so for example 15.6 GiB reports as 16.
            return Math.round(sun.getTotalMemorySize() / (1024.0 * 1024.0 * 1024.0));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The tier heuristic — pure in its inputs so it is testable without a GPU.
     * Start from the GPU class; RAM below 8 GiB deflates the tier. Unknown
     * inputs deflate toward LOW.
     */
    static Tier classify(String gpu, boolean discrete, boolean known, int cores, long ramGib) {
        // With an unknown GPU the text is blank, so none of the name patterns can match.
        String u = known ? gpu.toUpperCase(Locale.ROOT) : "";
        boolean strongGpu = u.matches(".*\\bRTX ?\\d{4}.*")
                || u.matches(".*\\bRX ?[5-9]\\d{3}\\b.*")
                || u.matches(".*\\bARC[ (]+[AB]\\d{3}.*")
                || u.matches(".*\\bRADEON (PRO )?W\\d{4}.*");
        boolean midGpu = u.matches(".*\\bGTX ?\\d{3,4}.*")
                || u.matches(".*\\bRX ?\\d{3}\\b.*")
                || u.matches(".*\\bQUADRO\\b.*");
        boolean integrated = u.contains("UHD") || u.contains("HD GRAPHICS")
                || u.contains("IRIS") || u.contains("VEGA")
                || u.contains("RADEON GRAPHICS") || u.contains("RADEON(TM) GRAPHICS");
        // Unknown RAM (0) is not treated as low.
        boolean lowRam = ramGib > 0 && ramGib < 8;
        // Unknown RAM still lets a machine with 8 or more cores count as big.
        boolean bigMachine = cores >= 8 && (ramGib == 0 || ramGib >= 16);

        Tier tier;
        if (strongGpu && !lowRam) tier = Tier.HIGH;
        else if (strongGpu || midGpu || (discrete && !integrated)) tier = lowRam ? Tier.LOW : Tier.MID;
        else if (known && integrated) tier = Tier.LOW;
        else tier = (bigMachine && !lowRam) ? Tier.MID : Tier.LOW; // unknown → safe
        return tier;
    }

    /** Drop the suffix some drivers append after a slash
     * ("NVIDIA GeForce RTX 3060/PCIe/SSE2" → "NVIDIA GeForce RTX 3060"). */
    private static String clean(String s) {
        if (s == null) return "";
        int cut = s.indexOf('/');
        // A slash at index 0 is not cut, so the whole string is kept.
        return (cut > 0 ? s.substring(0, cut) : s).trim();
    }
}
