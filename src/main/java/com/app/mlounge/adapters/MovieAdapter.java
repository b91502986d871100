/*
 * Shows movies with a poster, release year, rating and watch-progress bar, and opens the details
 * screen when a movie is tapped. The adapter keeps the list passed to the constructor.
 * updateMovies replaces its contents and addMovies appends to it, and each then notifies so that
 * getView runs again. On every bind, getView reads the saved progress for the movie from the
 * watchlist database under an id prefixed with "movie_". Item ids are the movies' own ids, not
 * positions.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.mlounge.MovieDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Movie;
import com.app.mlounge.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public class MovieAdapter extends BaseAdapter {
    
    private Context context;
    /**
     * This is the caller's list when it is non-null, so updateMovies and addMovies change that
     * same list object.
     */
    private List<Movie> movies;
    private LayoutInflater inflater;
    private WatchlistDatabaseHelper dbHelper;
    
    public MovieAdapter(Context context, List<Movie> movies) {
        this.context = context;
        this.movies = movies != null ? movies : new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.dbHelper = new WatchlistDatabaseHelper(context);
    }
    
    @Override
    public int getCount() {
        return movies.size();
    }
    
    @Override
    public Object getItem(int position) {
        return movies.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Out-of-range positions yield -1
        if (position < 0 || position >= movies.size()) {
            return -1;
        }
        return movies.get(position).getId();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_movie, parent, false);
            holder = new ViewHolder();
            holder.posterImageView = convertView.findViewById(R.id.movie_poster);
            holder.titleTextView = convertView.findViewById(R.id.movie_title);
            holder.yearTextView = convertView.findViewById(R.id.movie_year);
            holder.ratingTextView = convertView.findViewById(R.id.movie_rating);
            holder.progressBar = convertView.findViewById(R.id.movie_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Movie movie = movies.get(position);
        
        // Set title
        holder.titleTextView.setText(movie.getTitle());
        
        // Set year
        String releaseDate = movie.getReleaseDate();
        if (releaseDate != null && !releaseDate.isEmpty()) {
            // Takes at most the first four characters: "2019-07-12" gives "2019", and a shorter
            // value such as "99" is shown whole. A null or empty date shows "N/A".
            String year = releaseDate.substring(0, Math.min(4, releaseDate.length()));
            holder.yearTextView.setText(year);
        } else {
            holder.yearTextView.setText("N/A");
        }
        
        // Set rating
        holder.ratingTextView.setText(String.format("%.1f", movie.getVoteAverage()));
        
        // Load poster image
        String posterUrl = movie.getFullPosterPath();
        // Only a null URL skips Glide. The fallback icon serves as both placeholder and error
        // image, so a recycled row shows the icon while the new poster loads.
        if (posterUrl != null) {
            Glide.with(context)
                .load(posterUrl)
                .placeholder(R.drawable.ic_menu_movies)
                .error(R.drawable.ic_menu_movies)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.posterImageView);
        } else {
            holder.posterImageView.setImageResource(R.drawable.ic_menu_movies);
        }
        
        // Handle progress bar visibility
        String contentId = "movie_" + movie.getId();
        // Progress is keyed by "movie_" plus the id, so id 550 reads "movie_550". This is a
        // database read on every bind.
        float progress = dbHelper.getProgressPercentage(contentId);
        
        // Debug logging
        Logger.d("MovieAdapter", "Movie " + movie.getTitle() + " - ContentId: " + contentId + ", Progress: " + progress + "%");
        
        // A value of zero or less hides the bar. Positive values are truncated for it, so 37.8
        // shows 37.
        if (progress > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress((int) progress);
            Logger.d("MovieAdapter", "Progress bar VISIBLE for movie " + movie.getTitle() + " at " + (int) progress + "%");
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        
        // Set click listener
        convertView.setOnClickListener(v -> {
            // The details screen receives the movie's id and title as the extras "movie_id" and
            // "movie_title".
            Intent intent = new Intent(context, MovieDetailsActivity.class);
            intent.putExtra("movie_id", movie.getId());
            intent.putExtra("movie_title", movie.getTitle());
            context.startActivity(intent);
        });
        
        return convertView;
    }
    
    private static class ViewHolder {
        ImageView posterImageView;
        TextView titleTextView;
        TextView yearTextView;
        TextView ratingTextView;
        ProgressBar progressBar;
    }
    
    public void updateMovies(List<Movie> newMovies) {
        movies.clear();
        if (newMovies != null) {
            movies.addAll(newMovies);
        }
        // Notifies even when newMovies is null, since the list has already been cleared.
        notifyDataSetChanged();
    }
    
    public void addMovies(List<Movie> newMovies) {
        // A null list is ignored and no notify is sent, because nothing changed.
        if (newMovies != null) {
            movies.addAll(newMovies);
            notifyDataSetChanged();
        }
    }
}
