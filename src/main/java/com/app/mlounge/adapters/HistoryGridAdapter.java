/*
 * Binds watch-progress records to grid cells that show a poster, title, subtitle and an optional
 * progress bar. updateItems copies the given records into the adapter's own list and notifies the
 * grid, which then calls getView for each visible cell. getView reuses recycled cells through a
 * ViewHolder kept in the view tag and sets every field on each bind, so nothing is left over from
 * a previous record. Taps go to the listener set through setOnItemClickListener, together with the
 * record and its position.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper.WatchProgress;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public class HistoryGridAdapter extends BaseAdapter {
    
    private Context context;
    private List<WatchProgress> items;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    /**
     * When false, every bar stays hidden; when true, a bar appears only for records with a
     * positive duration and a positive percentage.
     */
    private boolean showProgress;
    
    public interface OnItemClickListener {
        void onItemClick(WatchProgress progress, int position);
    }
    
    public HistoryGridAdapter(Context context, boolean showProgress) {
        this.context = context;
        this.items = new ArrayList<>();
        this.showProgress = showProgress;
        this.inflater = LayoutInflater.from(context);
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public WatchProgress getItem(int position) {
        return items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a slot rather than a record and shifts when the items
        // are reordered.
        return position;
    }
    
    /**
     * Does not notify the grid, so the new setting shows only when cells are next bound, for
     * example after updateItems.
     */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
    
    public void updateItems(List<WatchProgress> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_watchlist_grid, parent, false);
            holder = new ViewHolder();
            holder.poster = convertView.findViewById(R.id.history_poster);
            holder.title = convertView.findViewById(R.id.history_title);
            holder.subtitle = convertView.findViewById(R.id.history_subtitle);
            holder.progressBar = convertView.findViewById(R.id.history_progress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        WatchProgress progress = items.get(position);
        
        // Set title
        holder.title.setText(progress.title);
        
        // Set subtitle based on content type
        String subtitle = "";
        // TV records show season and episode, so season 2 episode 5 gives "S2 E5". Anime shows
        // only the episode. Anything else shows its length in minutes when the duration is known,
        // and an empty string otherwise.
        if ("tv".equals(progress.contentType)) {
            subtitle = "S" + progress.season + " E" + progress.episode;
        } else if ("anime".equals(progress.contentType)) {
            subtitle = "Episode " + progress.episode;
        } else if (progress.duration > 0) {
            // Dividing by 60000 means duration is in milliseconds, and the result is truncated:
            // 5,430,000 gives "90 min".
            int minutes = (int) (progress.duration / 60000);
            subtitle = minutes + " min";
        }
        holder.subtitle.setText(subtitle);
        
        // Handle progress bar visibility
        if (showProgress && progress.duration > 0) {
            float progressPercentage = progress.getProgressPercentage();
            if (progressPercentage > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress((int) progressPercentage);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        
        // Load poster image
        if (progress.posterPath != null && !progress.posterPath.isEmpty() && !progress.posterPath.contains("imgur.com")) {
            // Glide loads the poster only when the path is non-empty and does not contain
            // "imgur.com". Otherwise the fallback icon is set directly, which also replaces a
            // poster left by a recycled cell.
            Glide.with(context)
                .load(progress.posterPath)
                .placeholder(R.drawable.ic_menu_movies)
                .error(R.drawable.ic_menu_movies)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.poster);
        } else {
            holder.poster.setImageResource(R.drawable.ic_menu_movies);
        }
        
        // Handle click
        convertView.setOnClickListener(v -> {
            // The listener is read at tap time, so one set after binding still receives taps.
            // Rebinding a recycled cell replaces this handler with one for the new record.
            if (clickListener != null) {
                clickListener.onItemClick(progress, position);
            }
        });
        
        return convertView;
    }
    
    private static class ViewHolder {
        ImageView poster;
        TextView title;
        TextView subtitle;
        ProgressBar progressBar;
    }
}
