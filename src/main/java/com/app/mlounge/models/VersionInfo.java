package com.app.mlounge.models;

/**
 * What the version check read from the server: its version code, changelog text and the
 * optional address of the new build.
 */
public class VersionInfo {
    private final int version;
    private final String changelog;
    private final String updateURL;

    public VersionInfo(int version, String changelog, String updateURL) {
        this.version = version;
        this.changelog = changelog;
        this.updateURL = updateURL;
    }

    public int getVersion() {
        return version;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getUpdateURL() {
        return updateURL;
    }
}
