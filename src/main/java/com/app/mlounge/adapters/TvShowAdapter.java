/*
 * Shows TV shows with a poster, year and rating, and opens the details screen when one is tapped.
 * The adapter keeps the constructor's list. updateTvShows replaces its contents and addTvShows
 * appends to it, and each then notifies so that getView runs again. getView reuses rows through a
 * ViewHolder and binds the text and poster on each call. It also replaces the tap handler, so a
 * tap opens the show currently in the row. Item ids are the shows' own ids.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.mlounge.R;
import com.app.mlounge.TvShowDetailsActivity;
import com.app.mlounge.models.TvShow;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public class TvShowAdapter extends BaseAdapter {
    
    private Context context;
    private List<TvShow> tvShows;
    private LayoutInflater inflater;
    
    public TvShowAdapter(Context context, List<TvShow> tvShows) {
        this.context = context;
        // This is the caller's list when it is non-null, so the update methods change that same
        // list object.
        this.tvShows = tvShows != null ? tvShows : new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return tvShows.size();
    }
    
    @Override
    public Object getItem(int position) {
        return tvShows.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Out-of-range positions yield -1
        if (position < 0 || position >= tvShows.size()) {
            return -1;
        }
        // Uses the show's own id rather than the position, so an id stays with its show when the
        // list is refilled in another order.
        return tvShows.get(position).getId();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_tv_show, parent, false);
            holder = new ViewHolder();
            holder.posterImageView = convertView.findViewById(R.id.tv_show_poster);
            holder.titleTextView = convertView.findViewById(R.id.tv_show_title);
            holder.yearTextView = convertView.findViewById(R.id.tv_show_year);
            holder.ratingTextView = convertView.findViewById(R.id.tv_show_rating);
            convertView.setTag(holder);
            
            // Make TV-friendly: set focusable
            convertView.setFocusable(true);
            // Focus settings are applied only when a row is first inflated, and they stay on the
            // view when it is recycled. Focus in touch mode is off, so a touch opens the show at
            // once.
            convertView.setFocusableInTouchMode(false);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        TvShow tvShow = tvShows.get(position);
        
        // Set click listener on the convertView
        convertView.setOnClickListener(v -> {
            // The details screen receives the show's id and name as the extras "tv_show_id" and
            // "tv_show_name".
            Intent intent = new Intent(context, TvShowDetailsActivity.class);
            intent.putExtra("tv_show_id", tvShow.getId());
            intent.putExtra("tv_show_name", tvShow.getName());
            context.startActivity(intent);
        });
        
        // Set title
        holder.titleTextView.setText(tvShow.getName());
        
        // Set year
        holder.yearTextView.setText(tvShow.getDisplayYear());
        
        // Set rating
        holder.ratingTextView.setText(String.format("%.1f", tvShow.getVoteAverage()));
        
        // Load poster image
        String posterUrl = tvShow.getFullPosterPath();
        // Only a null URL skips Glide. The TV icon serves as both placeholder and error image.
        if (posterUrl != null) {
            Glide.with(context)
                .load(posterUrl)
                .placeholder(R.drawable.ic_menu_tv_shows)
                .error(R.drawable.ic_menu_tv_shows)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.posterImageView);
        } else {
            holder.posterImageView.setImageResource(R.drawable.ic_menu_tv_shows);
        }
        
        return convertView;
    }
    
    private static class ViewHolder {
        ImageView posterImageView;
        TextView titleTextView;
        TextView yearTextView;
        TextView ratingTextView;
    }
    
    public void updateTvShows(List<TvShow> newTvShows) {
        tvShows.clear();
        if (newTvShows != null) {
            tvShows.addAll(newTvShows);
        }
        // Notifies even for a null list, since the old contents have been cleared.
        notifyDataSetChanged();
    }
    
    public void addTvShows(List<TvShow> newTvShows) {
        // A null list is ignored and no notify is sent.
        if (newTvShows != null) {
            tvShows.addAll(newTvShows);
            notifyDataSetChanged();
        }
    }
}
