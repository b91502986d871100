/*
 * Binds a list of anime episodes to selectable cards, each showing its number, an optional title,
 * a filler badge and a bar for watch progress saved in the watchlist database. The only state
 * shared between binds is the selected position. A tap moves that selection, redraws the old and
 * new rows and then calls the listener. On each bind the adapter builds a content key from the
 * episode and reads progress from the database helper. Replacing the list clears the selection.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.R;
import com.app.mlounge.database.WatchlistDatabaseHelper;
import com.app.mlounge.models.AnimeEpisode;
import com.app.mlounge.utils.Logger;

import java.util.List;

public class AnimeEpisodeAdapter extends RecyclerView.Adapter<AnimeEpisodeAdapter.EpisodeViewHolder> {

    private List<AnimeEpisode> episodes;
    private OnEpisodeClickListener listener;
    private Context context;
    /**
     * Adapter position of the highlighted card, or -1 when none is selected. A click changes it,
     * and updateEpisodes resets it.
     */
    private int selectedPosition = -1;
    private WatchlistDatabaseHelper dbHelper;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(AnimeEpisode episode);
    }

    public AnimeEpisodeAdapter(Context context, List<AnimeEpisode> episodes, OnEpisodeClickListener listener) {
        this.context = context;
        this.episodes = episodes;
        this.listener = listener;
        // One helper for the adapter's whole life; every bind queries it for progress.
        this.dbHelper = new WatchlistDatabaseHelper(context); // Inicializar BBDD
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_anime_episode, parent, false);
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EpisodeViewHolder holder, int position) {
        AnimeEpisode episode = episodes.get(position);

        holder.episodeNumber.setText("EP " + episode.getNumber());

        // Each branch sets visibility because holders are reused. Without the GONE branch, a row
        // with no title would keep the title of the episode it showed before.
        if (episode.getTitle() != null && !episode.getTitle().isEmpty()) {
            holder.episodeTitle.setText(episode.getTitle());
            holder.episodeTitle.setVisibility(View.VISIBLE);
        } else {
            holder.episodeTitle.setVisibility(View.GONE);
        }

        // Segundo plano si está seleccionado
        if (position == selectedPosition) {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.purple_200));
        } else {
            holder.card.setCardBackgroundColor(context.getResources().getColor(R.color.card_background));
        }

        // Mostrar indicador de relleno
        if (episode.isFiller()) {
            holder.fillerIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.fillerIndicator.setVisibility(View.GONE);
        }

        // Cargar barra de progreso si hay progreso guardado
        if (episode.getEpisodeId() != null) {
            // Construir ID de contenido
            String contentId = "anime_" + episode.getEpisodeId() + "_1_" + episode.getNumber();
            // The key has the form "anime_" + episodeId + "_1_" + number. For example, id "abc"
            // and episode 7 give "anime_abc_1_7". Progress is found only if it was saved under
            // exactly this key. The value is read again on every bind, so progress saved later
            // appears once the row rebinds.
            float progress = dbHelper.getProgressPercentage(contentId);

            Logger.d("AnimeEpisodeAdapter", "Episode " + episode.getNumber() +
                    " - ContentId: " + contentId + ", Progress: " + progress + "%");

            // The percentage is truncated for the bar, so 37.8 shows as 37. A value of zero means
            // nothing saved or not started, and it hides the bar so a reused holder doesn't keep
            // an old bar.
            if (progress > 0) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress((int) progress);
                Logger.d("AnimeEpisodeAdapter", "Progress bar VISIBLE for episode " + episode.getNumber() +
                        " at " + ((int) progress) + "%");
            } else {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else {
            Logger.d("AnimeEpisodeAdapter", "episodeId is NULL for episode " + episode.getNumber());
            holder.progressBar.setVisibility(View.GONE);
        }

        // The position is read from the holder when the tap happens, not from the bind-time index,
        // so it stays right after items move. Both rows are notified: the old one returns to the
        // normal background and the new one gets the highlight. The listener receives the episode
        // captured at bind time.
        holder.itemView.setOnClickListener(v -> {
            int previousPosition = selectedPosition;
            selectedPosition = holder.getAdapterPosition();

            notifyItemChanged(previousPosition);
            notifyItemChanged(selectedPosition);

            if (listener != null) {
                listener.onEpisodeClick(episode);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty rather than failing.
        return episodes != null ? episodes.size() : 0;
    }

    /**
     * The old selection index is cleared because it would point at an unrelated row in the new
     * list. After that, every row is rebound.
     */
    public void updateEpisodes(List<AnimeEpisode> newEpisodes) {
        this.episodes = newEpisodes;
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView episodeNumber;
        TextView episodeTitle;
        TextView fillerIndicator;
        ProgressBar progressBar;

        public EpisodeViewHolder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.episode_card);
            episodeNumber = itemView.findViewById(R.id.episode_number);
            episodeTitle = itemView.findViewById(R.id.episode_title);
            fillerIndicator = itemView.findViewById(R.id.filler_indicator);
            progressBar = itemView.findViewById(R.id.episode_progress);
        }
    }
}
