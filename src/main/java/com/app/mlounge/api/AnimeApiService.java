/*
 * Declares the anime API calls as Retrofit Calls that the caller enqueues or executes. The
 * relative paths resolve against AnimeApiClient's base URL, so "home" becomes that base followed
 * by home.
 */
package com.app.mlounge.api;

import com.app.mlounge.models.AnimeDetailsResponse;
import com.app.mlounge.models.AnimeEpisodesResponse;
import com.app.mlounge.models.AnimeHomeResponse;
import com.app.mlounge.models.AnimeSearchResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The anime API. A null query value is left out of the request.
 */
public interface AnimeApiService {
    @GET("home")
    Call<AnimeHomeResponse> getAnimeHome();

    /**
     * page is an int, so it is always sent; every filter is a String, and passing null for one
     * drops it from the query.
     */
    @GET("search")
    Call<AnimeSearchResponse> searchAnime(@Query("q") String query, @Query("page") int page,
                                          @Query("genres") String genres, @Query("type") String type,
                                          @Query("status") String status, @Query("rated") String rated,
                                          @Query("score") String score, @Query("season") String season,
                                          @Query("language") String language, @Query("sort") String sort);

    /**
     * The id is inserted as a single path segment, which Retrofit URL-encodes, so an id that
     * contains a slash does not split the path.
     */
    @GET("anime/{id}")
    Call<AnimeDetailsResponse> getAnimeDetails(@Path("id") String animeId);

    @GET("anime/{id}/episodes")
    Call<AnimeEpisodesResponse> getAnimeEpisodes(@Path("id") String animeId);
}
