package com.sysalin.api.providers;

import com.sysalin.api.network.NetworkClient;

/**
 * TwoEmbed: movies and TV from its own host, which answers the stream JSON that SysalinProvider reads.
 */
public class TwoEmbedProvider extends SysalinProvider {

    public TwoEmbedProvider(NetworkClient networkClient) {
        super(networkClient, "TwoEmbed", "TwoEmbed", "https://twoembed.provider.example");
    }
}
