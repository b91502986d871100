/*
 * Lets the user pick a video player and reports the choice through a listener. onCreateDialog
 * inflates the layout, and setupPlayersList fills it from getAvailablePlayers. That list holds the
 * built-in entry, several known external players marked by whether their packages are installed,
 * and a final browse entry that opens a second dialog. The second dialog lists apps found by
 * discoverInstalledPlayers, which asks the package manager for activities that can view video and
 * leaves out every package already in the main list. PlayerAdapter draws rows that are not
 * installed, not built-in and not the browse entry as faded and disabled. A pick from either list
 * goes to the static listener and closes both dialogs, while the second list's Cancel button
 * closes only that list.
 */
package com.app.mlounge;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerSelectionDialog extends DialogFragment {

    /**
     * Rows of the main list in display order. Both handlers index it by the position the list
     * reports, so it must stay in step with the adapter built from it.
     */
    private List<PlayerOption> players;
    /** The nested "Other Player..." list, once opened; a pick from its rows closes it too. */
    private AlertDialog otherPlayersDialog;

    public interface PlayerSelectionListener {
        void onPlayerSelected(PlayerOption player);
    }

    /**
     * Held statically, so it is shared by all instances and survives the fragment being recreated.
     * Each setter call replaces it for every instance, and while it is null a pick only closes the
     * dialog.
     */
    private static PlayerSelectionListener listener;

    /**
     * Takes no arguments; the listener is supplied separately through setPlayerSelectionListener.
     */
    public static PlayerSelectionDialog newInstance() {
        return new PlayerSelectionDialog();
    }

    public void setPlayerSelectionListener(PlayerSelectionListener listener) {
        PlayerSelectionDialog.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container once setView
        // is applied.
        View view = inflater.inflate(R.layout.dialog_player_selection, null);

        setupPlayersList(view);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismiss());

        builder.setView(view);
        return builder.create();
    }
    private void setupPlayersList(View view) {
        ListView listView = view.findViewById(R.id.players_list);

        // Rebuilt each time the dialog is created, so install state is checked afresh rather than
        // cached.
        players = getAvailablePlayers();

        PlayerAdapter adapter = new PlayerAdapter(requireContext(), players);
        listView.setAdapter(adapter);

        listView.setFocusable(true);
        // Focus is requested so a keyboard or D-pad can move through the rows straight away,
        // without a touch first.
        listView.requestFocus();

        // Handle touch/click
        listView.setOnItemClickListener((parent, v, position, id) -> {
            // The position comes straight from the list and indexes players, which backs the
            // adapter.
            PlayerOption selectedPlayer = players.get(position);

            // The browse entry opens the second list and keeps this dialog open beneath it.
            if (selectedPlayer.isOtherOption) {
                showInstalledPlayersDialog();
                return;
            }

            // A row that is neither installed nor built-in does nothing here, and the dialog stays
            // open.
            if (selectedPlayer.isInstalled || selectedPlayer.isInternalPlayer) {
                if (listener != null) {
                    listener.onPlayerSelected(selectedPlayer);
                }
                dismiss();
            }
        });

        // Handle DPAD center/enter
        listView.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on key-down, so one press fires once and not again on key-up.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {

                    // In touch mode no row is selected and this returns -1, which the range check
                    // below rejects so the key falls through.
                    int position = listView.getSelectedItemPosition();
                    if (position >= 0 && position < players.size()) {
                        PlayerOption selectedPlayer = players.get(position);

                        if (selectedPlayer.isOtherOption) {
                            showInstalledPlayersDialog();
                            return true;
                        }

                        if (selectedPlayer.isInstalled || selectedPlayer.isInternalPlayer) {
                            if (listener != null) {
                                listener.onPlayerSelected(selectedPlayer);
                            }
                            dismiss();
                            return true;
                        }
                    }
                }
            }
            // Returning false lets the list handle every other key, such as arrow movement, and
            // any press on an unavailable row.
            return false;
        });

        View cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismiss());
    }
    /**
     * Always returns six rows in a fixed order: the built-in entry first, four known external
     * players whether or not installed, and the browse entry last. Uninstalled rows are kept so
     * they can be shown faded. The app count and the direct checks below only write to the log.
     */
    private List<PlayerOption> getAvailablePlayers() {
        List<PlayerOption> playerList = new ArrayList<>();
        PackageManager pm = requireContext().getPackageManager();
        android.content.pm.ApplicationInfo appInfo;

        // First, count total apps
        List<android.content.pm.ApplicationInfo> installedApps;
        // Used only for the size logged below.
        installedApps = pm.getInstalledApplications(0);
        Logger.d("PlayerSelection", "=== Total apps installed: " + installedApps.size() + " ===");

        // Debug checks for the known player packages
        Logger.d("PlayerSelection", "=== Direct package checks ===");
        String[] knownPackages = {
                "com.mxtech.dvdeplayer.ad",
                "com.mxtech.videoplayer.ad",
                "com.mxtech.videoplayer",
                "org.videolan.vlc",
                "com.brouken.player"
        };

        for (String pkg : knownPackages) {
            try {
                // Throws NameNotFoundException when the package is absent, and the catch turns
                // that into a log line; nothing in this loop feeds the returned list.
                appInfo = pm.getApplicationInfo(pkg, 0);
                String name = pm.getApplicationLabel(appInfo).toString();
                Logger.d("PlayerSelection", "✓ FOUND: " + pkg + " (" + name + ")");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d("PlayerSelection", "✗ NOT FOUND: " + pkg);
            }
        }
        Logger.d("PlayerSelection", "=== End direct checks ===");

        // Cinema HQ Player (always available - internal player)
        playerList.add(new PlayerOption(
                "Cinema HQ Player",
                null,  // No external package
                android.R.drawable.ic_media_play,
                true,
                true
        ));

        // MX Player (free version) - check multiple possible packages
        boolean mxInstalled = isPackageInstalled("com.mxtech.dvdeplayer.ad", pm) ||
                isPackageInstalled("com.mxtech.videoplayer.ad", pm) ||
                isPackageInstalled("com.mxtech.videoplayer", pm);
        // Chooses the package in a different order from the check above: videoplayer.ad, then
        // videoplayer, else the dvdeplayer one. For example, with none of the three installed,
        // mxInstalled is false and the row still carries the dvdeplayer name.
        String mxPackage = isPackageInstalled("com.mxtech.videoplayer.ad", pm) ? "com.mxtech.videoplayer.ad" :
                (isPackageInstalled("com.mxtech.videoplayer", pm) ? "com.mxtech.videoplayer" : "com.mxtech.dvdeplayer.ad");

        playerList.add(new PlayerOption(
                "MX Player",
                mxPackage,
                android.R.drawable.ic_media_play,
                mxInstalled,
                false
        ));

        // MX Player Pro
        boolean mxProInstalled = isPackageInstalled("com.mxtech.dvdeplayer.pro", pm) ||
                isPackageInstalled("com.mxtech.videoplayer.pro", pm);
        // Prefers the dvdeplayer.pro package when present; otherwise it names videoplayer.pro,
        // even if that package is absent too.
        String mxProPackage = isPackageInstalled("com.mxtech.dvdeplayer.pro", pm) ?
                "com.mxtech.dvdeplayer.pro" : "com.mxtech.videoplayer.pro";

        playerList.add(new PlayerOption(
                "MX Player Pro",
                mxProPackage,
                android.R.drawable.ic_media_play,
                mxProInstalled,
                false
        ));

        // VLC Player
        boolean vlcInstalled = isPackageInstalled("org.videolan.vlc", pm);
        playerList.add(new PlayerOption(
                "VLC Player",
                "org.videolan.vlc",
                android.R.drawable.ic_media_play,
                vlcInstalled,
                false
        ));

        // Just Player
        boolean justPlayerInstalled = isPackageInstalled("com.brouken.player", pm);
        playerList.add(new PlayerOption(
                "Just Player",
                "com.brouken.player",
                android.R.drawable.ic_media_play,
                justPlayerInstalled,
                false
        ));

        // Other players option - always at the end
        PlayerOption otherOption = new PlayerOption(
                "Other Player...",
                null,
                android.R.drawable.ic_menu_more,
                true,
                false
        );
        // Set after construction because the constructor always clears the flag. Its isInstalled
        // of true makes the adapter treat the row as available.
        otherOption.isOtherOption = true;  // Mark as special option
        playerList.add(otherOption);

        return playerList;
    }
    private List<PlayerOption> discoverInstalledPlayers() {
        List<PlayerOption> discoveredPlayers = new ArrayList<>();
        PackageManager pm = requireContext().getPackageManager();

        // Get our own package name to exclude
        String ourPackage = requireContext().getPackageName();

        // List of already known players to exclude
        Set<String> knownPackages = new HashSet<>();
        knownPackages.add(ourPackage);  // Exclude ourselves!
        knownPackages.add("com.mxtech.dvdeplayer.ad");
        knownPackages.add("com.mxtech.dvdeplayer.pro");
        knownPackages.add("com.mxtech.videoplayer.ad");
        knownPackages.add("com.mxtech.videoplayer.pro");
        knownPackages.add("com.mxtech.videoplayer");
        knownPackages.add("org.videolan.vlc");
        knownPackages.add("com.brouken.player");

        // Query for video player apps using ACTION_VIEW with video/* type
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.parse("content://video"), "video/*");

        List<ResolveInfo> videoApps = pm.queryIntentActivities(videoIntent, 0);

        // Filter out duplicates and known players
        Set<String> addedPackages = new HashSet<>();

        for (ResolveInfo resolveInfo : videoApps) {
            String packageName = resolveInfo.activityInfo.packageName;

            // Skip if we already know about it or it's already added
            if (knownPackages.contains(packageName) || addedPackages.contains(packageName)) {
                continue;
            }

            addedPackages.add(packageName);

            // Get the app name and icon
            String appName = resolveInfo.loadLabel(pm).toString();
            // The loaded icon is kept on the option because discovered apps have no drawable
            // resource in this app; the adapter prefers iconDrawable over iconRes.
            Drawable icon = resolveInfo.loadIcon(pm);

            // Create PlayerOption for discovered player
            PlayerOption option = new PlayerOption(
                    appName,
                    packageName,
                    0,  // No resource icon
                    true,  // It's definitely installed since we found it
                    false  // Not internal player
            );

            // Store the drawable directly
            option.iconDrawable = icon;

            discoveredPlayers.add(option);

            Logger.d("PlayerSelection", "Discovered other player: "+ appName + " (" + packageName + ")");
        }

        Logger.d("PlayerSelection", "Total discovered other players: " + discoveredPlayers.size());
        return discoveredPlayers;
    }
    /**
     * Opens a second dialog listing discovered players, or a short notice when none are found; in
     * both cases the main dialog stays open behind it. Both dialogs use this fragment's context,
     * so this must run while the fragment is attached.
     */
    private void showInstalledPlayersDialog() {
        List<PlayerOption> otherPlayers = discoverInstalledPlayers();

        if (otherPlayers.isEmpty()) {
            new AlertDialog.Builder(requireContext())
                    .setTitle("No Other Players")
                    .setMessage("No additional video players were found on this device.")
                    .setPositiveButton("OK", null)
                    .show();
            // Returning here leaves otherPlayersDialog as it was.
            return;
        }

        // Create a new dialog to show other players
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Reuses the main dialog's layout, so the nested dialog has the same list and Cancel
        // button.
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_player_selection, null);

        ListView listView = view.findViewById(R.id.players_list);
        PlayerAdapter adapter = new PlayerAdapter(requireContext(), otherPlayers);
        listView.setAdapter(adapter);
        listView.setFocusable(true);
        listView.requestFocus();
        builder.setView(view);

        AlertDialog dialog = builder.create();
        // Kept in the field so a tap handled by a row's own click listener in PlayerAdapter can
        // close this dialog as well.
        otherPlayersDialog = dialog;
        listView.setOnItemClickListener((parent, v, position, id) -> {
            PlayerOption selectedPlayer = otherPlayers.get(position);
            if (listener != null) {
                listener.onPlayerSelected(selectedPlayer);
            }
            // Both dialogs close, the nested one first and then this fragment.
            dialog.dismiss();
            dismiss();
        });
        // Handle DPAD center/enter
        listView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER) {

                    int position = listView.getSelectedItemPosition();
                    if (position >= 0 && position < otherPlayers.size()) {
                        PlayerOption selectedPlayer = otherPlayers.get(position);
                        if (listener != null) {
                            listener.onPlayerSelected(selectedPlayer);
                        }
                        dialog.dismiss();
                        dismiss();
                        return true;
                    }
                }
            }
            return false;
        });
        Button cancelButton = view.findViewById(R.id.cancel_button);
        // Closes only the nested list and returns the user to the main one.
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }


    // Helper method to check if a package is installed
    private boolean isPackageInstalled(String packageName, PackageManager pm) {
        // Calls getPackageInfo with no flags purely as an existence test; the
        // NameNotFoundException thrown for an absent package becomes the false result.
        try {
            pm.getPackageInfo(packageName, 0);
            Logger.d("PlayerSelection", "Package "+ packageName + " is INSTALLED");
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.d("PlayerSelection", "Package "+ packageName + " is NOT installed");
            return false;
        }
    }

    // Player option model
    public static class PlayerOption {
        public String name;
        /**
         * Package to launch; null for the built-in entry and the browse entry.
         */
        public String packageName;
        /**
         * Drawable resource for the icon; 0 for discovered players, which use iconDrawable
         * instead.
         */
        public int iconRes;
        public Drawable iconDrawable;  // Used for discovered players
        /**
         * Together with the two flags below, decides whether a row is enabled; discovered players
         * always set it to true.
         */
        public boolean isInstalled;
        public boolean isInternalPlayer;
        public boolean isOtherOption;  // true for "Other Player..." option
        public PlayerOption(String name, String packageName, int iconRes,
                            boolean isInstalled, boolean isInternalPlayer) {
            this.name = name;
            this.packageName = packageName;
            this.iconRes = iconRes;
            this.isInstalled = isInstalled;
            this.isInternalPlayer = isInternalPlayer;
            this.isOtherOption = false;
        }
    }

    // Custom adapter for player list with alpha support
    private class PlayerAdapter extends ArrayAdapter<PlayerOption> {

        public PlayerAdapter(Context context, List<PlayerOption> players) {
            // Passes 0 as the row layout because getView inflates item_player itself and never
            // uses the ArrayAdapter default view.
            super(context, 0, players);
        }

        /**
         * Returning false makes the list ask isEnabled for each row, so disabled rows cannot be
         * selected or clicked.
         */
        @Override
        public boolean areAllItemsEnabled() {
            // Tell the list that not all items are enabled
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Return true only for installed/internal players and the "Other" option
            PlayerOption player = getItem(position);
            // The same availability test getView uses, so the rows that look faded are the rows
            // the list refuses.
            return player != null && (player.isInstalled || player.isInternalPlayer || player.isOtherOption);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every property below is set on each call, including the
            // disabled case; otherwise a reused view would keep another row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_player, parent, false);
            }

            PlayerOption finalPlayer = getItem(position);
            if (finalPlayer != null) {
                ImageView icon = convertView.findViewById(R.id.player_icon);
                TextView name = convertView.findViewById(R.id.player_name);
                TextView status = convertView.findViewById(R.id.player_status);

                if (finalPlayer.iconDrawable != null) {
                    // Use the actual app icon for discovered players
                    icon.setImageDrawable(finalPlayer.iconDrawable);
                } else {
                    // Use resource icon for known players
                    icon.setImageResource(finalPlayer.iconRes);
                }
                name.setText(finalPlayer.name);

                // Set availability status
                boolean isAvailable = finalPlayer.isInstalled || finalPlayer.isInternalPlayer || finalPlayer.isOtherOption;

                // Set status text based on player type
                if (finalPlayer.isOtherOption) {
                    status.setText("Browse installed players");
                    status.setTextColor(0xFF64B5F6);  // Light blue/selectable color
                } else if (finalPlayer.isInternalPlayer) {
                    status.setText("Built-in player");
                    status.setTextColor(0xFF4CAF50);  // Green color
                } else if (finalPlayer.isInstalled) {
                    status.setText("Installed");
                    status.setTextColor(0xFF4CAF50);  // Green color for installed
                } else {
                    status.setText("Not installed");
                    status.setTextColor(0xFFAAAAAA);  // Gray color for not installed
                }

                // Apply visual state to entire view
                convertView.setEnabled(isAvailable);
                // An alpha of 0.5 fades the whole row, icon included, for unavailable players.
                convertView.setAlpha(isAvailable ? 1.0f : 0.5f);  // Makes text faded

                // Set click listener to null for unavailable items to prevent clicking
                if (isAvailable) {
                    // Taps on an available row are handled by this listener on the row view. The
                    // browse entry opens the nested list, and any other row reports itself and
                    // closes both dialogs. The nested list uses the same adapter, so its rows
                    // reach here too.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (finalPlayer.isOtherOption) {
                                // Show dialog with other discovered players
                                showInstalledPlayersDialog();
                            } else {
                                if (listener != null) {
                                    listener.onPlayerSelected(finalPlayer);
                                }
                                // A row of the nested list closes that list too.
                                if (otherPlayersDialog != null) {
                                    otherPlayersDialog.dismiss();
                                }
                                dismiss();
                            }
                        }
                    });
                } else {
                    // setOnClickListener makes a view clickable even when given null, so
                    // clickability is switched off afterwards.
                    convertView.setOnClickListener(null);
                    convertView.setClickable(false);
                }
            }

            return convertView;
        }
    }
}
