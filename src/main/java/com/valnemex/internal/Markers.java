package com.valnemex.internal;

/**
 * Holds the shared [Marker] instance.
 */
public abstract class Markers {
    public static final Marker marker;

    static {
        // Created once when the class loads; every reader gets this instance.
        marker = new Marker();
    }
}
