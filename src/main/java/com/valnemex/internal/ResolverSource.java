package com.valnemex.internal;

/**
 * Where a resolved address came from.
 */
public enum ResolverSource {
    SYSTEM,
    CACHE
}
