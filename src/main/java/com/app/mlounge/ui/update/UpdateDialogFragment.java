/*
 * Shows an update prompt with the new version and changelog and, when the update button is
 * pressed, has AppUpdater download and install the build while the dialog shows progress.
 * newInstance flattens a VersionInfo into the fragment arguments, and onCreate rebuilds it and
 * creates the AppUpdater with its listener. onCreateDialog binds the views that the listener later
 * writes to, and startUpdate passes the URL to AppUpdater. Progress, completion and errors come
 * back through the listener, and an error shows a toast and closes the dialog. onDestroy shuts the
 * updater down.
 */
package com.app.mlounge.ui.update;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.R;
import com.app.mlounge.models.VersionInfo;
import com.app.mlounge.utils.AppUpdater;
import com.app.mlounge.utils.Logger;

import java.io.File;

public class UpdateDialogFragment extends DialogFragment {
    private static final String ARG_VERSION_INFO = "versionInfo";

    private VersionInfo versionInfo;
    private AppUpdater appUpdater;

    private LinearLayout progressLayout;
    private LinearLayout buttonLayout;
    private TextView downloadStatus;
    private ProgressBar downloadProgress;
    private TextView progressPercent;
    private Button updateButton;

    /**
     * The three VersionInfo fields are stored one by one as primitive and string arguments, so
     * they are kept when the framework recreates the fragment. onCreate reads them back under the
     * same keys, so the keys here and there must match.
     */
    public static UpdateDialogFragment newInstance(VersionInfo versionInfo) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putInt("version", versionInfo.getVersion());
        args.putString("changelog", versionInfo.getChangelog());
        args.putString("updateURL", versionInfo.getUpdateURL());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, versionInfo stays null, which makes onCreateDialog leave the texts
        // unset and startUpdate refuse to run.
        if (getArguments() != null) {
            int version = getArguments().getInt("version");
            String changelog = getArguments().getString("changelog");
            String updateURL = getArguments().getString("updateURL");
            versionInfo = new VersionInfo(version, changelog, updateURL);
        }

        // The updater and its listener are set up here, before any dialog exists, so a download
        // can only start after both are ready.
        appUpdater = new AppUpdater(requireActivity());
        setupDownloadListener();
    }

    private void setupDownloadListener() {
        appUpdater.setDownloadListener(new AppUpdater.DownloadListener() {
            @Override
            public void onProgressUpdate(int progress) {
                // The views are assigned in onCreateDialog, so progress that arrives before they
                // exist is dropped instead of causing a null dereference.
                if (downloadProgress != null && progressPercent != null) {
                    downloadProgress.setProgress(progress);
                    progressPercent.setText(progress + "%");

                    // Update status text based on progress
                    if (progress >= 100) {
                        downloadStatus.setText("Installing...");
                    }
                }
            }

            @Override
            public void onDownloadComplete(File file) {
                Logger.d("UpdateDialog", "Download complete, opening installer");
                // Don't dismiss immediately - installer will open
            }

            @Override
            public void onDownloadError(String error) {
                Logger.e("UpdateDialog", "Download error: " + error);
                // The toast uses requireContext(), so this callback expects the fragment to still
                // be attached when an error is reported.
                Toast.makeText(requireContext(), "Update failed: " + error, Toast.LENGTH_LONG).show();
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // A null root is passed because AlertDialog supplies the parent when the view is set on
        // the builder below.
        View view = inflater.inflate(R.layout.dialog_update, null);

        TextView versionInfoText = view.findViewById(R.id.version_info);
        TextView changelogText = view.findViewById(R.id.changelog_text);

        progressLayout = view.findViewById(R.id.progress_layout);
        buttonLayout = view.findViewById(R.id.button_layout);
        downloadStatus = view.findViewById(R.id.download_status);
        downloadProgress = view.findViewById(R.id.download_progress);
        progressPercent = view.findViewById(R.id.progress_percent);
        updateButton = view.findViewById(R.id.update_button);

        if (versionInfo != null) {
            // Every "0" digit in the integer version becomes a dot, so version 102 is shown as
            // "Version 1.2".
            versionInfoText.setText("Version " + String.valueOf(versionInfo.getVersion()).replace("0", "."));
            changelogText.setText(versionInfo.getChangelog());
        }

        updateButton.setOnClickListener(v -> startUpdate());

        builder.setView(view);
        AlertDialog dialog = builder.create();

        // Prevent dismissing during download
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void startUpdate() {
        // A missing VersionInfo or URL ends here with a toast, and the layouts stay as they were.
        if (versionInfo == null || versionInfo.getUpdateURL() == null) {
            Toast.makeText(requireContext(), "Update URL not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show progress, hide buttons
        progressLayout.setVisibility(View.VISIBLE);
        buttonLayout.setVisibility(View.GONE);

        // Make sure dialog can't be dismissed during download
        setCancelable(false);

        Logger.d("UpdateDialog", "Starting download from: " + versionInfo.getUpdateURL());

        // Start download and install
        appUpdater.downloadAndInstall(versionInfo.getUpdateURL());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // appUpdater is null only if onCreate did not get as far as creating it.
        if (appUpdater != null) {
            appUpdater.shutdown();
        }
    }
}
