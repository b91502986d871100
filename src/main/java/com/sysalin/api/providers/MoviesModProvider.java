package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * MoviesMod: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class MoviesModProvider extends SysalinProvider {

    public MoviesModProvider(NetworkClient networkClient) {
        super(networkClient, "MoviesMod", "MoviesMod", "https://moviesmod.provider.example");
    }
}
