package com.app.mlounge.models;

import android.app.DownloadManager;

/**
 * Represents a download item with its status and metadata
 */
public class DownloadItem {
    /**
     * The id has no setter. Status, reason and the byte counts are updated in place through
     * setters.
     */
    private long downloadId;
    private String title;
    private String uri;
    private int status;
    private int reason;
    private long totalBytes;
    private long downloadedBytes;
    private String localUri;

    public DownloadItem(long downloadId, String title, String uri, int status, int reason, 
                       long totalBytes, long downloadedBytes, String localUri) {
        this.downloadId = downloadId;
        this.title = title;
        this.uri = uri;
        this.status = status;
        this.reason = reason;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.localUri = localUri;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public int getStatus() {
        return status;
    }

    public int getReason() {
        return reason;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public String getLocalUri() {
        return localUri;
    }

    /**
     * Get download progress as percentage (0-100)
     */
    public int getProgress() {
        // A zero or negative total means the size is unknown, so this reports 0 instead of
        // dividing by zero.
        if (totalBytes <= 0) {
            return 0;
        }
        // Multiplies before dividing so integer division keeps precision: 512 of 2048 bytes gives
        // 51200 / 2048 = 25. It truncates, so 2047 of 2048 reports 99.
        return (int) ((downloadedBytes * 100) / totalBytes);
    }

    /**
     * Check if download is completed
     */
    public boolean isCompleted() {
        // These predicates compare against DownloadManager status constants, so status must hold
        // one of those values for exactly one of them to be true.
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * Check if download failed
     */
    public boolean isFailed() {
        return status == DownloadManager.STATUS_FAILED;
    }

    /**
     * Check if download is paused
     */
    public boolean isPaused() {
        return status == DownloadManager.STATUS_PAUSED;
    }

    /**
     * Check if download is currently running
     */
    public boolean isRunning() {
        return status == DownloadManager.STATUS_RUNNING;
    }

    /**
     * Check if download is pending
     */
    public boolean isPending() {
        return status == DownloadManager.STATUS_PENDING;
    }

    /**
     * Update the status of this download item
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Update the reason code for this download
     */
    public void setReason(int reason) {
        this.reason = reason;
    }

    /**
     * Update the total bytes for this download
     */
    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * Update the downloaded bytes for this download
     */
    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    /**
     * Update the local URI for this download
     */
    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }
}
