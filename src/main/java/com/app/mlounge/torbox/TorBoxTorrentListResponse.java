/*
 * Gson target for the torrent list: each TorrentItem has an id, a hash and its files. TorrentFile
 * adds a name-based video check that callers can use to pick playable files.
 */
package com.app.mlounge.torbox;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;

/**
 * Answer of torrents/mylist without an id: every torrent of the account with its files.
 */
public class TorBoxTorrentListResponse {
    /**
     * Read from JSON but never exposed; callers only get data, which is null when the key is
     * absent.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("data")
    private List<TorrentItem> data;

    public List<TorrentItem> getData() { return data; }

    public static class TorrentItem {
        @SerializedName("id")
        private int id;
        @SerializedName("hash")
        private String hash;
        @SerializedName("files")
        private List<TorrentFile> files;

        public int getId() { return id; }
        public String getHash() { return hash; }
        public List<TorrentFile> getFiles() { return files; }
    }

    public static class TorrentFile {
        /**
         * Compared against the lower-cased end of the file name, so order and case here do not
         * matter.
         */
        private static final String[] VIDEO_EXTENSIONS = {".mp4", ".mkv", ".avi", ".mov", ".wmv",
                ".webm", ".m4v", ".ts", ".m2ts", ".mpg", ".mpeg"};

        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("size")
        private long size;

        public int getId() { return id; }
        public String getName() { return name; }
        public long getSize() { return size; }

        /**
         * False for a null name. Example: Show.S01E01.MP4 lowers to show.s01e01.mp4 and ends with
         * .mp4, so it returns true. A name like clip.mkv.part matches nothing and returns false.
         */
        public boolean isVideoFile() {
            if (name == null) return false;
            // Locale.ROOT keeps the lower-casing independent of the device language, such as the
            // Turkish dotless i.
            String lower = name.toLowerCase(Locale.ROOT);
            for (String extension : VIDEO_EXTENSIONS) {
                if (lower.endsWith(extension)) return true;
            }
            return false;
        }
    }
}
