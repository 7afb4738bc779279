package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangQueryResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Owns many concurrent emitters and ticks each one until it finishes, then
 * drops it and ticks the rest.
 */
public final class ParticleSystem {

  private final List<ParticleEmitter> emitters = new ArrayList<>();

  /** The shared molang parent assigned to every emitter, current and future. */
  private MolangQueryResolver parent = MolangQueryResolver.NONE;

  private RandomGenerator random;

  /** Sets the parent resolver shared by all emitters. */
  public void setParent(MolangQueryResolver parent) {
    // Null becomes NONE, so emitters never receive a null parent.
    this.parent = parent == null ? MolangQueryResolver.NONE : parent;
    // Existing emitters are updated too; add gives the same parent to emitters added later.
    for (int i = 0; i < emitters.size(); i++) {
      emitters.get(i).setParent(this.parent);
    }
  }

  /** The shared parent resolver assigned to every emitter. */
  public MolangQueryResolver parent() {
    return parent;
  }

  /** Sets the random source shared by every emitter. */
  public void setRandom(RandomGenerator random) {
    this.random = random;
    for (int i = 0; i < emitters.size(); i++) {
      emitters.get(i).setRandom(random);
    }
  }

  /**
   * Spawns an emitter for {@code effect} anchored per {@code anchor} and starts
   * it. Returns the emitter so the caller may query its state.
   */
  public ParticleEmitter play(ParticleEffect effect, EmitterAnchor anchor) {
    ParticleEmitter emitter = new ParticleEmitter(effect);
    emitter.setAnchor(anchor);
    return add(emitter);
  }

  /** Adds a pre-configured emitter and starts it. Returns it for chaining. */
  public ParticleEmitter add(ParticleEmitter emitter) {
    emitter.setParent(parent);
    // A null random leaves the emitter's own random source in place.
    if (random != null) {
      emitter.setRandom(random);
    }
    // The emitter is started before it is stored, so the first tick it sees is already running.
    emitter.start();
    emitters.add(emitter);
    return emitter;
  }

  /** Number of emitters currently owned. */
  public int emitterCount() {
    return emitters.size();
  }

  /** The emitter at {@code index}, e.g. to snapshot its particles for rendering. */
  public ParticleEmitter emitter(int index) {
    return emitters.get(index);
  }

  /** Total live simulated particles across every emitter. */
  public int particleCount() {
    int n = 0;
    for (int i = 0; i < emitters.size(); i++) {
      n += emitters.get(i).count();
    }
    return n;
  }

  /**
   * Ticks every emitter and releases each one that has finished right after
   * its tick. Removal swaps the last emitter into the freed slot.
   */
  public void tick() {
    // This is an index loop, not an iterator, because removal changes the list while it runs.
    for (int i = 0; i < emitters.size(); i++) {
      ParticleEmitter emitter = emitters.get(i);
      emitter.tick();
      if (emitter.finished()) {
        int last = emitters.size() - 1;
        // Swap-remove is O(1) but changes emitter order; i-- makes the moved emitter get ticked in
        // this same pass.
        emitters.set(i, emitters.get(last));
        // When i is the last slot, the set writes the emitter onto itself and the remove then
        // drops it.
        emitters.remove(last);
        i--;
      }
    }
  }

  /** Kills every emitter. */
  public void killAll() {
    for (int i = 0; i < emitters.size(); i++) {
      // Kill only marks the emitters; they stay in the list until a later tick sees them finished.
      emitters.get(i).kill();
    }
  }

  /** Drops every emitter immediately. */
  public void clear() {
    emitters.clear();
  }
}
