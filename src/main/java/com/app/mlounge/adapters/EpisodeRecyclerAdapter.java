/*
 * Binds one season's episodes into cards: each row shows the episode number and name, loads the
 * still through Glide, and reads saved watch progress from WatchlistDatabaseHelper while it binds.
 * Call setShowInfo before rows bind, because the progress key is built from the show id and season
 * it stores, and both are 0 until then. updateEpisodes swaps in a new list and redraws every row.
 * A tap hands that row's Episode to the listener, if one was given.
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
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.Episode;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Episode cards of one season in the TV episode picker, each with its still and any saved watch
 * progress (key tv_<show>_s<season>_e<episode>).
 */
public class EpisodeRecyclerAdapter extends RecyclerView.Adapter<EpisodeRecyclerAdapter.EpisodeViewHolder> {

    private Context context;
    private List<Episode> episodes;
    private OnEpisodeClickListener listener;
    /**
     * Opened once per adapter and queried on every bind, so each row scrolled into view costs one
     * database read on the thread that binds it.
     */
    private WatchlistDatabaseHelper dbHelper;
    private int tvShowId;
    private int seasonNumber;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(Episode episode);
    }

    public EpisodeRecyclerAdapter(Context context, List<Episode> episodes, OnEpisodeClickListener listener) {
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        this.dbHelper = new WatchlistDatabaseHelper(context);
    }

    /**
     * Rows already on screen are not redrawn here; only rows bound afterwards build their progress
     * key from the new values.
     */
    public void setShowInfo(int tvShowId, int seasonNumber) {
        this.tvShowId = tvShowId;
        this.seasonNumber = seasonNumber;
    }

    /**
     * The new list is kept by reference, not copied, so later changes the caller makes to it show
     * up on the next bind.
     */
    public void updateEpisodes(List<Episode> newEpisodes) {
        this.episodes = newEpisodes;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        Episode episode = episodes.get(position);

        holder.episodeNumber.setText("Episode " + episode.getEpisodeNumber());
        holder.episodeName.setText(episode.getName());

        // When the still path is null, Glide is skipped and the placeholder is set directly;
        // otherwise the same placeholder shows while loading and on failure.
        if (episode.getFullStillPath() != null) {
            Glide.with(context)
                    .load(episode.getFullStillPath())
                    .placeholder(R.drawable.ic_tv_placeholder)
                    .error(R.drawable.ic_tv_placeholder)
                    .into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_tv_placeholder);
        }

        // For show 1399, season 2, episode 5 the key is tv_1399_s2_e5, so the saved progress must
        // have been stored under that exact string.
        String contentId = "tv_" + tvShowId + "_s" + seasonNumber + "_e" + episode.getEpisodeNumber();
        float progress = dbHelper.getProgressPercentage(contentId);
        // The bar shows only for a positive percentage, and the cast drops the fraction, so 42.7
        // shows as 42; zero or no record hides the bar.
        if (progress > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress((int) progress);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onEpisodeClick(episode);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any episodes have
        // arrived.
        return episodes != null ? episodes.size() : 0;
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView episodeNumber;
        TextView episodeName;
        ProgressBar progressBar;

        EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.episode_thumbnail);
            episodeNumber = itemView.findViewById(R.id.episode_number);
            episodeName = itemView.findViewById(R.id.episode_name);
            progressBar = itemView.findViewById(R.id.episode_progress);
        }
    }
}
