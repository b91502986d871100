package com.sysalin.api;

import com.sysalin.api.models.SearchQuery;
import com.sysalin.api.models.Stream;
import com.sysalin.api.network.NetworkClient;
import com.sysalin.api.providers.EpornerProvider;
import com.sysalin.api.providers.FMoviesProvider;
import com.sysalin.api.providers.FourKHDHubProvider;
import com.sysalin.api.providers.HiAnimeProvider;
import com.sysalin.api.providers.KMMoviesProvider;
import com.sysalin.api.providers.MoviesModProvider;
import com.sysalin.api.providers.MultiEmbedProvider;
import com.sysalin.api.providers.PrimeSrcProvider;
import com.sysalin.api.providers.StreamProvider;
import com.sysalin.api.providers.SysalinProvider;
import com.sysalin.api.providers.TorrentioProvider;
import com.sysalin.api.providers.TwoEmbedProvider;
import com.sysalin.api.providers.UHDMoviesProvider;
import com.sysalin.api.providers.VidRockProvider;
import com.sysalin.api.providers.VidZeeProvider;
import com.sysalin.api.providers.VixsrcProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SysalinApi {
    private final NetworkClient networkClient;
    private final List<StreamProvider> providers;
    private final ExecutorService executorService;

    private TorrentioProvider.TorrentChecker torrentChecker;
    private Set<String> disabledProviders;

    public SysalinApi() {
        this.disabledProviders = new HashSet<>();
        this.networkClient = new NetworkClient();
        this.providers = new ArrayList<>();
        this.executorService = Executors.newFixedThreadPool(14);

        registerProvider(new SysalinProvider(networkClient));
        registerProvider(new MultiEmbedProvider(networkClient));
        registerProvider(new PrimeSrcProvider(networkClient));
        registerProvider(new UHDMoviesProvider(networkClient));
        registerProvider(new FourKHDHubProvider(networkClient));
        registerProvider(new KMMoviesProvider(networkClient));
        registerProvider(new FMoviesProvider(networkClient));
        registerProvider(new VidRockProvider(networkClient));
        registerProvider(new TwoEmbedProvider(networkClient));
        registerProvider(new VixsrcProvider(networkClient));
        registerProvider(new MoviesModProvider(networkClient));
        registerProvider(new VidZeeProvider(networkClient));
        registerProvider(new HiAnimeProvider(networkClient));
        registerProvider(new EpornerProvider(networkClient));
    }

    public void setDisabledProviders(Set<String> disabledProviders) {
        this.disabledProviders = disabledProviders != null ? disabledProviders : new HashSet<>();
    }

    public void setTorrentChecker(TorrentioProvider.TorrentChecker checker) {
        this.torrentChecker = checker;
        
        List<StreamProvider> toRemove = new ArrayList<>();
        for (StreamProvider provider : providers) {
            if (provider instanceof TorrentioProvider) {
                toRemove.add(provider);
            }
        }
        providers.removeAll(toRemove);
        
        if (checker != null) {
            registerProvider(new TorrentioProvider(networkClient, checker));
        }
    }

    public void registerProvider(StreamProvider provider) {
        providers.add(provider);
    }

    public List<Stream> getStreams(SearchQuery query) {
        return getStreams(query, null);
    }

    public List<Stream> getStreams(SearchQuery query, ProgressCallback callback) {
        List<Stream> allStreams = new ArrayList<>();

        int enabledCount = 0;
        for (StreamProvider provider : providers) {
            if (provider.supportsMediaType(query.getMediaType())
                && !disabledProviders.contains(provider.getName())) {
                enabledCount++;
            }
        }

        if (callback != null) {
            callback.onProgress("Searching " + enabledCount + " providers...");
        }

        List<Future<List<Stream>>> futures = new ArrayList<>();

        for (StreamProvider provider : providers) {
            if (provider.supportsMediaType(query.getMediaType())
                && !disabledProviders.contains(provider.getName())) {

                if (callback != null) {
                    callback.onProviderStart(provider.getName());
                }

                Future<List<Stream>> future = executorService.submit(() -> {
                    try {
                        List<Stream> streams = provider.getStreams(query);
                        if (callback != null) {
                            callback.onProviderComplete(provider.getName(), streams != null ? streams.size() : 0);
                        }
                        return streams;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onProviderError(provider.getName(), e.getMessage());
                        }
                        return new ArrayList<>();
                    }
                });
                futures.add(future);
            }
        }

        for (Future<List<Stream>> future : futures) {
            try {
                List<Stream> result = future.get(60L, TimeUnit.SECONDS);
                if (result != null) {
                    allStreams.addAll(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A provider past its time is stopped, so it does not keep a pool thread.
                future.cancel(true);
            }
        }

        if (callback != null) {
            callback.onProgress("Found " + allStreams.size() + " total streams");
        }

        return allStreams;
    }

    public List<Stream> getStreamsFromProvider(SearchQuery query, String providerName) {
        for (StreamProvider provider : providers) {
            if (provider.getName().equalsIgnoreCase(providerName)
                && provider.supportsMediaType(query.getMediaType())) {
                try {
                    return provider.getStreams(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return new ArrayList<>();
    }

    public List<String> getProviderNames() {
        List<String> names = new ArrayList<>();
        for (StreamProvider provider : providers) {
            names.add(provider.getName());
        }
        return names;
    }

    public void shutdown() {
        executorService.shutdown();
    }
}
