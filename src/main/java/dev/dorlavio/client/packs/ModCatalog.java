package dev.dorlavio.client.packs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Curated mod data: the bundled slug table and the known conflict list.
 */
public final class ModCatalog {

    private ModCatalog() {}

    /** Modrinth slug → normalized token a jar file name of that mod contains. */
    private static final Map<String, String> CURATED = Map.ofEntries(
            Map.entry("3dskinlayers", "skinlayers3d"),
            Map.entry("appleskin", "appleskin"),
            Map.entry("chat-heads", "chatheads"),
            Map.entry("continuity", "continuity"),
            Map.entry("creativecore", "creativecore"),
            Map.entry("distanthorizons", "distanthorizons"),
            Map.entry("dynamic-fps", "dynamicfps"),
            Map.entry("entityculling", "entityculling"),
            Map.entry("fabric-api", "fabricapi"),
            Map.entry("ferrite-core", "ferritecore"),
            Map.entry("first-person-model", "firstpersonfabric"),
            Map.entry("immediatelyfast", "immediatelyfast"),
            Map.entry("iris", "irisfabric"),
            Map.entry("itemphysic-lite", "itemphysiclite"),
            Map.entry("jade", "jademc"),
            Map.entry("journeymap", "journeymap"),
            Map.entry("krypton", "krypton"),
            Map.entry("lambdynamiclights", "lambdynamiclights"),
            Map.entry("lithium", "lithiumfabric"),
            Map.entry("modmenu", "modmenu"),
            Map.entry("mouse-tweaks", "mousetweaks"),
            Map.entry("mouse-wheelie", "mousewheelie"),
            Map.entry("no-chat-reports", "nochatreports"),
            Map.entry("not-enough-animations", "notenoughanimations"),
            Map.entry("presence-footsteps", "presencefootsteps"),
            Map.entry("shulkerboxtooltip", "shulkerboxtooltip"),
            Map.entry("sodium", "sodiumfabric"),
            Map.entry("sound-physics-remastered", "soundphysicsremastered"),
            Map.entry("xaeros-minimap", "xaerominimap"),
            Map.entry("xaeros-world-map", "xaeroworldmap")
    );

    /** A filename carrying this token is Dorlavio's own jar. */
    private static final String DORLAVIO_JAR_TOKEN = "pallasmod";

    /** A known-bad installed combination: both ids installed warns. */
    public record Conflict(List<String> mods, String reason) {}

    /** Curated conflict data. */
    public static final List<Conflict> CONFLICTS = List.of(
            new Conflict(
                    List.of("xaeros-minimap", "journeymap"),
                    "Both are full map suites — running them together means two minimaps and two waypoint systems on screen."),
            new Conflict(
                    List.of("xaeros-world-map", "journeymap"),
                    "JourneyMap already includes a full world map — Xaero's World Map next to it just draws the same map twice."),
            new Conflict(
                    List.of("mouse-tweaks", "mouse-wheelie"),
                    "Both rebind the scroll wheel and drag actions in your inventory, so they fight over the same clicks."));

    /** The slugs of the curated table. */
    public static Set<String> bundledSlugs() {
        return CURATED.keySet();
    }

    /** Whether {@code slug} is part of the curated table. */
    public static boolean isBundled(String slug) {
        return slug != null && CURATED.containsKey(slug);
    }

    /** The curated slug a filename names via its token substring, or
     *  {@code null}. Dorlavio's own jar yields {@code "dorlavio"} before any
     *  CURATED lookup. */
    public static String curatedSlug(String filename) {
        String n = normalize(filename);
        // Checked first so Dorlavio's own jar is never reported as a curated mod whose token it
        // happens to contain.
        if (n.contains(DORLAVIO_JAR_TOKEN)) return "dorlavio";
        for (Map.Entry<String, String> e : CURATED.entrySet()) {
            if (n.contains(e.getValue())) return e.getKey();
        }
        return null;
    }

    /** Conflict descriptions for {@code slug} given the installed id set —
     *  empty when nothing conflicts. */
    public static List<String> conflictReasons(String slug, Set<String> present) {
        List<String> out = new ArrayList<>();
        for (Conflict c : CONFLICTS) {
            // Slugs are compared exactly, so they must match the ids used in the installed set.
            if (!c.mods().contains(slug)) continue;
            for (String other : c.mods()) {
                // break adds each conflict's reason at most once, even when several partners are
                // installed.
                if (!other.equals(slug) && present.contains(other)) { out.add(c.reason()); break; }
            }
        }
        return out;
    }

    /** Lowercase, keeping only letters and digits. */
    static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Locale.ROOT keeps lowercasing independent of the system locale. A null filename throws
        // here.
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }
}
