/*
 * Lists the device's DownloadManager entries in a RecyclerView and lets the user delete them, with
 * progress kept current by a polling loop on the main thread. loadDownloads rebuilds the shared
 * downloadsList from a full query and shows either the list or the empty text.
 * refreshDownloadsInPlace re-queries each item by id and notifies only the rows whose values
 * changed. The adapter is built over that same list, so the positions used for row updates are
 * indices into downloadsList. The loop starts in onCreateView and onResume, stops in onPause and
 * onDestroyView, and each start cancels the previous loop first.
 */
package com.app.mlounge.ui.downloads;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.mlounge.R;
import com.app.mlounge.adapters.DownloadsAdapter;
import com.app.mlounge.models.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends Fragment {
    private static final String TAG = "DownloadsFragment";
    /**
     * Delay in milliseconds between polling ticks; the loop reposts itself with this delay whether
     * or not anything was refreshed.
     */
    private static final long REFRESH_INTERVAL = 1000; // Refresh every 1 second
    
    private RecyclerView recyclerView;
    private DownloadsAdapter adapter;
    private TextView emptyText;
    private ProgressBar loadingProgress;
    private Button refreshButton;
    private DownloadManager downloadManager;
    /**
     * Shared with the adapter; loadDownloads clears and refills it in place, and
     * refreshDownloadsInPlace mutates its items one by one.
     */
    private List<DownloadItem> downloadsList;
    /**
     * Bound to the main looper, so the refresh runnable and the row updates run on the UI thread
     * that owns the views.
     */
    private Handler handler;
    /**
     * Kept so stopAutoRefresh can remove the exact instance that is queued; null until the first
     * start.
     */
    private Runnable refreshRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance; loadDownloads and deleteDownload both check it for
        // null before use.
        downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadsList = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, 
                           ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_downloads, container, false);
        initViews(root);
        setupRecyclerView();
        // Loads once and then starts polling; onResume, which follows, loads again and restarts
        // the loop, and the cancel inside startAutoRefresh keeps that to a single scheduled loop.
        loadDownloads();
        startAutoRefresh();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDownloads();
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoRefresh();
    }

    private void initViews(View root) {
        recyclerView = root.findViewById(R.id.downloads_recycler);
        emptyText = root.findViewById(R.id.empty_text);
        loadingProgress = root.findViewById(R.id.loading_progress);
        refreshButton = root.findViewById(R.id.btn_refresh);
        // A manual refresh does a full reload, which also picks up downloads added since the last
        // load; polling only updates items already in the list.
        refreshButton.setOnClickListener(v -> loadDownloads());
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Pause and resume only show a message, while delete goes through a confirmation dialog
        // before anything is removed.
        adapter = new DownloadsAdapter(requireActivity(), downloadsList, new DownloadsAdapter.OnDownloadActionListener() {
            @Override
            public void onDelete(DownloadItem item) {
                showDeleteConfirmation(item);
            }

            @Override
            public void onPause(DownloadItem item) {
                // DownloadManager doesn't support direct pause - downloads pause automatically when network is unavailable
                Toast.makeText(getContext(), 
                    "Downloads pause automatically when network is unavailable", 
                    Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResume(DownloadItem item) {
                // DownloadManager doesn't support direct resume - downloads resume automatically when network is available
                Toast.makeText(getContext(), 
                    "Downloads resume automatically when network is available", 
                    Toast.LENGTH_LONG).show();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Full reload that queries every download the manager returns, rebuilds the list and switches
     * between the loading, list and empty views; called on create, on resume, from the refresh
     * button and after a delete.
     */
    private void loadDownloads() {
        // Save current focus position
        int focusedPosition = -1;
        View focusedChild = recyclerView.getFocusedChild();
        if (focusedChild != null) {
            focusedPosition = recyclerView.getChildAdapterPosition(focusedChild);
        }
        
        loadingProgress.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        List<DownloadItem> items = new ArrayList<>();
        
        if (downloadManager == null) {
            showEmpty();
            return;
        }

        // The query has no filter, so every row the manager returns becomes an item.
        DownloadManager.Query query = new DownloadManager.Query();
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                    String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));

                    // A missing or blank title is shown as "Unknown" rather than as an empty row.
                    if (title == null || title.isEmpty()) {
                        title = "Unknown";
                    }

                    DownloadItem downloadItem = new DownloadItem(
                        id, title, uri, status, reason, totalBytes, downloadedBytes, localUri
                    );
                    items.add(downloadItem);
                } while (cursor.moveToNext());
            }

            // Update list
            downloadsList.clear();
            downloadsList.addAll(items);

            // Zero rows shows the empty text instead of the list.
            if (downloadsList.isEmpty()) {
                showEmpty();
            } else {
                showContent();
                adapter.updateDownloads(downloadsList);
                
                // Restore focus if we had a focused position
                if (focusedPosition >= 0 && focusedPosition < downloadsList.size()) {
                    final int finalPosition = focusedPosition;
                    // Posted so it runs after the adapter update has been laid out;
                    // findViewHolderForAdapterPosition returns null for a row that is not laid out
                    // yet or is off screen, and then focus is simply not restored.
                    recyclerView.post(() -> {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(finalPosition);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error loading downloads", Toast.LENGTH_SHORT).show();
            showEmpty();
        }
    }

    /**
     * The custom layout supplies the title and both buttons; the dialog is created before their
     * listeners are set because each listener needs the dialog in order to dismiss it.
     */
    private void showDeleteConfirmation(DownloadItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        
        // Inflate custom dialog layout
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // A null parent is passed because the dialog attaches the view itself when it is shown.
        View dialogView = inflater.inflate(R.layout.dialog_delete_confirmation, null);
        
        TextView titleText = dialogView.findViewById(R.id.delete_title);
        titleText.setText("\"" + item.getTitle() + "\"");
        
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        Button deleteButton = dialogView.findViewById(R.id.delete_button);
        
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        deleteButton.setOnClickListener(v -> {
            deleteDownload(item);
            dialog.dismiss();
        });
        
        dialog.show();
    }

    /**
     * Removes the entry from the DownloadManager, then tries to delete the local file, then
     * reloads so the removed row disappears.
     */
    private void deleteDownload(DownloadItem item) {
        try {
            if (downloadManager != null) {
                downloadManager.remove(item.getDownloadId());
            }
            
            // Also try to delete file if it exists
            if (item.getLocalUri() != null && !item.getLocalUri().isEmpty()) {
                try {
                    File file = new File(Uri.parse(item.getLocalUri()).getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            Toast.makeText(getContext(), "Download deleted", Toast.LENGTH_SHORT).show();
            loadDownloads();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error deleting download", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refresh download status without reloading the entire list
     */
    private void refreshDownloadsInPlace() {
        if (downloadManager == null || downloadsList.isEmpty()) {
            return;
        }

        try {
            for (int i = 0; i < downloadsList.size(); i++) {
                DownloadItem item = downloadsList.get(i);
                
                // Update each download item from DownloadManager
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(item.getDownloadId());
                try (Cursor cursor = downloadManager.query(query)) {
                    // An id the manager no longer returns gives an empty cursor, and that item
                    // stays unchanged until the next full reload.
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    
                        // Check if any value changed
                        boolean changed = item.getStatus() != status ||
                                        item.getReason() != reason ||
                                        item.getTotalBytes() != totalBytes ||
                                        item.getDownloadedBytes() != downloadedBytes ||
                                        (item.getLocalUri() == null && localUri != null) ||
                                        (item.getLocalUri() != null && !item.getLocalUri().equals(localUri));
                    
                        if (changed) {
                            // Update the item data
                            item.setStatus(status);
                            item.setReason(reason);
                            item.setTotalBytes(totalBytes);
                            item.setDownloadedBytes(downloadedBytes);
                            item.setLocalUri(localUri);
                        
                            // Update only this item in the adapter
                            final int position = i;
                            // Posted rather than called directly, so each row update runs as a
                            // separate message after this loop ends; position i is valid only
                            // while downloadsList is the list the adapter shows.
                            recyclerView.post(() -> adapter.updateProgressOnly(position));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The first tick waits one full interval, since every caller has just done a full load.
     */
    private void startAutoRefresh() {
        // Cancel a loop that is already scheduled so only one runs at a time
        stopAutoRefresh();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Only refresh if there are active downloads
                boolean hasActiveDownloads = false;
                // Only items the model reports as running or pending trigger a refresh; a list of
                // finished or failed downloads makes each tick a no-op, yet the loop keeps
                // rescheduling.
                for (DownloadItem item : downloadsList) {
                    if (item.isRunning() || item.isPending()) {
                        hasActiveDownloads = true;
                        break;
                    }
                }
                
                if (hasActiveDownloads) {
                    // Update in place without reloading the entire list
                    refreshDownloadsInPlace();
                }
                handler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }
    
    /**
     * Does nothing before the first start, since refreshRunnable is still null then.
     */
    private void stopAutoRefresh() {
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    private void showContent() {
        loadingProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
    }

    private void showEmpty() {
        loadingProgress.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
    }
}
