/*
 * Feeds a grid of saved titles from one mixed list that can hold Movie, TvShow, Anime and
 * WatchlistItem objects. getView picks the title, subtitle and poster for each type. updateItems
 * copies the given entries into the adapter's own list, so the caller's list can change afterwards
 * without affecting the grid. contentType only chooses which placeholder icon is shown.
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
import com.app.mlounge.database.WatchlistDatabaseHelper.WatchlistItem;
import com.app.mlounge.models.Anime;
import com.app.mlounge.models.Movie;
import com.app.mlounge.models.TvShow;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of watchlist entries of one category: Movie, TvShow, Anime, or WatchlistItem (live TV and
 * adult). Rows set no click handlers of their own, so the grid's item click and long press (which
 * removes a live channel) reach the fragment.
 */
public class WatchlistGridAdapter extends BaseAdapter {

    private Context context;
    /**
     * Typed as Object so the four model types can share one list. The adapter owns it and refills
     * it in place in updateItems.
     */
    private List<Object> items;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    private String contentType;

    public interface OnItemClickListener {
        void onItemClick(Object item, int position);
    }

    public WatchlistGridAdapter(Context context, String contentType) {
        this.context = context;
        this.contentType = contentType;
        this.items = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Does not refresh the grid; the new placeholder appears only on rows drawn after the next
     * notify or scroll.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Clears the list, then copies the new entries in; a null argument leaves the grid empty.
     */
    public void updateItems(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not follow an entry across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view below is set on each call, even to empty, to overwrite
        // what the previous item left there.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_watchlist_grid, parent, false);
        }
        ImageView poster = convertView.findViewById(R.id.history_poster);
        TextView title = convertView.findViewById(R.id.history_title);
        TextView subtitle = convertView.findViewById(R.id.history_subtitle);
        ProgressBar progressBar = convertView.findViewById(R.id.history_progress);
        // The progress bar is hidden for every entry in this grid.
        progressBar.setVisibility(View.GONE);

        Object item = items.get(position);
        String name = null, detail = null, image = null;
        if (item instanceof Movie) {
            Movie movie = (Movie) item;
            name = movie.getTitle();
            // Only the year is shown, so "2019-07-26" becomes "2019"; a null date, or one shorter
            // than four characters, gives an empty subtitle.
            detail = movie.getReleaseDate() != null && movie.getReleaseDate().length() >= 4
                    ? movie.getReleaseDate().substring(0, 4) : "";
            image = movie.getFullPosterPath();
        } else if (item instanceof TvShow) {
            TvShow show = (TvShow) item;
            name = show.getName();
            detail = show.getDisplayYear();
            image = show.getFullPosterPath();
        } else if (item instanceof Anime) {
            Anime anime = (Anime) item;
            name = anime.getName();
            detail = anime.getRating();
            image = anime.getPoster();
        } else if (item instanceof WatchlistItem) {
            WatchlistItem entry = (WatchlistItem) item;
            name = entry.title;
            detail = entry.subtitle;
            image = entry.posterPath;
        }
        // An item of any other type leaves name, detail and image null, so the row shows empty
        // text and the placeholder.
        title.setText(name);
        subtitle.setText(detail);

        // The live TV category uses the TV icon for loading, failure and missing posters; every
        // other category uses the movie icon.
        int placeholder = "livetv".equals(contentType) ? R.drawable.ic_menu_live_tv : R.drawable.ic_menu_movies;
        // An empty poster string is treated like null, so Glide is skipped and the placeholder is
        // set directly.
        if (image != null && !image.isEmpty()) {
            Glide.with(context).load(image).placeholder(placeholder).error(placeholder).into(poster);
        } else {
            poster.setImageResource(placeholder);
        }
        return convertView;
    }
}
