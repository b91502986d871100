/*
 * Resolves a host through InetAddress.getAllByName, drops addresses the current config excludes
 * and sorts the rest by preferred family. resolveWithTiming takes the first result, times the
 * whole lookup, and returns null instead of throwing when lookup fails or nothing remains.
 */
package com.valnemex.internal;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

/**
 * Uses the device's system DNS resolver, dropping addresses the config excludes
 * and ordering the rest by the preferred address family.
 */
public final class SystemDnsResolver implements DnsResolver {
    public ResolverConfig config = new ResolverConfig(CollectionsKt.emptyList(), CollectionsKt.emptyList());

    @Override
    public void setConfig(ResolverConfig cfg) {
        this.config = cfg;
    }

    @Override
    public List<InetAddress> resolveAll(String host, IpPreference family) throws UnknownHostException {
        InetAddress[] arr = InetAddress.getAllByName(host);
        List<InetAddress> list = new ArrayList<>();
        
        for (InetAddress addr : arr) {
            // Exclusion is judged on the raw bytes, 4 for IPv4 and 16 for IPv6.
            if (!config.isExcluded(addr.getAddress())) {
                list.add(addr);
            }
        }
        List<InetAddress> mutable = CollectionsKt.toMutableList(list);
        // Lists of zero or one address skip sorting; Kotlin's sortWith is stable, so system order
        // survives within each family.
        if (mutable.size() > 1) {
            CollectionsKt.sortWith(mutable, new AddressFamilyComparator(family));
        }
        
        return mutable;
    }

    @Override
    public Pair<InetAddress, ResolveTiming> resolveWithTiming(String host, IpPreference preference) {
        long start = System.nanoTime();
        InetAddress ip = null;

        Object result = null;
        
        try {
            // first() throws on an empty list; that and any lookup error become a failure value
            // instead of propagating.
            result = CollectionsKt.first(resolveAll( host, preference));
        } catch (Throwable error) {
            result = ResultKt.createFailure(error);
        }

        Object resolved;
        if (result instanceof Result.Failure) {
            resolved = null;
        } else {
            resolved = result;
        }
        
        ip = (InetAddress)resolved;
        
        // Truncates to whole milliseconds: 2,999,999 ns gives 2.
        int elapsed = (int)((System.nanoTime() - start) / 1_000_000);
        return ip == null ? null : new Pair(ip, new ResolveTiming(ResolverSource.SYSTEM, elapsed));
    }
}
