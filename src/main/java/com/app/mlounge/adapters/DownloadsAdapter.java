/*
 * Shows download entries with progress, size, a status label and play/delete buttons. It keeps a
 * map from position to bound holder, so single rows can be refreshed in place through
 * updateProgressOnly without a full rebind. Play checks that the local file exists and reads the
 * default-player setting. It then opens the built-in player, an external app by package, or a
 * selection dialog. Every route wraps the file in a FileProvider content URI with a read grant.
 * Delete and pause/resume are left to the listener.
 */
package com.app.mlounge.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.PlayerActivity;
import com.app.mlounge.PlayerSelectionDialog;
import com.app.mlounge.R;
import com.app.mlounge.SettingsFragment;
import com.app.mlounge.models.DownloadItem;
import com.app.mlounge.utils.Logger;

import java.io.File;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {

    private static final String TAG = "DownloadsAdapter";
    private List<DownloadItem> downloads;
    private OnDownloadActionListener listener;
    private Context context;
    private FragmentActivity activity;
    /**
     * Maps adapter position to the holder currently bound there. onBindViewHolder keeps it
     * current, and updateProgressOnly reads it to touch one row's views directly.
     */
    private SparseArray<ViewHolder> viewHolders = new SparseArray<>();

    public interface OnDownloadActionListener {
        void onPause(DownloadItem item);

        void onResume(DownloadItem item);

        void onDelete(DownloadItem item);
    }

    public DownloadsAdapter(FragmentActivity activity, List<DownloadItem> downloads, OnDownloadActionListener listener) {
        this.activity = activity;
        this.context = activity;
        this.downloads = downloads;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Hay que guardar el registro para poder actualizar el progreso de cada descarga de
        // manera independiente. Un holder reciclado deja de estar asociado a su posición anterior.
        int stalePosition = viewHolders.indexOfValue(holder);
        // indexOfValue compares holders by identity. A recycled holder's old entry is removed
        // first, so two positions never share a holder and a progress update for the old position
        // can't overwrite the row it now shows.
        if (stalePosition >= 0) {
            viewHolders.removeAt(stalePosition);
        }
        viewHolders.put(position, holder);

        DownloadItem item = downloads.get(position);

        String itemTitle = item.getTitle();
        // Running and pending items get the "Downloading: " prefix. updateProgressOnly drops it
        // when the item completes, fails or pauses.
        String displayTitle = (item.isRunning() || item.isPending())
                ? "Downloading: " + itemTitle
                : itemTitle;

        holder.titleText.setText(displayTitle);

        // Progress
        holder.progressBar.setProgress(item.getProgress());
        holder.progressText.setText(item.getProgress() + "%");

        // Size info
        String sizeText = formatBytes(item.getDownloadedBytes());
        // When the total is unknown (0 or less), only the downloaded amount is shown. For example,
        // 1,572,864 of 10,485,760 bytes reads "1.50 MB / 10.00 MB", and with no total it reads
        // just "1.50 MB".
        if (item.getTotalBytes() > 0) {
            sizeText += " / " + formatBytes(item.getTotalBytes());
        }
        holder.sizeText.setText(sizeText);

        // Status
        if (item.isCompleted()) {
            holder.statusText.setText("✅ Completed");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
            holder.playButton.setVisibility(View.VISIBLE);

            // Asegura que se llene la barra y que diga "100%".
            holder.progressBar.setProgress(100);
            holder.progressText.setText("100%");
        } else if (item.isFailed()) {
            holder.statusText.setText("❌ Failed");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
            holder.playButton.setVisibility(View.GONE);
        } else if (item.isPaused()) {
            holder.statusText.setText("⏸️ Paused - Will auto-resume");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_orange_light));
            holder.playButton.setVisibility(View.GONE);
        } else if (item.isRunning()) {
            holder.statusText.setText("⬇️ Downloading");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_blue_light));
            holder.playButton.setVisibility(View.GONE);
        } else if (item.isPending()) {
            holder.statusText.setText("⏳ Pending");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_orange_light));
            holder.playButton.setVisibility(View.GONE);
        }

        // Play button
        holder.playButton.setOnClickListener(v -> playDownload(item));

        // Delete button
        holder.deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDelete(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    /**
     * The reference is replaced, not copied. The full rebind that follows registers each visible
     * holder again under its new position.
     */
    public void updateDownloads(List<DownloadItem> newDownloads) {
        this.downloads = newDownloads;
        notifyDataSetChanged();
    }

    // Actualiza solo los datos de progreso sin recargar toda la vista.
    public void updateProgressOnly(int position) {
        // Positions outside the current list are ignored, so stale progress callbacks after the
        // list shrinks do nothing.
        if (position < 0 || position >= downloads.size()) {
            return;
        }

        // Null when no holder is registered at this position, for example a row that was never
        // bound. The refresh is skipped, and the next bind shows current data.
        ViewHolder holder = viewHolders.get(position);
        if (holder == null) {
            // No hay ninguna vista registrada para esta posición.
            return;
        }

        DownloadItem item = downloads.get(position);

        // Actualiza la barra de progreso
        holder.progressBar.setProgress(item.getProgress());
        holder.progressText.setText(item.getProgress() + "%");

        // Actualiza la información del tamaño
        String sizeText = formatBytes(item.getDownloadedBytes());
        if (item.getTotalBytes() > 0) {
            sizeText += " / " + formatBytes(item.getTotalBytes());
        }
        holder.sizeText.setText(sizeText);

        // Actualiza el estado únicamente si se completó, falló o se pausó.
        if (item.isCompleted() && !holder.statusText.getText().toString().startsWith("✅")) {
            holder.statusText.setText("✅ Completed");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
            holder.titleText.setText(item.getTitle()); // Remove "Downloading:" prefix
            holder.playButton.setVisibility(View.VISIBLE);

            // Si se completa mediante actualizaciones de solo progreso, asegura que se muestre el 100 %.
            holder.progressBar.setProgress(100);
            holder.progressText.setText("100%");
        } else if (item.isFailed() && !holder.statusText.getText().toString().startsWith("❌")) {
            holder.statusText.setText("❌ Failed");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
            holder.titleText.setText(item.getTitle());
            holder.playButton.setVisibility(View.GONE);
        } else if (item.isPaused() && !holder.statusText.getText().toString().startsWith("⏸️")) {
            holder.statusText.setText("⏸️ Paused - Will auto-resume");
            holder.statusText.setTextColor(context.getResources().getColor(android.R.color.holo_orange_light));
            holder.titleText.setText(item.getTitle());
            holder.playButton.setVisibility(View.GONE);
        }
    }

    /**
     * A missing or empty URI and a file that no longer exists both produce the same "File not
     * found" toast. Any exception from parsing the path or choosing a player is shown as an error
     * toast instead of being thrown.
     */
    private void playDownload(DownloadItem item) {
        if (item.getLocalUri() == null || item.getLocalUri().isEmpty()) {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The stored URI is parsed and its path component is used as a local file path.
            File videoFile = new File(Uri.parse(item.getLocalUri()).getPath());

            if (!videoFile.exists()) {
                Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
                return;
            }

            // "always_ask" opens the dialog and "internal" uses the built-in player. Any other
            // value is taken as the package name of an external player.
            String defaultPlayer = SettingsFragment.getDefaultPlayer(context);

            // Check if we should always ask
            if ("always_ask".equals(defaultPlayer)) {
                showPlayerSelectionDialog(item, videoFile);
                return;
            }

            // Use saved preference
            if ("internal".equals(defaultPlayer)) {
                playWithInternalPlayer(item, videoFile);
            } else {
                playWithExternalPlayer(item, videoFile, defaultPlayer);
            }
        } catch (Exception e) {
            Toast.makeText(context, "Error playing video: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The choice made in the dialog is used only for this playback; nothing here saves it. The
     * dialog is attached to the activity's fragment manager, which is why the adapter needs a
     * FragmentActivity.
     */
    private void showPlayerSelectionDialog(DownloadItem item, File videoFile) {
        PlayerSelectionDialog dialog = PlayerSelectionDialog.newInstance();
        dialog.setPlayerSelectionListener(player -> {
            if (player.isInternalPlayer) {
                playWithInternalPlayer(item, videoFile);
            } else {
                playWithExternalPlayer(item, videoFile, player.packageName);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "player_selection");
    }

    private void playWithInternalPlayer(DownloadItem item, File videoFile) {
        try {
            // Use FileProvider to get a secure content:// URI
            Uri fileUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    videoFile);

            Intent playerIntent = new Intent(context, PlayerActivity.class);
            playerIntent.putExtra("stream_url", fileUri.toString());
            playerIntent.putExtra("stream_title", item.getTitle());
            playerIntent.putExtra("stream_type", "file");
            // Grant temporary read permission to the player activity
            playerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(playerIntent);
        } catch (Exception e) {
            Logger.e(TAG, "Error launching internal player", e);
            Toast.makeText(context, "Error launching player: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void playWithExternalPlayer(DownloadItem item, File videoFile, String playerPackage) {
        try {
            // Use FileProvider to get a secure content:// URI
            Uri fileUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    videoFile);

            // Find the exact package name for MX Player if needed
            String actualPackage = playerPackage;
            // For packages with this prefix, the listed variants are tried in order, and the first
            // one getPackageInfo finds installed replaces the saved name. If none is installed,
            // the method stops with a toast before building an intent.
            if (playerPackage.startsWith("com.mxtech")) {
                // Try different MX Player package variants
                String[] mxPackages = {
                        "com.mxtech.dvdeplayer.ad",
                        "com.mxtech.dvdeplayer.pro",
                        "com.mxtech.videoplayer.ad",
                        "com.mxtech.videoplayer.pro",
                        "com.mxtech.videoplayer"
                };

                boolean found = false;
                for (String pkg : mxPackages) {
                    try {
                        context.getPackageManager().getPackageInfo(pkg, 0);
                        actualPackage = pkg;
                        found = true;
                        Logger.d(TAG, "Found MX Player variant: " + actualPackage);
                        break;
                    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                        // Try next package
                    }
                }

                if (!found) {
                    Toast.makeText(context, "MX Player is not installed", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The intent is limited to the chosen package and carries the content URI with a read
            // grant, so the other app can open the file without storage access.
            Intent externalIntent = new Intent(Intent.ACTION_VIEW);
            externalIntent.setDataAndType(fileUri, "video/*");
            externalIntent.putExtra("title", item.getTitle());
            externalIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            externalIntent.setPackage(actualPackage);

            // Check if the intent can be resolved
            if (externalIntent.resolveActivity(context.getPackageManager()) != null) {
                Logger.d(TAG, "Opening with " + actualPackage);
                context.startActivity(externalIntent);
            } else {
                Toast.makeText(context, "Player not found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error launching external player", e);
            Toast.makeText(context, "Error launching player: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses binary units, with two decimals above 1 KB: 512 gives "512 B", 1536 gives "1.50 KB" and
     * 5,242,880 gives "5.00 MB". String.format uses the default locale, so the decimal separator
     * can be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.2f MB", bytes / (1024.0 * 1024.0));
        return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    /**
     * View references are looked up once per inflated row, so binds and progress updates don't
     * search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView statusText;
        TextView sizeText;
        ProgressBar progressBar;
        TextView progressText;
        Button playButton;
        Button deleteButton;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.download_title);
            statusText = itemView.findViewById(R.id.download_status);
            sizeText = itemView.findViewById(R.id.download_size);
            progressBar = itemView.findViewById(R.id.download_progress);
            progressText = itemView.findViewById(R.id.download_progress_text);
            playButton = itemView.findViewById(R.id.btn_play);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }
    }
}
