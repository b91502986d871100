/*
 * Lists live TV channels with a logo, a name, a fixed "LIVE-TV" label and a watchlist marker; a
 * long press adds the channel to the watchlist database or removes it. The adapter keeps a source
 * list and a displayed copy. getCount, getItem and getView read the displayed copy, and
 * updateChannels refills both lists with the same channels. Each bind queries the database helper
 * to set the marker. The long-press handler queries it again before toggling, then updates the
 * marker and shows a toast. A single tap goes to the listener set through
 * setOnChannelClickListener.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.LiveTvChannel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

public class LiveTvAdapter extends BaseAdapter {
    private Context context;
    /**
     * This is the constructor's list itself when that list is non-null, so updateChannels clears
     * and refills the same list object the caller holds.
     */
    private List<LiveTvChannel> channels;
    /**
     * These are the rows actually shown; the list starts as a copy of channels and is refilled
     * alongside it.
     */
    private List<LiveTvChannel> filteredChannels;
    private LayoutInflater inflater;
    private WatchlistDatabaseHelper dbHelper;
    private OnChannelClickListener clickListener;
    /**
     * One timestamp serves the whole adapter, so a long press on any row blocks long presses on
     * every other row for the debounce window.
     */
    private long lastLongPressTime = 0;
    private static final long LONG_PRESS_DEBOUNCE_MS = 1000; // 1 second debounce
    
    public interface OnChannelClickListener {
        void onChannelClick(LiveTvChannel channel, int position);
    }
    
    public LiveTvAdapter(Context context, List<LiveTvChannel> channels) {
        this.context = context;
        this.channels = channels != null ? channels : new ArrayList<>();
        this.filteredChannels = new ArrayList<>(this.channels);
        this.inflater = LayoutInflater.from(context);
        // The adapter opens its own helper, and every bind and every long press goes through it.
        this.dbHelper = new WatchlistDatabaseHelper(context);
    }
    
    public void setOnChannelClickListener(OnChannelClickListener listener) {
        this.clickListener = listener;
    }
    
    @Override
    public int getCount() {
        return filteredChannels.size();
    }
    
    @Override
    public Object getItem(int position) {
        return filteredChannels.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_live_tv_channel, parent, false);
            holder = new ViewHolder();
            holder.logoImageView = convertView.findViewById(R.id.channel_logo);
            holder.nameTextView = convertView.findViewById(R.id.channel_name);
            holder.providerTextView = convertView.findViewById(R.id.channel_provider);
            holder.watchlistIndicator = convertView.findViewById(R.id.watchlist_indicator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        LiveTvChannel channel = filteredChannels.get(position);
        
        // Set channel name
        holder.nameTextView.setText(channel.getChannelName());
        
        // Set provider as "LIVE-TV"
        holder.providerTextView.setText("LIVE-TV");
        
        // Load logo
        String logoUrl = channel.getLogoUrl();
        if (logoUrl != null && !logoUrl.isEmpty()) {
            Glide.with(context)
                .load(logoUrl)
                .error(R.drawable.ic_menu_live_tv)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.logoImageView);
        } else {
            holder.logoImageView.setImageResource(R.drawable.ic_menu_live_tv);
        }
        
        // Show indicator if channel is in watchlist
        final String channelName = channel.getChannelName();
        final String provider = channel.getProvider();
        // Checked on every bind, because a recycled row would otherwise keep the marker of the
        // channel it showed before.
        boolean isInWatchlist = dbHelper.isLiveTvChannelInWatchlist(channelName, provider);
        holder.watchlistIndicator.setVisibility(isInWatchlist ? View.VISIBLE : View.GONE);
        
        // Make TV-friendly: set focusable
        convertView.setFocusable(true);
        // The row can take focus for remote or keyboard navigation but not in touch mode, so a
        // touch fires the click at once instead of first taking focus.
        convertView.setFocusableInTouchMode(false);
        convertView.setClickable(true);
        
        // Click to play, long-click to add/remove from Watchlist
        convertView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onChannelClick(channel, position);
            }
        });
        
        convertView.setOnLongClickListener(v -> {
            // Debounce: ignore if called too soon after last call
            long currentTime = System.currentTimeMillis();
            // With the 1000 ms window, presses at 0 ms and 1200 ms both toggle, while one at 600
            // ms is swallowed. Returning true still consumes the press, so no tap is delivered.
            if (currentTime - lastLongPressTime < LONG_PRESS_DEBOUNCE_MS) {
                return true; // Consume but ignore
            }
            lastLongPressTime = currentTime;
            
            // Membership is read again here instead of reusing the bind-time value, since an
            // earlier long press may have changed it without the row being rebound.
            boolean isCurrentlyInWatchlist = dbHelper.isLiveTvChannelInWatchlist(channelName, provider);
            
            if (isCurrentlyInWatchlist) {
                // Remove from Watchlist
                boolean removed = dbHelper.removeLiveTvChannelFromWatchlist(channelName, provider);
                if (removed) {
                    Toast.makeText(context, channelName + " removed from watchlist", Toast.LENGTH_SHORT).show();
                    // The marker is updated through the captured holder, which is the tag of this
                    // same view, with no full notifyDataSetChanged.
                    holder.watchlistIndicator.setVisibility(View.GONE);
                } else {
                    Toast.makeText(context, "Failed to remove from watchlist", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Add to Watchlist
                String linksUrl = channel.getLinksUrl();
                
                // For CDN Live, Pluto TV, and IPTV Org channels, use stream_url if links_url is not available
                if (("CDN Live".equals(provider) || "Pluto TV".equals(provider) || "IPTV Org".equals(provider)) && linksUrl == null) {
                    // For these three providers a missing links URL falls back to the stream URL.
                    // Other providers store whatever getLinksUrl returned, including null.
                    linksUrl = channel.getStreamUrl();
                }
                
                boolean added = dbHelper.addLiveTvChannelToWatchlist(
                    channelName, 
                    channel.getLogoUrl(), 
                    channel.getStreamUrl(),
                    provider,
                    channel.getCountry(),
                    channel.getCategory(),
                    channel.getPkId(),
                    linksUrl
                );
                if (added) {
                    Toast.makeText(context, channelName + " added to watchlist", Toast.LENGTH_SHORT).show();
                    holder.watchlistIndicator.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, "Failed to add to watchlist", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        });
        
        return convertView;
    }
    
    public void updateChannels(List<LiveTvChannel> newChannels) {
        channels.clear();
        filteredChannels.clear();
        // A null list leaves both lists empty.
        if (newChannels != null) {
            channels.addAll(newChannels);
            filteredChannels.addAll(newChannels);
        }
        notifyDataSetChanged();
    }
    
    
    private static class ViewHolder {
        ImageView logoImageView;
        TextView nameTextView;
        TextView providerTextView;
        TextView watchlistIndicator;
    }
}
