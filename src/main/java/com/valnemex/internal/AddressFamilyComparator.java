/*
 * Gives each address a rank of -1, 0 or 1 by family and compares the ranks, so sorting puts the
 * preferred family first.
 */
package com.valnemex.internal;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

// Orders addresses so the preferred family comes first; addresses that are
// neither IPv4 nor IPv6 rank between the two families.
public final class AddressFamilyComparator implements Comparator<InetAddress> {
    public final IpPreference preference;

    public AddressFamilyComparator(IpPreference preference) {
        super();
        this.preference = preference;
    }

    @Override
    public int compare(InetAddress a, InetAddress b) {
        int aRank;
        if (a instanceof Inet4Address) {
            // Any preference other than AAAA, null included, ranks IPv4 at -1, so IPv4 leads.
            aRank = preference == IpPreference.AAAA ? 1 : -1;
        } else if (a instanceof Inet6Address) {
            aRank = preference == IpPreference.AAAA ? -1 : 1;
        } else {
            aRank = 0;
        }

        int bRank;
        if (b instanceof Inet4Address) {
            bRank = preference == IpPreference.AAAA ? 1 : -1;
        } else if (b instanceof Inet6Address) {
            bRank = preference == IpPreference.AAAA ? -1 : 1;
        } else {
            bRank = 0;
        }
        // With AAAA, an IPv6 a (-1) against an IPv4 b (1) yields a negative result, placing a
        // first.
        return Integer.valueOf(aRank).compareTo(bRank);
    }
}
