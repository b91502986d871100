/*
 * Holds the added torrent's id, which the info and selectFiles calls take as their {id} path part.
 */
package com.app.mlounge.realdebrid;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of torrents/addMagnet.
 */
public class RealDebridTorrentAddResponse {
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
