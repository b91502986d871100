package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * Vixsrc: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class VixsrcProvider extends SysalinProvider {

    public VixsrcProvider(NetworkClient networkClient) {
        super(networkClient, "Vixsrc", "Vixsrc", "https://vixsrc.provider.example");
    }
}
