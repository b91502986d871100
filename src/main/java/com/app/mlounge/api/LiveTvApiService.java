package com.app.mlounge.api;

import com.app.mlounge.models.CDNLiveResponse;
import com.app.mlounge.models.DDLChannelResponse;
import com.app.mlounge.models.DDLLinkResponse;
import com.app.mlounge.models.TVNowLinkResponse;
import com.app.mlounge.models.TVNowResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Live TV endpoints. The TVNow calls go through the TVNow client, the DDL calls through the DDL
 * client (see LiveTvApiClient); the @Url calls take a full URL.
 */
public interface LiveTvApiService {
    @GET("channels")
    Call<TVNowResponse> getTVNowChannels();

    @GET("links/{pk_id}")
    Call<TVNowLinkResponse> getTVNowLink(@Path("pk_id") int pkId);

    @GET
    Call<CDNLiveResponse> getCDNLiveChannels(@Url String url);

    @GET("channels")
    Call<List<DDLChannelResponse>> getDDLChannels();

    @GET
    Call<DDLLinkResponse> getDDLLink(@Url String linksUrl);
}
