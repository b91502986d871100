package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * VidRock: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class VidRockProvider extends SysalinProvider {

    public VidRockProvider(NetworkClient networkClient) {
        super(networkClient, "VidRock", "VidRock", "https://vidrock.provider.example");
    }
}
