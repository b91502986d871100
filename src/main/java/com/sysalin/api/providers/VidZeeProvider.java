package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * VidZee: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class VidZeeProvider extends SysalinProvider {

    public VidZeeProvider(NetworkClient networkClient) {
        super(networkClient, "VidZee", "VidZee", "https://vidzee.provider.example");
    }
}
