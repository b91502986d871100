/*
 * Sits in front of another DnsResolver. resolveWithTiming answers from the AddressCache when it
 * holds a live entry for the host and preference; otherwise it asks the inner resolver and stores
 * that address. resolveAll always goes to the inner resolver, and setConfig empties the cache
 * before passing the config on.
 */
package com.valnemex.internal;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.Pair;

/**
 * A [DnsResolver] that answers repeated lookups from an [AddressCache] and asks another
 * resolver otherwise.
 */
public final class CachingResolver implements DnsResolver {
    public final AddressCache cache;
    public final DnsResolver resolver;

    public CachingResolver(AddressCache cache, DnsResolver resolver) {
        this.cache = cache;
        this.resolver = resolver;
    }

    @Override
    public void setConfig(ResolverConfig cfg) {
        // Cached answers may be excluded under the new config.
        cache.clear();
        resolver.setConfig(cfg);
    }

    @Override
    public List<InetAddress> resolveAll(String host, IpPreference family) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException, UnknownHostException {
        return resolver.resolveAll(host, family);
    }

    @Override
    public Pair<InetAddress, ResolveTiming> resolveWithTiming(String host, IpPreference preference) {
        InetAddress cached = cache.get(host, preference);
        if (cached != null) {
            // A cache hit reports source CACHE and a timing of 0.
            return new Pair<>(cached, new ResolveTiming(ResolverSource.CACHE, 0));
        }
        Pair<InetAddress, ResolveTiming> answer = resolver.resolveWithTiming(host, preference);
        // A null answer is returned as is and not stored, so the next lookup asks the inner
        // resolver again.
        if (answer != null) {
            // Only the pair's address is stored, keyed by host and preference, for the cache's
            // one-minute lifetime.
            cache.put(host, preference, answer.getFirst());
        }
        return answer;
    }
}
