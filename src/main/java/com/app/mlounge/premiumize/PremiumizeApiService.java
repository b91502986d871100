/*
 * Declares the account endpoints as Retrofit methods. Each returns an unexecuted Call that the
 * caller runs with execute or enqueue, and Gson maps the JSON body onto the named response class.
 */
package com.app.mlounge.premiumize;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Premiumize API calls, each authorised by the personal API key.
 */
public interface PremiumizeApiService {

    /**
     * Here the key travels in the query string, while the POST methods send it as a form field.
     */
    @GET("account/info")
    Call<PremiumizeUserInfo> checkApiKey(@Query("apikey") String apiKey);

    /**
     * FormUrlEncoded is required for the Field parameters; src is URL-encoded into the request
     * body.
     */
    @FormUrlEncoded
    @POST("transfer/create")
    Call<PremiumizeTransferResponse> createTransfer(@Field("apikey") String apiKey,
                                                    @Field("src") String magnet);

    @GET("transfer/list")
    Call<PremiumizeTransferList> getTransfers(@Query("apikey") String apiKey);

    /**
     * Uses the same src field name as transfer/create, but it carries the fileId argument.
     */
    @FormUrlEncoded
    @POST("transfer/directdl")
    Call<PremiumizeDirectDlResponse> getDirectLink(@Field("apikey") String apiKey,
                                                   @Field("src") String fileId);

    /**
     * The id query selects which folder's entries are listed.
     */
    @GET("folder/list")
    Call<PremiumizeFolderListResponse> getFolderList(@Query("apikey") String apiKey,
                                                     @Query("id") String folderId);
}
