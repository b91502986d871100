package com.app.mlounge.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUpdater {

    private final Activity activity;
    private final Context context;
    private final ExecutorService executorService;
    private DownloadListener listener;

    public interface DownloadListener {
        void onProgressUpdate(int progress);
        void onDownloadComplete(File apkFile);
        void onDownloadError(String message);
    }

    public AppUpdater(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.executorService = Executors.newSingleThreadExecutor();
    }

    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void downloadAndInstall(String downloadUrl) {
        executorService.execute(() -> {
            try {
                File apkFile = downloadApk(downloadUrl);
                if (apkFile != null && apkFile.exists()) {
                    if (listener != null) {
                        activity.runOnUiThread(() -> listener.onDownloadComplete(apkFile));
                    }
                    installApk(apkFile);
                } else {
                    if (listener != null) {
                        activity.runOnUiThread(() -> listener.onDownloadError("Failed to download APK"));
                    }
                }
            } catch (Exception e) {
                Logger.e("AppUpdater", "Error downloading/installing APK", e);
                if (listener != null) {
                    activity.runOnUiThread(() -> listener.onDownloadError("Error: " + e.getMessage()));
                }
            }
        });
    }

    private File downloadApk(String urlString) {
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream outputStream = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.e("AppUpdater", "Server returned HTTP " + responseCode);
                return null;
            }

            long fileLength = connection.getContentLength();
            Logger.d("AppUpdater", "File size: " + fileLength + " bytes");

            // Use app's private directory for downloads
            File downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir == null) {
                downloadsDir = new File(context.getFilesDir(), "downloads");
            }
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            File outputFile = new File(downloadsDir, "app-update.apk");
            if (outputFile.exists()) {
                outputFile.delete();
            }

            input = connection.getInputStream();
            outputStream = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
                total += count;

                if (fileLength > 0) {
                    int progress = (int) (total * 100 / fileLength);
                    if (listener != null) {
                        activity.runOnUiThread(() -> listener.onProgressUpdate(progress));
                    }
                }
            }

            outputStream.flush();
            Logger.d("AppUpdater", "Download complete: " + outputFile.getAbsolutePath());
            return outputFile;

        } catch (Exception e) {
            Logger.e("AppUpdater", "Error downloading APK", e);
            return null;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (input != null) input.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                Logger.e("AppUpdater", "Error closing streams", e);
            }
        }
    }

    private void installApk(File apkFile) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Use FileProvider for Android 7.0+
                apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    apkFile
                );
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);

        } catch (Exception e) {
            Logger.e("AppUpdater", "Error installing APK", e);
            if (listener != null) {
                activity.runOnUiThread(() -> listener.onDownloadError("Error installing: " + e.getMessage()));
            }
        }
    }

    public void shutdown() {
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }
}
