/*
 * Adapts a list of AdultVideo records to a grid of item_adult cells, filling each cell's thumbnail
 * and text in getView. Cells are recycled through a ViewHolder kept as the view's tag. Each bind
 * therefore sets every field, using empty strings and the fallback icon, so nothing from a
 * previously shown video is left behind. Thumbnails load through Glide, with the section icon as
 * both placeholder and error image.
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
import com.app.mlounge.models.AdultVideo;
import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Locale;

/**
 * Video thumbnail grid. The caller's list is kept, not copied: AdultFragment pages by appending to
 * it and calling notifyDataSetChanged.
 */
public class AdultAdapter extends BaseAdapter {

    private Context context;
    private List<AdultVideo> videos;
    private LayoutInflater inflater;

    public AdultAdapter(Context context, List<AdultVideo> videos) {
        this.context = context;
        this.videos = videos;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the list has no stable ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups happen only for a new cell; recycled cells reuse
        // the holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_adult, parent, false);
            holder = new ViewHolder();
            holder.poster = convertView.findViewById(R.id.adult_poster);
            holder.title = convertView.findViewById(R.id.adult_title);
            holder.duration = convertView.findViewById(R.id.adult_duration);
            holder.rating = convertView.findViewById(R.id.adult_rating);
            holder.views = convertView.findViewById(R.id.adult_views);
            holder.extraInfo = convertView.findViewById(R.id.adult_extra_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdultVideo video = videos.get(position);
        holder.title.setText(video.getTitle());
        // Null duration or rating become empty text rather than keeping the previous video's
        // values.
        holder.duration.setText(video.getLengthMin() != null ? video.getLengthMin() : "");
        holder.rating.setText(video.getRate() != null ? "★ " + video.getRate() : "");
        // Groups thousands using the device locale, so 1234567 shows as "1,234,567" in an English
        // locale.
        holder.views.setText(String.format(Locale.getDefault(), "%,d", video.getViews()));
        // Keeps the first ten characters of getAdded(); a null value or one shorter than ten shows
        // blank instead of making substring throw.
        holder.extraInfo.setText(video.getAdded() != null && video.getAdded().length() >= 10
                ? video.getAdded().substring(0, 10) : "");

        if (video.getDefaultThumb() != null && video.getDefaultThumb().getSrc() != null) {
            Glide.with(context)
                    .load(video.getDefaultThumb().getSrc())
                    .placeholder(R.drawable.ic_menu_adult_xxx)
                    .error(R.drawable.ic_menu_adult_xxx)
                    .into(holder.poster);
        } else {
            // Sets the icon directly so a recycled cell does not keep the previous video's
            // thumbnail.
            holder.poster.setImageResource(R.drawable.ic_menu_adult_xxx);
        }
        return convertView;
    }

    /** The list is taken by reference, like the constructor's. */
    public void updateVideos(List<AdultVideo> newVideos) {
        // Later appends to newVideos show up on the next notifyDataSetChanged.
        this.videos = newVideos;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        ImageView poster;
        TextView title;
        TextView duration;
        TextView rating;
        TextView views;
        TextView extraInfo;
    }
}
