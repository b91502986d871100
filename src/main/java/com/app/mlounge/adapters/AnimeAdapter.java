/*
 * Adapts Anime records to a grid of item_anime cells. getView binds the name, type, rating,
 * episode count and poster, and recycled cells keep their lookups in a ViewHolder tag. The adapter
 * owns a private ArrayList: the constructor and updateAnimes copy the list they are given, and
 * addAnimes appends to that copy. Changes to the caller's list therefore reach the grid only
 * through one of these methods.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.mlounge.R;
import com.app.mlounge.models.Anime;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Anime poster grid. It keeps its own copy of the list, so AnimeFragment appends each page to both
 * its list and this one.
 */
public class AnimeAdapter extends BaseAdapter {

    private Context context;
    private List<Anime> animes;
    private LayoutInflater inflater;

    public AnimeAdapter(Context context, List<Anime> animes) {
        this.context = context;
        // Copied, so later changes to the caller's list do not reach the grid until addAnimes or
        // updateAnimes is called.
        this.animes = new ArrayList<>(animes);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return animes.size();
    }

    @Override
    public Object getItem(int position) {
        return animes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_anime, parent, false);
            holder = new ViewHolder();
            holder.poster = convertView.findViewById(R.id.anime_poster);
            holder.title = convertView.findViewById(R.id.anime_title);
            holder.type = convertView.findViewById(R.id.anime_type);
            holder.rating = convertView.findViewById(R.id.anime_rating);
            holder.episodes = convertView.findViewById(R.id.anime_episodes);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Anime anime = animes.get(position);
        holder.title.setText(anime.getName());
        holder.type.setText(anime.getType() != null ? anime.getType() : "");
        holder.rating.setText(anime.getRating() != null ? anime.getRating() : "");
        // A missing episodes object counts as 0, and any count of 0 or less shows "?"; a count of
        // 12 shows "12".
        int totalEpisodes = anime.getEpisodes() != null ? anime.getEpisodes().getTotalEpisodes() : 0;
        holder.episodes.setText(totalEpisodes > 0 ? String.valueOf(totalEpisodes) : "?");

        // An empty poster string is treated like a missing one and gets the fallback icon.
        if (anime.getPoster() != null && !anime.getPoster().isEmpty()) {
            Glide.with(context)
                    .load(anime.getPoster())
                    .placeholder(R.drawable.ic_menu_anime)
                    .error(R.drawable.ic_menu_anime)
                    .into(holder.poster);
        } else {
            holder.poster.setImageResource(R.drawable.ic_menu_anime);
        }
        return convertView;
    }

    public void updateAnimes(List<Anime> newAnimes) {
        // Replaces the whole list with a fresh copy.
        animes = new ArrayList<>(newAnimes);
        notifyDataSetChanged();
    }

    public void addAnimes(List<Anime> moreAnimes) {
        // Appends to the adapter's own copy, then redraws, so the grid grows by one page.
        animes.addAll(moreAnimes);
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView poster;
        TextView title;
        TextView type;
        TextView rating;
        TextView episodes;
    }
}
