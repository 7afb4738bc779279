/*
 * Runs links×axes springs driven from a ring buffer of past drive values, so link n chases the
 * drive as it was n×lag ticks ago. This makes motion trail down the chain. tick pushes the newest
 * drive first, then steps every spring toward its delayed sample and clamps it.
 */
package dev.dorlavio.client.bedrock.physics;

import java.util.Arrays;

public final class ChainSolver {

   /**
    * Ring capacity in ticks; the delay is capped at HISTORY - 2.
    */
   public static final int HISTORY = 64;

   private final int links;
   private final int axes;
   private final SpringSolver[] springs;
   private final double[] history;
   /**
    * -1 marks an empty buffer; filled counts valid ticks up to HISTORY.
    */
   private int head = -1;
   private int filled;

   public ChainSolver(int links, int axes) {
      if (links < 1 || axes < 1) {
         throw new IllegalArgumentException("chain needs at least one link and one axis");
      }
      this.links = links;
      this.axes = axes;
      this.springs = new SpringSolver[links * axes];
      for (int i = 0; i < this.springs.length; i++) {
         this.springs[i] = new SpringSolver();
      }
      this.history = new double[HISTORY * axes];
   }

   public int links() {
      return this.links;
   }

   public int axes() {
      return this.axes;
   }

   public SpringSolver spring(int link, int axis) {
      return this.springs[link * this.axes + axis];
   }

   public double angle(int link, int axis) {
      return this.springs[link * this.axes + axis].angle();
   }

   public void tick(double omega, double zeta, double limitDeg, double lagPerLink, double[] drive) {
      push(drive);
      double omegaSq = omega * omega;
      // A non-finite lag becomes 0; the lag is clamped to [0, 62]. With lag 1.5, link 2 samples 3
      // ticks back.
      double lag = Math.clamp(SpringSolver.finite(lagPerLink, 0.0), 0.0, HISTORY - 2.0);
      for (int link = 0; link < this.links; link++) {
         double back = Math.min(link * lag, (double) (HISTORY - 2));
         for (int axis = 0; axis < this.axes; axis++) {
            SpringSolver spring = this.springs[link * this.axes + axis];
            spring.configure(omega, zeta);
            spring.step(SpringSolver.equilibrium(0.0, sample(axis, back), omegaSq));
            spring.clampTo(limitDeg);
         }
      }
   }

   public void impulse(int axis, double degreesPerTick) {
      for (int link = 0; link < this.links; link++) {
         this.springs[link * this.axes + axis].impulse(degreesPerTick);
      }
   }

   public void reset() {
      for (SpringSolver spring : this.springs) {
         spring.reset();
      }
      Arrays.fill(this.history, 0.0);
      this.head = -1;
      this.filled = 0;
   }

   private void push(double[] drive) {
      this.head = this.head < 0 ? 0 : (this.head + 1) % HISTORY;
      int at = this.head * this.axes;
      for (int axis = 0; axis < this.axes; axis++) {
         this.history[at + axis] = SpringSolver.finite(drive[axis], 0.0);
      }
      if (this.filled < HISTORY) {
         this.filled++;
      }
   }

   /**
    * Linearly interpolates between whole ticks. The delay is clamped to filled - 1, so with 3
    * ticks filled a request for 5 reads the oldest tick.
    */
   private double sample(int axis, double ticksAgo) {
      if (this.head < 0) {
         return 0.0;
      }
      double back = Math.clamp(ticksAgo, 0.0, this.filled - 1.0);
      int whole = (int) back;
      double frac = back - whole;
      double a = at(axis, whole);
      return frac <= 0.0 ? a : a + (at(axis, Math.min(whole + 1, this.filled - 1)) - a) * frac;
   }

   private double at(int axis, int ticksAgo) {
      // The double modulo keeps the slot non-negative when ticksAgo exceeds head.
      int slot = (((this.head - ticksAgo) % HISTORY) + HISTORY) % HISTORY;
      return this.history[slot * this.axes + axis];
   }
}
