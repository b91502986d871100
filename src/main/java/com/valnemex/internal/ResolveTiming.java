package com.valnemex.internal;

/**
 * Which resolver answered a lookup and how long it took, in milliseconds.
 */
public final class ResolveTiming {
    public final ResolverSource source;
    /**
     * Whole milliseconds, truncated to int by SystemDnsResolver.
     */
    public final int elapsedMillis;

    public ResolveTiming(ResolverSource source, int elapsedMillis) {
        this.source = source;
        this.elapsedMillis = elapsedMillis;
    }
}
