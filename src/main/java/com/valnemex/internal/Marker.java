/*
 * Empty class with no fields or methods, so its instances hold no state.
 */
package com.valnemex.internal;

public final class Marker {
}
