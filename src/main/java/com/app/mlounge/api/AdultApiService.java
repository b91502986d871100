package com.app.mlounge.api;

import com.app.mlounge.models.AdultVideoDetailsResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The video API's details request; the category and search pages are read by AdultFragment.
 */
public interface AdultApiService {
    @GET("api/video/?thumbsize=big&format=json")
    Call<List<AdultVideoDetailsResponse>> getVideoDetails(@Query("id") String videoId);
}
