/*
 * Shows one button per season, numbering each from its adapter position plus one, and keeps the
 * chosen season in selectedSeason. Binding colours the selected card and shows its indicator,
 * while every other card gets the plain background. A tap redraws only the old and new buttons,
 * then reports the season to the listener. The season count is fixed when the adapter is built.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.R;

/**
 * Season buttons 1..totalSeasons of the TV episode picker. Season 1 starts selected, and a tap
 * moves the highlight and reports the season number.
 */
public class SeasonSelectorAdapter extends RecyclerView.Adapter<SeasonSelectorAdapter.SeasonViewHolder> {

    private Context context;
    private int totalSeasons;
    private OnSeasonClickListener listener;
    /**
     * Season numbers are 1-based, so a season's row sits at position season - 1.
     */
    private int selectedSeason = 1;

    public interface OnSeasonClickListener {
        void onSeasonClick(int seasonNumber);
    }

    public SeasonSelectorAdapter(Context context, int totalSeasons, OnSeasonClickListener listener) {
        this.context = context;
        this.totalSeasons = totalSeasons;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SeasonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_season_selector, parent, false);
        return new SeasonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonViewHolder holder, int position) {
        // Position 0 is season 1, so a totalSeasons of 3 gives the buttons Season 1, Season 2 and
        // Season 3.
        int season = position + 1;
        holder.seasonText.setText("Season " + season);
        boolean selected = season == selectedSeason;
        holder.card.setCardBackgroundColor(context.getResources().getColor(
                selected ? R.color.purple_500 : R.color.card_background));
        holder.selectedIndicator.setVisibility(selected ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> {
            // The old number is saved before it is overwritten so both rows can be refreshed:
            // moving from season 2 to season 4 redraws positions 1 and 3. Tapping the season
            // already selected refreshes the same row twice and still calls the listener.
            int previous = selectedSeason;
            selectedSeason = season;
            notifyItemChanged(previous - 1);
            notifyItemChanged(season - 1);
            if (listener != null) {
                listener.onSeasonClick(season);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A total of zero gives an empty selector.
        return totalSeasons;
    }

    static class SeasonViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView seasonText;
        View selectedIndicator;

        SeasonViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.season_card);
            seasonText = itemView.findViewById(R.id.season_text);
            selectedIndicator = itemView.findViewById(R.id.selected_indicator);
        }
    }
}
