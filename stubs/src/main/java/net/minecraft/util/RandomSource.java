// Stand-in for the game's net.minecraft.util.RandomSource: not the real game; a plain random source.
package net.minecraft.util;

public interface RandomSource {
    double nextDouble();

    float nextFloat();

    int nextInt(int bound);

    static RandomSource create() {
        java.util.Random random = new java.util.Random();
        return new RandomSource() {
            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }
        };
    }
}
