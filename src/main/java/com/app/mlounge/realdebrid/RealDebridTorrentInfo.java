package com.app.mlounge.realdebrid;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer of torrents/info/{id}: the status, the torrent's files, and one hoster link per
 * selected file once the torrent is downloaded.
 */
public class RealDebridTorrentInfo {
    @SerializedName("status")
    private String status;

    @SerializedName("files")
    private List<TorrentFile> files;

    @SerializedName("links")
    private List<String> links;

    public String getStatus() {
        return status;
    }

    public List<TorrentFile> getFiles() {
        return files;
    }

    public List<String> getLinks() {
        return links;
    }

    public static class TorrentFile {
        @SerializedName("id")
        private int id;

        public int getId() {
            return id;
        }
    }
}
