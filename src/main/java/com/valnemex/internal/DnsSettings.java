/*
 * Bundles a DNS resolver with a host cache; the one-argument constructor supplies a new HostCache
 * so callers need not build one.
 */
package com.valnemex.internal;

/**
 * Pairs a [DnsResolver] with a [HostCache].
 */
public final class DnsSettings {
    public final DnsResolver resolver;
    public final HostCache cache;

    public DnsSettings(DnsResolver resolver) {
        this(resolver, new HostCache());
    }

    public DnsSettings(DnsResolver resolver, HostCache cache) {
        this.resolver = resolver;
        this.cache = cache;
    }
}
