/*
 * Shows saved watch-progress records in a list or a grid, with a poster, a title, a subtitle that
 * depends on the content type and an optional progress bar. The layout is chosen once in the
 * constructor. Posters load with Glide, except empty paths and those on one excluded host, which
 * get a local icon instead. A tap passes the record to the listener.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper.WatchProgress;
import com.bumptech.glide.Glide;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private List<WatchProgress> historyItems;
    private OnHistoryItemClickListener listener;
    private Context context;
    private boolean showProgress;
    private int layoutResId;

    public interface OnHistoryItemClickListener {
        void onHistoryItemClick(WatchProgress item);
    }

    public HistoryAdapter(Context context, List<WatchProgress> historyItems, boolean showProgress, OnHistoryItemClickListener listener) {
        this(context, historyItems, showProgress, listener, false);
    }

    public HistoryAdapter(Context context, List<WatchProgress> historyItems, boolean showProgress, OnHistoryItemClickListener listener, boolean isGrid) {
        this.context = context;
        this.historyItems = historyItems;
        this.showProgress = showProgress;
        this.listener = listener;
        // Both layouts must contain the history_* view ids, because the holder looks up the same
        // ids in either one.
        this.layoutResId = isGrid ? R.layout.item_watchlist_grid : R.layout.item_history;
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(layoutResId, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        WatchProgress item = historyItems.get(position);
        
        holder.title.setText(item.title);
        
        // Set subtitle based on content type
        String subtitle;
        // TV shows season and episode, for example "S2 E5", and anime shows "Episode 5". Anything
        // else shows its duration in whole minutes, divided by 60000 and truncated, so 5,430,000
        // gives "90 min". A zero duration gives an empty subtitle.
        if ("tv".equals(item.contentType)) {
            subtitle = "S" + item.season + " E" + item.episode;
        } else if ("anime".equals(item.contentType)) {
            subtitle = "Episode " + item.episode;
        } else {
            subtitle = item.duration > 0 ? (int)(item.duration / 60000) + " min" : "";
        }
        holder.subtitle.setText(subtitle);
        
        // Show progress if enabled
        if (showProgress && item.duration > 0) {
            float progress = item.getProgressPercentage();
            if (progress > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress((int) progress);
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }
        
        // Load poster
        // If poster is empty or an 'imgur' link, use the local placeholder icon
        if (item.posterPath == null || item.posterPath.isEmpty() || item.posterPath.contains("imgur.com")) {
            // Set directly without Glide, so posters on the host checked above are never fetched.
            // A poster still loading for the row's earlier item is cancelled first, or it would
            // land here later.
            Glide.with(context).clear(holder.poster);
            holder.poster.setImageResource(R.drawable.ic_menu_movies);
        } else {
            Glide.with(context)
                    .load(item.posterPath)
                    .placeholder(R.drawable.ic_menu_movies)
                    .error(R.drawable.ic_menu_movies)
                    .into(holder.poster);
        }
        
        // Click listener
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHistoryItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return historyItems != null ? historyItems.size() : 0;
    }

    /**
     * The reference is swapped without copying, and every row is rebound.
     */
    public void updateHistory(List<WatchProgress> newItems) {
        this.historyItems = newItems;
        notifyDataSetChanged();
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView title;
        TextView subtitle;
        ProgressBar progressBar;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.history_poster);
            title = itemView.findViewById(R.id.history_title);
            subtitle = itemView.findViewById(R.id.history_subtitle);
            progressBar = itemView.findViewById(R.id.history_progress);
        }
    }
}
