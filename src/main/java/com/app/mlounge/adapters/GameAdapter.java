/*
 * Backs a list or grid of games built on BaseAdapter. Each row shows a cover loaded with Glide,
 * the name, the platform and a mark for downloaded games. Rows are reused through a view holder
 * stored in the view's tag. A tap opens the details screen, and every field it needs is passed as
 * an intent extra. updateGames and addGames change the held list in place and then notify
 * observers.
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

import com.app.mlounge.GameDetailsActivity;
import com.app.mlounge.R;
import com.app.mlounge.models.Game;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends BaseAdapter {
    private Context context;
    private List<Game> games;
    private LayoutInflater inflater;

    public GameAdapter(Context context, List<Game> games) {
        this.context = context;
        // The list passed in is kept by reference, not copied. Because updateGames and addGames
        // change it in place, the caller's list changes as well. A null list becomes a new empty
        // one, so the count is always defined.
        this.games = games != null ? games : new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return games.size();
    }

    @Override
    public Object getItem(int position) {
        return games.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids don't stay with a game when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no view is given to reuse. The holder is stored in the
        // tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_game, parent, false);
            holder = new ViewHolder();
            holder.coverImageView = convertView.findViewById(R.id.game_cover);
            holder.titleTextView = convertView.findViewById(R.id.game_title);
            holder.platformTextView = convertView.findViewById(R.id.game_platform);
            holder.downloadedIcon = convertView.findViewById(R.id.downloaded_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Game game = games.get(position);
        
        // Set game name
        holder.titleTextView.setText(game.getName());
        
        // Set platform name
        holder.platformTextView.setText(game.getPlatformDisplayName());
        
        // Set downloaded icon
        holder.downloadedIcon.setVisibility(game.isDownloaded() ? View.VISIBLE : View.GONE);
        
        // Load image with Glide
        String coverUrl = game.getCoverUrl();
        // Null and empty URLs both take the fallback branch. For a real URL, the game icon is
        // shown while loading and also on error.
        if (coverUrl != null && !coverUrl.isEmpty()) {
            Glide.with(context)
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_menu_games)
                    .error(R.drawable.ic_menu_games)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.coverImageView);
        } else {
            // Generic game cover if no URL. A cover still loading for the row's earlier game is
            // cancelled first, or it would land here later.
            Glide.with(context).clear(holder.coverImageView);
            holder.coverImageView.setImageResource(R.drawable.ic_menu_games);
        }
        
        // Click to open details
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GameDetailsActivity.class);
                intent.putExtra("game_name", game.getName());
                intent.putExtra("game_filename", game.getFileName());
                intent.putExtra("game_download_url", game.getDownloadUrl());
                intent.putExtra("game_size", game.getFileSize());
                intent.putExtra("game_platform", game.getPlatform());
                intent.putExtra("game_region", game.getRegion());
                intent.putExtra("game_local_path", game.getLocalPath());
                intent.putExtra("game_is_downloaded", game.isDownloaded());
                intent.putExtra("game_cover_url", game.getCoverUrl());
                context.startActivity(intent);
            }
        });
        
        return convertView;
    }

    /**
     * Replaces the contents in place. A null list leaves it empty, and listeners are still
     * notified. The new games are copied first, since they may be the very list this adapter holds.
     */
    public void updateGames(List<Game> newGames) {
        newGames = newGames != null ? new ArrayList<>(newGames) : null;
        games.clear();
        if (newGames != null) {
            games.addAll(newGames);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends to the end and refreshes. A null list changes nothing and sends no notification,
     * unlike updateGames.
     */
    public void addGames(List<Game> newGames) {
        if (newGames != null) {
            games.addAll(newGames);
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        ImageView coverImageView;
        TextView titleTextView;
        TextView platformTextView;
        ImageView downloadedIcon;
    }
}
