/*
 * Models one downloadable game ROM and derives its file name, display name, region and cover URL
 * from the strings it is built from. There are three ways to create one. fromJson takes a name and
 * a download URL. The three-argument constructor starts from a base folder URL and needs
 * setRomDetails, and optionally setCoverExtension, afterwards. The four-argument constructor
 * starts from a file name. checkLocalFile can then mark whether the ROM already exists in a given
 * directory.
 */
package com.app.mlounge.models;

import java.io.File;
import java.net.URLDecoder;

/**
 * Represents a classic game available for download
 */
public class Game {
    private String name;
    private String fileName;
    private String downloadUrl;
    private String coverUrl;
    private String fileSize;
    private String platform;
    private String region;
    private String localPath;
    private boolean isDownloaded;
    /**
     * Used as a prefix by plain concatenation, so it needs its trailing separator: poster.png and
     * the file name are appended to it directly.
     */
    private String folderUrl; // Base folder URL

    /**
     * Create a Game from JSON parsing data
     * Extracts the filename from the download URL
     */
    public static Game fromJson(String name, String downloadUrl, String coverUrl, String platform) {
        Game game = new Game();
        game.name = name;
        game.downloadUrl = downloadUrl;
        game.coverUrl = coverUrl;
        game.platform = platform;
        game.isDownloaded = false;

        // Extract filename from download URL
        try {
            // URLDecoder turns %20 and + into spaces, so "roms/Zelda%20(USA).sfc" yields the file
            // name "Zelda (USA).sfc" and, further down, the region USA.
            String decodedUrl = URLDecoder.decode(downloadUrl, "UTF-8");
            int lastSlash = decodedUrl.lastIndexOf('/');
            if (lastSlash >= 0) {
                game.fileName = decodedUrl.substring(lastSlash + 1);
            } else {
                game.fileName = name + ".sfc";
            }
        } catch (Exception e) {
            // A decoding error, such as a malformed percent escape, falls back to the same
            // name-plus-.sfc guess as a URL with no slash.
            game.fileName = name + ".sfc";
        }

        // Extract region from filename
        game.region = game.extractRegion(game.fileName);

        return game;
    }

    public Game(String name, String folderUrl, String platform) {
        this.name = name;
        this.folderUrl = folderUrl;
        this.platform = platform;
        // The cover defaults to a PNG poster in the folder, and setCoverExtension can change the
        // extension later. fileName and downloadUrl stay null until setRomDetails runs.
        this.coverUrl = folderUrl + "poster.png";
        this.isDownloaded = false;
    }
    
    /**
     * Set the cover URL to the poster file with the given extension
     */
    public void setCoverExtension(String extension) {
        // A null folder or extension leaves the current cover URL as it is.
        if (folderUrl != null && extension != null) {
            this.coverUrl = folderUrl + "poster." + extension;
        }
    }

    public Game(String fileName, String downloadUrl, String fileSize, String platform) {
        // Only this creation path derives the display name from the file name through cleanupName;
        // the other paths keep the name they are given.
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.fileSize = fileSize;
        this.platform = platform;

        // Parse game name from filename (remove extension, region tags, etc)
        this.name = cleanupName(fileName);
        this.region = extractRegion(fileName);
        this.isDownloaded = false;
    }

    public Game() {
    }

    public void setRomDetails(String fileName, String fileSize) {
        this.fileName = fileName;
        // Only spaces are escaped, and every other character of the file name is appended as
        // given.
        this.downloadUrl = folderUrl + fileName.replace(" ", "%20");
        this.fileSize = fileSize;
        this.region = extractRegion(fileName);
    }

    /**
     * Clean up filename to get display name
     * Example: "Super Mario World (USA).sfc" -> "Super Mario World"
     */
    private String cleanupName(String filename) {
        if (filename == null) return "";

        // Remove file extension
        int lastDot = filename.lastIndexOf('.');
        // The check lastDot > 0 keeps a name that only starts with a dot, such as ".rom", whole
        // instead of emptying it.
        String result = lastDot > 0 ? filename.substring(0, lastDot) : filename;

        // Remove tags in parentheses
        result = result.replaceAll("\\s*\\([^)]*\\)\\s*", " ").trim();

        // Remove tags in brackets
        result = result.replaceAll("\\s*\\[[^]]*\\]\\s*", " ").trim();

        // Remove multiple spaces
        result = result.replaceAll("\\s+", " ").trim();

        // Trace for "Super Mario World (USA) [!].sfc": the extension is removed, and the
        // parenthesised tag becomes a space, giving "Super Mario World [!]". The bracket tag is
        // then dropped and trimming leaves "Super Mario World".
        return result;
    }

    /**
     * Extract region from filename
     */
    private String extractRegion(String filename) {
        if (filename == null) return "Unknown";

        // Tags are matched with their parentheses and checked in this order, so "X (USA) (Europe)"
        // gives USA. A combined tag like "(USA, Europe)" matches none of them and gives Unknown.
        if (filename.contains("(USA)")) return "USA";
        if (filename.contains("(Europe)") || filename.contains("(EUR)")) return "Europe";
        if (filename.contains("(Japan)") || filename.contains("(JPN)")) return "Japan";
        if (filename.contains("(World)")) return "World";

        return "Unknown";
    }

    /**
     * Check if ROM file exists locally
     */
    public void checkLocalFile(File romsDir) {
        if (romsDir == null || fileName == null) return;

        File localFile = new File(romsDir, fileName);
        // localPath is written only when the file exists.
        this.isDownloaded = localFile.exists();
        if (isDownloaded) {
            this.localPath = localFile.getAbsolutePath();
        }
    }

    // Getters and Setters
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }

    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public String getCoverUrl() { return coverUrl; }
    public void setCoverUrl(String coverUrl) { this.coverUrl = coverUrl; }

    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }

    public boolean isDownloaded() { return isDownloaded; }
    public void setDownloaded(boolean downloaded) { isDownloaded = downloaded; }

    public String getFolderUrl() { return folderUrl; }
    public void setFolderUrl(String folderUrl) { this.folderUrl = folderUrl; }

    /**
     * Get platform display name
     */
    public String getPlatformDisplayName() {
        if (platform == null) return "Unknown";

        // Matching ignores case, and codes not listed come back uppercased, so "psx" shows as
        // "PSX".
        switch (platform.toLowerCase()) {
            case "snes": return "SNES";
            case "nes": return "NES";
            case "gb": return "GB";
            case "gbc": return "GBC";
            case "gba": return "GBA";
            case "n64": return "N64";
            case "genesis": return "Genesis";
            case "sms": return "Sega MS";
            default: return platform.toUpperCase();
        }
    }
}
