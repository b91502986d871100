/*
 * Declares the TMDB v3 endpoints for movies, TV shows and lists, each returning a Retrofit Call
 * typed to its response model. The paths resolve against ApiClient's base URL. The API key is a
 * parameter of every call, because ApiClient adds no interceptor that could supply it. Path ids
 * are plain ints, or a String for lists, placed into the URL.
 */
package com.app.mlounge.api;

import com.app.mlounge.models.Credits;
import com.app.mlounge.models.ExternalIds;
import com.app.mlounge.models.GenreResponse;
import com.app.mlounge.models.MovieDetails;
import com.app.mlounge.models.MovieResponse;
import com.app.mlounge.models.ReleaseDatesResponse;
import com.app.mlounge.models.SeasonDetails;
import com.app.mlounge.models.TMDBListResponse;
import com.app.mlounge.models.TvContentRatingsResponse;
import com.app.mlounge.models.TvShowCredits;
import com.app.mlounge.models.TvShowDetails;
import com.app.mlounge.models.TvShowResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * TMDB v3. The key travels as the api_key query. A null genre or year leaves its query out, so
 * discover then filters by the remaining values only.
 */
public interface TMDBApiService {

    // Movies
    @GET("movie/popular")
    Call<MovieResponse> getPopularMovies(@Query("api_key") String apiKey, @Query("page") int page);

    /**
     * genre is a String and passes through as written; year is a boxed Integer, so null leaves it
     * out, while includeAdult is a primitive and is always sent as true or false.
     */
    @GET("discover/movie")
    Call<MovieResponse> getMovies(@Query("api_key") String apiKey, @Query("page") int page,
                                  @Query("with_genres") String genre,
                                  @Query("primary_release_year") Integer year,
                                  @Query("sort_by") String sortBy,
                                  @Query("include_adult") boolean includeAdult);

    /**
     * Retrofit URL-encodes the query text; page and include_adult are always sent.
     */
    @GET("search/movie")
    Call<MovieResponse> searchMovies(@Query("api_key") String apiKey, @Query("query") String query,
                                     @Query("page") int page, @Query("include_adult") boolean includeAdult);

    @GET("genre/movie/list")
    Call<GenreResponse> getMovieGenres(@Query("api_key") String apiKey);

    /**
     * movieId is TMDB's numeric id, placed in the path; the credits, release dates and similar
     * calls below take the same id.
     */
    @GET("movie/{movie_id}")
    Call<MovieDetails> getMovieDetails(@Path("movie_id") int movieId, @Query("api_key") String apiKey);

    @GET("movie/{movie_id}/credits")
    Call<Credits> getMovieCredits(@Path("movie_id") int movieId, @Query("api_key") String apiKey);

    @GET("movie/{movie_id}/release_dates")
    Call<ReleaseDatesResponse> getMovieReleaseDates(@Path("movie_id") int movieId, @Query("api_key") String apiKey);

    @GET("movie/{movie_id}/similar")
    Call<MovieResponse> getSimilarMovies(@Path("movie_id") int movieId, @Query("api_key") String apiKey,
                                         @Query("page") int page);

    // Lists
    @GET("list/{list_id}")
    Call<TMDBListResponse> getList(@Path("list_id") String listId, @Query("page") int page,
                                   @Query("api_key") String apiKey);

    // TV shows
    @GET("tv/popular")
    Call<TvShowResponse> getPopularTvShows(@Query("api_key") String apiKey, @Query("page") int page);

    /**
     * Same shape as the movie discover call, but the year filter here is first_air_date_year
     * rather than primary_release_year.
     */
    @GET("discover/tv")
    Call<TvShowResponse> getTvShows(@Query("api_key") String apiKey, @Query("page") int page,
                                    @Query("with_genres") String genre,
                                    @Query("first_air_date_year") Integer year,
                                    @Query("sort_by") String sortBy,
                                    @Query("include_adult") boolean includeAdult);

    /**
     * Works like searchMovies against the TV index; an empty result is still a normal response,
     * not an error.
     */
    @GET("search/tv")
    Call<TvShowResponse> searchTvShows(@Query("api_key") String apiKey, @Query("query") String query,
                                       @Query("page") int page, @Query("include_adult") boolean includeAdult);

    @GET("genre/tv/list")
    Call<GenreResponse> getTvGenres(@Query("api_key") String apiKey);

    /**
     * The TV detail calls mirror the movie ones but are keyed by tv_id.
     */
    @GET("tv/{tv_id}")
    Call<TvShowDetails> getTvShowDetails(@Path("tv_id") int tvId, @Query("api_key") String apiKey);

    @GET("tv/{tv_id}/credits")
    Call<TvShowCredits> getTvShowCredits(@Path("tv_id") int tvId, @Query("api_key") String apiKey);

    @GET("tv/{tv_id}/external_ids")
    Call<ExternalIds> getTvShowExternalIds(@Path("tv_id") int tvId, @Query("api_key") String apiKey);

    /**
     * TV ratings come from this separate content_ratings endpoint, while movies use release_dates.
     */
    @GET("tv/{tv_id}/content_ratings")
    Call<TvContentRatingsResponse> getTvShowContentRatings(@Path("tv_id") int tvId, @Query("api_key") String apiKey);

    @GET("tv/{tv_id}/similar")
    Call<TvShowResponse> getSimilarTvShows(@Path("tv_id") int tvId, @Query("api_key") String apiKey,
                                           @Query("page") int page);

    /**
     * Takes two path values, the show id and the season number, so season 1 of show 1399 requests
     * tv/1399/season/1.
     */
    @GET("tv/{tv_id}/season/{season_number}")
    Call<SeasonDetails> getSeasonDetails(@Path("tv_id") int tvId, @Path("season_number") int seasonNumber,
                                         @Query("api_key") String apiKey);
}
