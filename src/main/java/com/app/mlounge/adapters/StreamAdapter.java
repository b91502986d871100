/*
 * Lists playable stream choices. Each row shows provider and quality, plus a title, language and
 * file size when present. The adapter reads directly from the list reference it was given, and
 * updateStreams swaps in a new reference before notifying, so no copy is made. getView reuses rows
 * through a ViewHolder and sets every text view and its visibility on each bind. Taps are logged,
 * then passed with the stream and its position to the listener set through
 * setOnStreamClickListener.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.mlounge.R;
import com.app.mlounge.utils.Logger;
import com.sysalin.api.models.Stream;

import java.util.List;

public class StreamAdapter extends BaseAdapter {
    private static final String TAG = "StreamAdapter";
    
    private Context context;
    /**
     * This list is never null-checked here; getCount, getItem and getView call it directly, so a
     * non-null list is required both in the constructor and in updateStreams.
     */
    private List<Stream> streams;
    private LayoutInflater inflater;
    private OnStreamClickListener clickListener;
    
    public interface OnStreamClickListener {
        void onStreamClick(Stream stream, int position);
    }
    
    public StreamAdapter(Context context, List<Stream> streams) {
        this.context = context;
        this.streams = streams;
        this.inflater = LayoutInflater.from(context);
    }
    
    public void setOnStreamClickListener(OnStreamClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        return streams.size();
    }

    @Override
    public Object getItem(int position) {
        return streams.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they identify slots, not streams.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_stream_link, parent, false);
            holder = new ViewHolder();
            holder.providerText = convertView.findViewById(R.id.stream_provider);
            holder.qualityText = convertView.findViewById(R.id.stream_quality);
            holder.titleText = convertView.findViewById(R.id.stream_title);
            holder.languageText = convertView.findViewById(R.id.stream_language);
            holder.sizeText = convertView.findViewById(R.id.stream_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        Stream stream = streams.get(position);
        
        // Set provider
        String provider = stream.getProvider();
        // Only null falls back, to "Unknown" for provider and "HD" for quality; an empty string is
        // shown as empty.
        holder.providerText.setText(provider != null ? provider : "Unknown");
        
        // Set quality
        String quality = stream.getQuality();
        holder.qualityText.setText(quality != null ? quality : "HD");
        
        // Set title - show detailed info (prefer title, then name)
        String title = stream.getTitle();
        // Title wins over name, so an empty title with the name "Main" shows "Main". Each branch
        // sets visibility as well as text, since a recycled row may have hidden this view for an
        // earlier stream.
        if (title != null && !title.isEmpty()) {
            holder.titleText.setText(title);
            holder.titleText.setVisibility(View.VISIBLE);
        } else {
            // Try name field as fallback
            String name = stream.getName();
            if (name != null && !name.isEmpty()) {
                holder.titleText.setText(name);
                holder.titleText.setVisibility(View.VISIBLE);
            } else {
                // Hide title if no detailed info
                holder.titleText.setVisibility(View.GONE);
            }
        }
        
        // Set language (if available)
        String language = stream.getLanguage();
        // Language and size follow the same rule: each is shown only when non-empty and hidden
        // otherwise, so a recycled row does not show the previous stream's value.
        if (language != null && !language.isEmpty()) {
            holder.languageText.setText(language);
            holder.languageText.setVisibility(View.VISIBLE);
        } else {
            holder.languageText.setVisibility(View.GONE);
        }
        
        // Set file size (if available)
        String size = stream.getSize();
        if (size != null && !size.isEmpty()) {
            holder.sizeText.setText(size);
            holder.sizeText.setVisibility(View.VISIBLE);
        } else {
            holder.sizeText.setVisibility(View.GONE);
        }
        
        // Make TV-friendly: set focusable
        convertView.setFocusable(true);
        // The row can take focus for remote navigation but not in touch mode, so a touch clicks at
        // once instead of first taking focus.
        convertView.setFocusableInTouchMode(false);
        convertView.setClickable(true);
        
        // Handle click directly on the item
        convertView.setOnClickListener(v -> {
            Logger.d(TAG, "Stream item clicked: " + stream.getProvider() + " at position " + position);
            // The listener is read at tap time, so it may be set after rows are bound. Without
            // one, a tap is only logged.
            if (clickListener != null) {
                clickListener.onStreamClick(stream, position);
            }
        });
        
        return convertView;
    }
    
    public void updateStreams(List<Stream> newStreams) {
        this.streams = newStreams;
        notifyDataSetChanged();
    }
    
    static class ViewHolder {
        TextView providerText;
        TextView qualityText;
        TextView titleText;
        TextView languageText;
        TextView sizeText;
    }
}
