// Stand-in for Fabric Loader's version type: not the real loader. Versions compare by their
// dot-separated numeric parts; anything after '-' or '+' is ignored.
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();

    static Version parse(String text) {
        return new Version() {
            @Override
            public String getFriendlyString() {
                return text;
            }

            @Override
            public int compareTo(Version other) {
                int[] a = parts(text);
                int[] b = parts(other.getFriendlyString());
                for (int i = 0; i < Math.max(a.length, b.length); i++) {
                    int x = i < a.length ? a[i] : 0;
                    int y = i < b.length ? b[i] : 0;
                    if (x != y) return Integer.compare(x, y);
                }
                return 0;
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    private static int[] parts(String text) {
        // Drops any pre-release or build suffix before comparing, so 1.2.0-beta.1 and 1.2.0
        // compare equal here, while Fabric Loader ranks a pre-release below its release.
        String core = text.split("[-+]", 2)[0];
        String[] bits = core.split("\\.");
        int[] out = new int[bits.length];
        for (int i = 0; i < bits.length; i++) {
            try {
                out[i] = Integer.parseInt(bits[i].trim());
            } catch (NumberFormatException e) {
                out[i] = 0;
            }
        }
        return out;
    }
}
