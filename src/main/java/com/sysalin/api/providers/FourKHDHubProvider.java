package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * 4KHDHub: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class FourKHDHubProvider extends SysalinProvider {

    public FourKHDHubProvider(NetworkClient networkClient) {
        super(networkClient, "4KHDHub", "4KHDHub", "https://4khdhub.provider.example");
    }
}
