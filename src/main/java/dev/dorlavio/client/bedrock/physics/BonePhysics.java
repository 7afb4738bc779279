/*
 * Binds each entry of a physics block to named bones of a geometry model as a spring, chain or
 * cloth simulation. It advances every simulation once per tick from a world drive, then adds the
 * interpolated results onto bone poses at render time. bind builds one Sim per entry, in entry
 * order. On each tick a Sim evaluates its Molang tuning (with per-state overrides), has the owner
 * fill the shared three-slot drive array and impulse, steps its solver, and moves its current
 * results into prev. apply blends prev and current by partial tick and does nothing until tick has
 * run since construction or the last reset.
 */
package dev.dorlavio.client.bedrock.physics;

import dev.dorlavio.client.bedrock.geometry.BonePose;
import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryConvention;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class BonePhysics {

   /**
    * Gains used by fill: ACCEL_GAIN scales forward and lateral acceleration, BODY_YAW_GAIN scales
    * the body yaw delta, YAW_ROLL_SHARE is the fraction of a yaw-driven side term that also feeds
    * roll, and HEAD_GAIN scales the head pitch and yaw deltas.
    */
   public static final double ACCEL_GAIN = 4.0;
   public static final double BODY_YAW_GAIN = 0.5;
   public static final double YAW_ROLL_SHARE = 0.35;
   public static final double HEAD_GAIN = 0.35;

   private final PhysicsBlock block;
   private final MolangScope scope;
   private final List<Sim> sims;
   /**
    * Scratch drive shared by all Sims: slot 0 is arm (axis flag 1), slot 1 is side (flag 2), slot
    * 2 is roll (flag 4). fill overwrites it for each Sim, so each Sim must read it during its own
    * tick.
    */
   private final double[] drive = new double[3];

   /**
    * Gates apply so nothing is added to poses before the first tick; reset clears it.
    */
   private boolean ticked;
   /**
    * Passed to entry.overridesFor on every tick, so a change takes effect on the next tick, not
    * the next apply.
    */
   private String state;

   private BonePhysics(PhysicsBlock block, MolangScope scope, List<Sim> sims) {
      this.block = block;
      this.scope = scope;
      this.sims = sims;
   }

   /**
    * Returns null for a null or empty block, so callers must handle null. A missing or misparented
    * bone throws PhysicsParseException from a Sim constructor, so binding fails as a whole.
    */
   public static BonePhysics bind(PhysicsBlock block, GeometryModel model, MolangScope scope) {
      if (block == null || block.isEmpty()) {
         return null;
      }
      List<Sim> sims = new ArrayList<>(block.entries().size());
      for (PhysicsBlock.Entry entry : block.entries()) {
         Sim sim = switch (entry.kind()) {
            case SPRING -> new SpringSim(entry, model);
            case CHAIN -> new ChainSim(entry, model);
            case CLOTH -> new ClothSim(entry, model);
         };
         sims.add(sim);
      }
      return new BonePhysics(block, scope, sims);
   }

   public PhysicsBlock block() {
      return block;
   }

   public int size() {
      return sims.size();
   }


   public void tick(PhysicsDrive drive) {
      // A null drive becomes PhysicsDrive.NONE, so Sims never receive null.
      PhysicsDrive world = drive == null ? PhysicsDrive.NONE : drive;
      // Sims run in entry order; each one's fill replaces the drive left by the previous Sim.
      for (int i = 0, n = sims.size(); i < n; i++) {
         sims.get(i).tick(world, this);
      }
      this.ticked = true;
   }

   public void apply(float partialTick) {
      if (!this.ticked) {
         return;
      }
      // Clamped to [0,1] so lerp never extrapolates; for example, 1.3 becomes 1.0 and yields
      // exactly the current values.
      float t = partialTick < 0.0f ? 0.0f : (partialTick > 1.0f ? 1.0f : partialTick);
      // Results are added onto the pose with +=, so two apply calls on the same pose add the
      // offset twice.
      for (int i = 0, n = sims.size(); i < n; i++) {
         sims.get(i).apply(t);
      }
   }

   /**
    * Zeroes every solver and snapshot and clears ticked, so apply adds nothing until the next
    * tick.
    */
   public void reset() {
      for (int i = 0, n = sims.size(); i < n; i++) {
         sims.get(i).reset();
      }
      this.ticked = false;
   }

   public boolean hasTicked() {
      return this.ticked;
   }

   public void setState(String state) {
      this.state = state;
   }

   public String state() {
      return this.state;
   }

   public boolean usesStates() {
      // Scans the entries on every call; the result is not cached.
      for (PhysicsBlock.Entry entry : this.block.entries()) {
         if (entry.hasStates()) {
            return true;
         }
      }
      return false;
   }


   /**
    * Sums, over every event, the entry's impulse expression (fallback 0) times the world's event
    * strength. Events with no expression, or with zero or non-finite strength, are skipped.
    * Example: strengths 1 and 0.5 with expressions 10 and 4 give 12. A non-finite total becomes 0.
    */
   private double impulseOf(PhysicsBlock.Entry entry, PhysicsDrive world) {
      if (!entry.hasImpulses()) {
         return 0.0;
      }
      double kick = 0.0;
      for (PhysicsEvent event : PhysicsEvent.all()) {
         MolangExpr expr = entry.impulse(event);
         if (expr == null) {
            continue;
         }
         double strength = world.event(event);
         if (strength == 0.0 || !Double.isFinite(strength)) {
            continue;
         }
         kick += this.eval(expr, 0.0) * strength;
      }
      return Double.isFinite(kick) ? kick : 0.0;
   }

   /**
    * entry indexes the sims list and throws if out of range; axis is a flag (1, 2 or 4), not a
    * slot index.
    */
   public double angle(int entry, int link, int axis) {
      return this.sims.get(entry).angle(link, axis);
   }

   public double offset(int entry, int link, int component) {
      return this.sims.get(entry).offset(link, component);
   }

   /**
    * A null expression gives the fallback. Without a scope only constant expressions evaluate;
    * anything else gives the fallback. A NaN or infinite result also gives the fallback, so a
    * broken stiffness expression in SpringSim yields 0.3.
    */
   private double eval(MolangExpr expr, double fallback) {
      if (expr == null) {
         return fallback;
      }
      double value;
      if (this.scope == null) {
         value = expr.isConstant() ? expr.constantValue() : fallback;
      }
      else {
         value = expr.eval(this.scope);
      }
      return Double.isFinite(value) ? value : fallback;
   }

   /**
    * Picks arm, side and roll by drive mode, scales them by scale/mass, and zeroes axes the entry
    * does not enable. Example: PARENT_MOTION, forward 0.5, lateral 0, yaw 10, scale 1, mass 2
    * gives arm -2, side -5, roll -1.75; with gain 0.5 the drive is [-1, -2.5, -0.875].
    */
   private void fill(PhysicsBlock.Entry entry, PhysicsDrive world, double scale, double mass) {
      // The mass floor keeps the gain finite for zero or negative mass.
      double m = mass > 0.001 ? mass : 0.001;
      double gain = scale / m;
      double arm, side, roll;
      arm = side = roll = 0.0;
      switch (entry.drive()) {
         case PARENT_MOTION -> {
            double yaw = world.bodyYawDelta();
            arm = -world.forwardAcceleration() * ACCEL_GAIN;
            side = -yaw * BODY_YAW_GAIN;
            roll = -world.lateralAcceleration() * ACCEL_GAIN - yaw * BODY_YAW_GAIN * YAW_ROLL_SHARE;
         }
         case BODY_YAW -> {
            double yaw = world.bodyYawDelta();
            side = -yaw * BODY_YAW_GAIN;
            roll = -yaw * BODY_YAW_GAIN * YAW_ROLL_SHARE;
         }
         case HEAD -> {
            arm = world.headPitchDelta() * HEAD_GAIN;
            side = -world.headYawDelta() * HEAD_GAIN;
            roll = -world.headYawDelta() * HEAD_GAIN * YAW_ROLL_SHARE;
         }
         // Any other drive mode leaves all three terms at zero, so even enabled axes receive no
         // drive.
         default -> {
         }
      }
      // Flags 1, 2 and 4 line up with X, Y and Z in addRotation, so arm rotates X, side rotates Y
      // and roll rotates Z.
      this.drive[0] = entry.hasAxis(1) ? arm * gain : 0.0;
      this.drive[1] = entry.hasAxis(2) ? side * gain : 0.0;
      this.drive[2] = entry.hasAxis(4) ? roll * gain : 0.0;
   }

   private static GeometryBone bone(GeometryModel model, PhysicsBlock.Entry entry, String name) {
      // Throws PhysicsParseException naming the entry and bone instead of returning null.
      GeometryBone bone = model.find(name);
      if (bone == null) {
         throw new PhysicsParseException("physics." + entry.name() + ": the geometry has no bone \"" + name + "\"");
      }
      return bone;
   }


   /**
    * Holds the entry. Subclasses keep prev and current snapshots from the last two ticks so apply
    * can interpolate. angle and offset default to 0 for kinds that do not report them.
    */
   private sealed static abstract class Sim permits SpringSim, ChainSim, ClothSim {

      final PhysicsBlock.Entry entry;

      Sim(PhysicsBlock.Entry entry) {
         this.entry = entry;
      }

      abstract void tick(PhysicsDrive world, BonePhysics owner);

      abstract void apply(float t);

      abstract void reset();

      double angle(int link, int axis) {
         return 0.0;
      }

      double offset(int link, int component) {
         return 0.0;
      }

      /**
       * Flag 1 adds to X and flag 2 adds to Y; any other value, including 4, adds to Z.
       */
      static void addRotation(BonePose pose, int axis, float degrees) {
         switch (axis) {
            case 1 -> pose.rotX += degrees;
            case 2 -> pose.rotY += degrees;
            default -> pose.rotZ += degrees;
         }
      }

      static float lerp(float a, float b, float t) {
         return a + (b - a) * t;
      }
   }

   /**
    * Drives a single bone with one independent SpringSolver per enabled axis, in axisList order.
    */
   private static final class SpringSim extends Sim {

      private final GeometryBone bone;
      private final int[] axes;
      private final SpringSolver[] springs;
      private final float[] prev, current;

      SpringSim(PhysicsBlock.Entry entry, GeometryModel model) {
         super(entry);
         // Only the first listed bone is used; an empty bone list throws.
         this.bone = bone(model, entry, entry.bones().get(0));
         this.axes = axisList(entry);
         this.springs = new SpringSolver[this.axes.length];
         for (int i = 0; i < this.springs.length; i++) {
            this.springs[i] = new SpringSolver();
         }
         this.prev = new float[this.axes.length];
         this.current = new float[this.axes.length];
      }

      @Override
      void tick(PhysicsDrive world, BonePhysics owner) {
         // Defaults (0.3, 0.8, 1, 1, 60 degrees, 1) apply when an expression is missing or
         // non-finite.
         PhysicsBlock.Overrides over = entry.overridesFor(owner.state);
         double stiffness = owner.eval(pick(over, PhysicsBlock.Overrides::stiffness, entry.stiffness()), 0.3);
         double damping = owner.eval(pick(over, PhysicsBlock.Overrides::damping, entry.damping()), 0.8);
         double gravity = owner.eval(pick(over, PhysicsBlock.Overrides::gravity, entry.gravity()), 1.0);
         double mass = owner.eval(pick(over, PhysicsBlock.Overrides::mass, entry.mass()), 1.0);
         double limit = owner.eval(pick(over, PhysicsBlock.Overrides::limitDeg, entry.limitDeg()), 60.0);
         double scale = owner.eval(pick(over, PhysicsBlock.Overrides::driveScale, entry.driveScale()), 1.0);
         // fill must run before owner.drive is read in the loop below.
         owner.fill(this.entry, world, scale, mass);
         double kick = owner.impulseOf(this.entry, world);
         double omega = SpringSolver.omega(stiffness, gravity, mass);
         double omegaSq = omega * omega;
         for (int i = 0; i < this.springs.length; i++) {
            SpringSolver spring = this.springs[i];
            spring.configure(omega, damping);
            // The impulse goes only to the first enabled axis; with axes Y and Z, only the Y
            // spring is kicked.
            if (kick != 0.0 && i == 0) {
               spring.impulse(kick);
            }
            // axisIndex maps this spring's flag to its drive slot, so a Z-only spring reads slot
            // 2.
            spring.step(SpringSolver.equilibrium(0.0, owner.drive[axisIndex(this.axes[i])], omegaSq));
            spring.clampTo(limit);
            // prev takes the old current before it is overwritten, so apply lerps between the last
            // two ticks.
            this.prev[i] = this.current[i];
            this.current[i] = (float) spring.angle();
         }
      }

      @Override
      void apply(float t) {
         BonePose pose = this.bone.pose();
         for (int i = 0; i < this.axes.length; i++) {
            addRotation(pose, this.axes[i], lerp(this.prev[i], this.current[i], t));
         }
      }

      @Override
      void reset() {
         for (int i = 0; i < this.axes.length; i++) {
            this.springs[i].reset();
            this.prev[i] = 0.0f;
            this.current[i] = 0.0f;
         }
      }

      @Override
      double angle(int link, int axis) {
         // link is ignored; an axis that is not enabled reports 0.
         int at = indexOf(this.axes, axis);
         return at < 0 ? 0.0 : this.springs[at].angle();
      }
   }

   /**
    * Drives a parent-to-child run of bones through one ChainSolver, so deeper links follow older
    * drive samples.
    */
   private static final class ChainSim extends Sim {

      private final GeometryBone[] bones;
      private final int[] axes;
      private final ChainSolver solver;
      private final float[] prev, current;

      ChainSim(PhysicsBlock.Entry entry, GeometryModel model) {
         super(entry);
         this.bones = new GeometryBone[entry.bones().size()];
         for (int i = 0; i < this.bones.length; i++) {
            this.bones[i] = bone(model, entry, entry.bones().get(i));
            // Reference equality: each link's parent must be exactly the previous link's bone
            // object.
            if (i > 0 && this.bones[i].parent() != this.bones[i - 1]) {
               throw new PhysicsParseException("physics." + entry.name() + ": link \"" + this.bones[i].name()
                       + "\" must be a child of \"" + this.bones[i - 1].name()
                       + "\" — a chain is a parent-to-child run, and the bone hierarchy is what makes the lag compose");
            }
         }
         this.axes = axisList(entry);
         this.solver = new ChainSolver(this.bones.length, this.axes.length);
         // Flat layout with slot = link * axisCount + axis position; for example, two axes place
         // link 1's second axis at 3.
         int slots = this.bones.length * this.axes.length;
         this.prev = new float[slots];
         this.current = new float[slots];
      }

      @Override
      void tick(PhysicsDrive world, BonePhysics owner) {
         PhysicsBlock.Overrides over = entry.overridesFor(owner.state);
         double stiffness = owner.eval(pick(over, PhysicsBlock.Overrides::stiffness, entry.stiffness()), 0.3);
         double damping = owner.eval(pick(over, PhysicsBlock.Overrides::damping, entry.damping()), 0.8);
         double gravity = owner.eval(pick(over, PhysicsBlock.Overrides::gravity, entry.gravity()), 1.0);
         double mass = owner.eval(pick(over, PhysicsBlock.Overrides::mass, entry.mass()), 1.0);
         double limit = owner.eval(pick(over, PhysicsBlock.Overrides::limitDeg, entry.limitDeg()), 60.0);
         double scale = owner.eval(pick(over, PhysicsBlock.Overrides::driveScale, entry.driveScale()), 1.0);
         double lag = owner.eval(pick(over, PhysicsBlock.Overrides::lagPerLink, entry.lagPerLink()), 1.0);
         owner.fill(this.entry, world, scale, mass);
         double kick = owner.impulseOf(this.entry, world);
         // The impulse goes to solver axis 0, the first enabled axis, and ChainSolver applies it
         // to every link.
         if (kick != 0.0) {
            this.solver.impulse(0, kick);
         }
         // pack the enabled axes' drive to the front, in the solver's axis order
         for (int i = 0; i < this.axes.length; i++) {
            // In-place packing is safe because the axes are ascending, so axisIndex(axes[i]) >= i
            // and no slot is overwritten before it is read. With axes {2,4}, drive[0]=drive[1],
            // then drive[1]=drive[2].
            owner.drive[i] = owner.drive[axisIndex(this.axes[i])];
         }
         // The full three-slot array is passed; the solver reads only the first axes.length slots.
         this.solver.tick(SpringSolver.omega(stiffness, gravity, mass), damping, limit, lag, owner.drive);
         System.arraycopy(this.current, 0, this.prev, 0, this.current.length);
         for (int link = 0; link < this.bones.length; link++) {
            for (int i = 0; i < this.axes.length; i++) {
               this.current[link * this.axes.length + i] = (float) this.solver.angle(link, i);
            }
         }
      }

      @Override
      void apply(float t) {
         for (int link = 0; link < this.bones.length; link++) {
            BonePose pose = this.bones[link].pose();
            for (int i = 0; i < this.axes.length; i++) {
               int at = link * this.axes.length + i;
               addRotation(pose, this.axes[i], lerp(this.prev[at], this.current[at], t));
            }
         }
      }

      @Override
      void reset() {
         this.solver.reset();
         Arrays.fill(this.prev, 0.0f);
         Arrays.fill(this.current, 0.0f);
      }

      @Override
      double angle(int link, int axis) {
         int at = indexOf(this.axes, axis);
         // An absent axis or a link past the end reports 0.
         return at < 0 || link >= this.bones.length ? 0.0 : this.solver.angle(link, at);
      }
   }

   /**
    * Moves a rows×cols lattice of sibling bones by cloth offsets, optionally adding per-point
    * rotations that follow how each segment bends.
    */
   private static final class ClothSim extends Sim {

      private final GeometryBone[] bones;
      private final ClothSolver solver;
      private final ClothSolver.Capsule capsule;
      private final int rows, cols;
      private final float[] prev, current;

      /**
       * Per bone: three position offsets, then X, Y and Z rotation in degrees.
       */
      private static final int STRIDE = 6;

      /**
       * Orientation is skipped when a live segment shrinks below 5% of its rest length.
       */
      private static final double LINK_FLOOR = 0.05;

      ClothSim(PhysicsBlock.Entry entry, GeometryModel model) {
         super(entry);
         this.rows = entry.rows();
         this.cols = entry.cols();
         // Bones are read row-major; the entry must list at least rows*cols names, or get throws.
         this.bones = new GeometryBone[this.rows * this.cols];
         GeometryBone parent = null;
         double[] rest = new double[this.bones.length * 3];
         for (int i = 0; i < this.bones.length; i++) {
            this.bones[i] = bone(model, entry, entry.bones().get(i));
            // The first bone's parent, possibly null for root, anchors the lattice; every later
            // bone must share that parent.
            if (i == 0) {
               parent = this.bones[i].parent();
            }
            else if (this.bones[i].parent() != parent) {
               throw new PhysicsParseException("physics." + entry.name() + ": cloth bone \""
                       + this.bones[i].name() + "\" hangs off \""
                       + (this.bones[i].parent() == null ? "(root)" : this.bones[i].parent().name())
                       + "\", but the lattice is anchored to \""
                       + (parent == null ? "(root)" : parent.name())
                       + "\" — every point of one sheet must share a parent, or the rest lattice is not one coordinate system");
            }
            rest[i * 3] = this.bones[i].pivotX();
            // Rest Y goes through GeometryConvention.posY so the rest lattice uses the same Y
            // convention as the solver.
            rest[i * 3 + 1] = GeometryConvention.posY(this.bones[i].pivotY());
            rest[i * 3 + 2] = this.bones[i].pivotZ();
         }
         this.solver = new ClothSolver(this.rows, this.cols, rest);
         this.capsule = entry.capsule();
         this.prev = new float[this.bones.length * STRIDE];
         this.current = new float[this.bones.length * STRIDE];
      }

      @Override
      void tick(PhysicsDrive world, BonePhysics owner) {
         PhysicsBlock.Overrides over = entry.overridesFor(owner.state);
         // Cloth defaults differ from springs: stiffness 0.5, damping 0.85, wind 0.
         double stiffness = owner.eval(pick(over, PhysicsBlock.Overrides::stiffness, entry.stiffness()), 0.5);
         double damping = owner.eval(pick(over, PhysicsBlock.Overrides::damping, entry.damping()), 0.85);
         double gravity = owner.eval(pick(over, PhysicsBlock.Overrides::gravity, entry.gravity()), 1.0);
         double wind = owner.eval(pick(over, PhysicsBlock.Overrides::wind, entry.wind()), 0.0);
         this.solver.tick(gravity, wind, stiffness, damping, this.entry.iterations(),
                 world.forwardAcceleration(), world.lateralAcceleration(), world.verticalAcceleration(),
                 this.capsule);
         System.arraycopy(this.current, 0, this.prev, 0, this.current.length);
         for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
               int at = (r * this.cols + c) * STRIDE;
               this.current[at] = (float) this.solver.offset(r, c, 0);
               this.current[at + 1] = (float) this.solver.offset(r, c, 1);
               this.current[at + 2] = (float) this.solver.offset(r, c, 2);
               // Without orient the rotation slots are never written here, so they stay zero.
               if (this.entry.orient()) {
                  tangent(r, c, at);
               }
            }
         }
      }

      /**
       * Finds the rotation that turns this column's rest segment into its live segment and stores
       * it as Euler degrees. It uses row r to r+1, except the last row, which uses r-1 to r. A
       * single-row lattice has no segment and returns.
       */
      private void tangent(int r, int c, int at) {
         int nextRow = Math.min(r + 1, this.rows - 1);
         int prevRow = nextRow == r ? Math.max(r - 1, 0) : r;
         if (nextRow == prevRow) {
            return;
         }
         double dx = this.solver.position(nextRow, c, 0) - this.solver.position(prevRow, c, 0);
         double dy = this.solver.position(nextRow, c, 1) - this.solver.position(prevRow, c, 1);
         double dz = this.solver.position(nextRow, c, 2) - this.solver.position(prevRow, c, 2);
         double rx = this.solver.rest(nextRow, c, 0) - this.solver.rest(prevRow, c, 0);
         double ry = this.solver.rest(nextRow, c, 1) - this.solver.rest(prevRow, c, 1);
         double rz = this.solver.rest(nextRow, c, 2) - this.solver.rest(prevRow, c, 2);
         double restLen = Math.sqrt(rx * rx + ry * ry + rz * rz);
         double liveLen = Math.sqrt(dx * dx + dy * dy + dz * dz);
         // Degenerate segments return early and keep the previous tick's rotation.
         if (restLen < 1.0e-9 || liveLen < restLen * LINK_FLOOR) {
            return;
         }
         rx /= restLen;  ry /= restLen;  rz /= restLen;
         dx /= liveLen;  dy /= liveLen;  dz /= liveLen;
         // The cross product of the rest and live unit vectors gives the rotation axis; its length
         // is sin and their dot product is cos.
         double ax = ry * dz - rz * dy;
         double ay = rz * dx - rx * dz;
         double az = rx * dy - ry * dx;
         double sin = Math.sqrt(ax * ax + ay * ay + az * az);
         double cos = rx * dx + ry * dy + rz * dz;
         // For parallel vectors, same direction means no rotation. Opposite directions have no
         // defined axis and keep the previous values.
         if (sin < 1.0e-9) {
            if (cos > 0.0) {
               this.current[at + 3] = 0.0f;
               this.current[at + 4] = 0.0f;
               this.current[at + 5] = 0.0f;
            }
            return;
         }
         ax /= sin;  ay /= sin;  az /= sin;
         double k = 1.0 - cos;
         // Rotation matrix from axis and angle; only the entries needed for the Euler extraction
         // are built.
         double m00 = cos + ax * ax * k;
         double m01 = ax * ay * k - az * sin;
         double m10 = ay * ax * k + az * sin;
         double m11 = cos + ay * ay * k;
         double m20 = az * ax * k - ay * sin;
         double m21 = az * ay * k + ax * sin;
         double m22 = cos + az * az * k;
         double rxDeg, ryDeg, rzDeg;
         // Near gimbal lock (|m20| ≈ 1) X is fixed at 0, Y is ±90°, and Z comes from m01 and m11.
         // The values are radians until converted below.
         if (Math.abs(m20) > 0.999999999) {
            rxDeg = 0.0;
            ryDeg = m20 < 0.0 ? Math.PI * 0.5 : -Math.PI * 0.5;
            rzDeg = Math.atan2(-m01, m11);
         } else {
            // Example: rest (0,1,0) and live (1,0,0) give axis (0,0,-1), sin 1, cos 0, m10 -1, m00
            // 0, so Z = -90°, X = 0, Y = 0.
            rxDeg = Math.atan2(m21, m22);
            ryDeg = -Math.asin(m20);
            rzDeg = Math.atan2(m10, m00);
         }
         this.current[at + 3] = (float) Math.toDegrees(rxDeg);
         this.current[at + 4] = (float) Math.toDegrees(ryDeg);
         this.current[at + 5] = (float) Math.toDegrees(rzDeg);
      }

      @Override
      void apply(float t) {
         for (int i = 0; i < this.bones.length; i++) {
            int at = i * STRIDE;
            BonePose pose = this.bones[i].pose();
            pose.addPosition(lerp(this.prev[at], this.current[at], t), lerp(this.prev[at + 1], this.current[at + 1], t), lerp(this.prev[at + 2], this.current[at + 2], t));
            if (this.entry.orient()) {
               pose.rotX += lerp(this.prev[at + 3], this.current[at + 3], t);
               pose.rotY += lerp(this.prev[at + 4], this.current[at + 4], t);
               pose.rotZ += lerp(this.prev[at + 5], this.current[at + 5], t);
            }
         }
      }

      @Override
      void reset() {
         this.solver.reset();
         Arrays.fill(this.prev, 0.0f);
         Arrays.fill(this.current, 0.0f);
      }

      /**
       * Reports the current tick's stored degrees, not interpolated ones; flags 1, 2 and 4 map to
       * X, Y and Z, and anything else gives 0.
       */
      @Override
      double angle(int link, int axis) {
         if (link >= this.bones.length) {
            return 0.0;
         }
         return switch (axis) {
            case 1 -> this.current[link * STRIDE + 3];
            case 2 -> this.current[link * STRIDE + 4];
            case 4 -> this.current[link * STRIDE + 5];
            default -> 0.0;
         };
      }

      @Override
      double offset(int link, int component) {
         // Components 0 to 2 are the current tick's position offset; anything else gives 0.
         return link >= this.bones.length || component < 0 || component > 2 ? 0.0 : this.current[link * STRIDE + component];
      }
   }


   private static MolangExpr pick(
            PhysicsBlock.Overrides over,
            Function<PhysicsBlock.Overrides, MolangExpr> field,
            MolangExpr base) {
      // With no overrides for the state, the base expression is used unchanged; otherwise
      // Overrides.pick chooses between the override and the base.
      return over == null ? base : PhysicsBlock.Overrides.pick(field.apply(over), base);
   }

   /**
    * Collects enabled flags in fixed order 1, 2, 4. The array length comes from axisCount, which
    * must equal the number of flags hasAxis accepts.
    */
   private static int[] axisList(PhysicsBlock.Entry entry) {
      int[] axes = new int[entry.axisCount()];
      int at = 0;
      for (int axis : new int[] { 1, 2, 4 }) {
         if (entry.hasAxis(axis)) {
            axes[at++] = axis;
         }
      }
      return axes;
   }

   private static int axisIndex(int axis) {
      // Flag to drive slot: 1 to 0, 2 to 1, anything else to 2.
      return switch (axis) {
         case 1 -> 0;
         case 2 -> 1;
         default -> 2;
      };
   }

   private static int indexOf(int[] axes, int axis) {
      for (int i = 0; i < axes.length; i++) {
         if (axes[i] == axis) {
            return i;
         }
      }
      // -1 means the axis is not enabled; callers turn that into 0.
      return -1;
   }
}
