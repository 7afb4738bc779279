package dev.dorlavio.client.api.cosmetics;

/**
 * A cosmetic with a binary toggle the wearer can switch on or off, stored under {@link #REACTIVE_KEY}.
 */
public interface Reactive extends Cosmetic {
    /** The state key a cosmetic's binary toggle is persisted under. */
    String REACTIVE_KEY = "reactive";

    /** {@link #REACTIVE_KEY}'s off value. */
    String OFF = "off";

    /** {@link #REACTIVE_KEY}'s on value. */
    String ON = "on";
}
