package com.app.mlounge.premiumize;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of transfer/create: the new transfer's id.
 */
public class PremiumizeTransferResponse {
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }
}
