package com.sysalin.api;

/**
 * Live progress of SysalinApi.getStreams: one call per provider started, finished or failed,
 * and a status line before and after the search.
 */
public interface ProgressCallback {
    void onProgress(String status);

    void onProviderStart(String providerName);

    void onProviderComplete(String providerName, int streamCount);

    void onProviderError(String providerName, String error);
}
