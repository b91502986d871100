package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * UHDMovies: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class UHDMoviesProvider extends SysalinProvider {

    public UHDMoviesProvider(NetworkClient networkClient) {
        super(networkClient, "UHDMovies", "UHDMovies", "https://uhdmovies.provider.example");
    }
}
