/*
 * Shows one game's details from intent extras and manages its ROM at a fixed place: the
 * EXTRA_GAME_FILENAME name inside the app's files/games/snes directory. checkDownloadStatus works
 * out isDownloaded, localPath, the button labels and the play button's state from whether that
 * file exists. It runs when the screen is filled, on every resume and after a download or delete,
 * so the incoming local-path and downloaded extras are overwritten. Downloads run on a
 * single-thread executor into a ".part" file that is renamed on success, and progress and results
 * are posted back with runOnUiThread. Play hands the path and name to EmulatorActivity.
 */
package com.app.mlounge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.utils.Logger;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameDetailsActivity extends AppCompatActivity {
    private static final String TAG = "GameDetailsActivity";

    public static final String EXTRA_GAME_NAME = "game_name";
    public static final String EXTRA_GAME_FILENAME = "game_filename";
    public static final String EXTRA_GAME_DOWNLOAD_URL = "game_download_url";
    public static final String EXTRA_GAME_IS_DOWNLOADED = "game_is_downloaded";
    public static final String EXTRA_GAME_LOCAL_PATH = "game_local_path";
    public static final String EXTRA_GAME_SIZE = "game_size";
    public static final String EXTRA_GAME_PLATFORM = "game_platform";
    public static final String EXTRA_GAME_REGION = "game_region";
    public static final String EXTRA_GAME_COVER_URL = "game_cover_url";

    private ImageView backdropImage, gameCover;
    private TextView gameTitle, gamePlatform, gameSize, gameFilename, downloadStatus, gameDescription;
    private TextView downloadProgressText;
    private Button backButton, playButton, downloadButton;
    private LinearLayout downloadProgressLayout;
    private ProgressBar downloadProgress;
    private View loadingOverlay;

    private String gameName, gameFileName, downloadUrl, localPath, fileSize, platform, region, coverUrl;
    private boolean isDownloaded;
    /**
     * Only the main thread touches this flag: it is set before the task starts and cleared in the
     * posted callbacks.
     */
    private boolean isDownloading = false;
    private File gamesDir;

    private ExecutorService executorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_details);

        executorService = Executors.newSingleThreadExecutor();

        // Initialize SNES games directory
        gamesDir = new File(getFilesDir(), "games/snes");
        if (!gamesDir.exists()) {
            gamesDir.mkdirs();
        }

        // Get data from intent
        Intent intent = getIntent();
        gameName = intent.getStringExtra(EXTRA_GAME_NAME);
        gameFileName = intent.getStringExtra(EXTRA_GAME_FILENAME);
        downloadUrl = intent.getStringExtra(EXTRA_GAME_DOWNLOAD_URL);
        fileSize = intent.getStringExtra(EXTRA_GAME_SIZE);
        platform = intent.getStringExtra(EXTRA_GAME_PLATFORM);
        region = intent.getStringExtra(EXTRA_GAME_REGION);
        // This value and isDownloaded are both replaced by checkDownloadStatus during
        // populateData, which goes only by the file on disk.
        localPath = intent.getStringExtra(EXTRA_GAME_LOCAL_PATH);
        isDownloaded = intent.getBooleanExtra(EXTRA_GAME_IS_DOWNLOADED, false);
        coverUrl = intent.getStringExtra(EXTRA_GAME_COVER_URL);

        // A missing name, or a file name that resolves outside gamesDir, closes the screen before
        // any view is set up.
        if (gameName == null || gameFileName == null || !isInsideGamesDir(gameFileName)) {
            Toast.makeText(this, "Invalid game data", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views must be bound before populateData, since checkDownloadStatus writes to them.
        initViews();
        populateData();
        setupClickListeners();

        Logger.d(TAG, "Opened details for: " + gameName);
    }

    /**
     * Canonicalizes gamesDir/fileName, which resolves ".." and links, and accepts it only if it
     * starts with the directory's path plus a separator. For example "../other/x" resolves outside
     * and gives false; an empty name resolves to gamesDir itself, which lacks the trailing
     * separator, so it is rejected too. A path error also counts as outside.
     */
    private boolean isInsideGamesDir(String fileName) {
        try {
            String base = gamesDir.getCanonicalPath() + File.separator;
            return new File(gamesDir, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void initViews() {
        backdropImage = findViewById(R.id.background_image);
        gameCover = findViewById(R.id.game_cover);
        gameTitle = findViewById(R.id.game_title);
        gamePlatform = findViewById(R.id.game_platform);
        gameSize = findViewById(R.id.game_size);
        gameFilename = findViewById(R.id.game_filename);
        downloadStatus = findViewById(R.id.download_status);
        gameDescription = findViewById(R.id.game_description);
        backButton = findViewById(R.id.back_button);
        playButton = findViewById(R.id.play_button);
        downloadButton = findViewById(R.id.download_button);
        downloadProgressLayout = findViewById(R.id.download_progress_layout);
        downloadProgress = findViewById(R.id.download_progress);
        downloadProgressText = findViewById(R.id.download_progress_text);
        loadingOverlay = findViewById(R.id.loading_overlay);
    }

    private void populateData() {
        gameTitle.setText(gameName);
        gamePlatform.setText(getPlatformDisplayName(platform));
        gameSize.setText(fileSize != null ? fileSize : "Unknown");
        gameFilename.setText(gameFileName);

        // Check download status
        checkDownloadStatus();

        // Load cover image with Glide
        if (coverUrl != null && !coverUrl.isEmpty()) {
            // Load cover for main image
            Glide.with(this)
                    .load(coverUrl)
                    .placeholder(R.drawable.ic_menu_games)
                    .error(R.drawable.ic_menu_games)
                    .into(gameCover);

            // Load cover for backdrop
            Glide.with(this)
                    .load(coverUrl)
                    .placeholder(R.drawable.tv_banner_trans)
                    .error(R.drawable.tv_banner_trans)
                    .into(backdropImage);
        } else {
            // Load placeholder
            Glide.with(this)
                    .load(R.drawable.ic_menu_games)
                    .placeholder(R.drawable.ic_menu_games)
                    .into(gameCover);
        }

        // Set description
        gameDescription.setText("First download the game and then press Play. Enjoy!\n\nOn Android TV to bring up the game menu use select on your controller or use your okay button/back button on the TV Remote.");
    }

    /**
     * Recomputes state from disk alone: if the ROM exists it becomes the local path and the button
     * becomes Delete, otherwise play is disabled and dimmed.
     */
    private void checkDownloadStatus() {
        File romFile = new File(gamesDir, gameFileName);
        isDownloaded = romFile.exists();

        if (isDownloaded) {
            localPath = romFile.getAbsolutePath();
            downloadStatus.setText("✅ Downloaded");
            downloadStatus.setVisibility(View.VISIBLE);
            downloadButton.setText("🗑️ Delete");
            playButton.setEnabled(true);
            playButton.setAlpha(1.0f);
        } else {
            localPath = null;
            downloadStatus.setVisibility(View.GONE);
            downloadButton.setText("⬇️ Download");
            playButton.setEnabled(false);
            playButton.setAlpha(0.5f);
        }
    }

    /**
     * Matching ignores case; an unlisted value such as "psx" is shown upper-cased as "PSX".
     */
    private String getPlatformDisplayName(String platform) {
        if (platform == null) return "Unknown";

        switch (platform.toLowerCase()) {
            case "snes":
                return "Super Nintendo";
            case "nes":
                return "Nintendo";
            case "genesis":
                return "Sega Genesis";
            case "gba":
                return "Game Boy Advance";
            default:
                return platform.toUpperCase();
        }
    }

    private void setupClickListeners() {
        backButton.setOnClickListener(v -> finish());

        playButton.setOnClickListener(v -> {
            // Both checks are needed, since localPath is cleared whenever the file is absent.
            if (isDownloaded && localPath != null) {
                launchEmulator();
            } else {
                Toast.makeText(this, "Please download the game first", Toast.LENGTH_SHORT).show();
            }
        });

        downloadButton.setOnClickListener(v -> {
            // One button deletes when the ROM exists and downloads otherwise; checkDownloadStatus
            // keeps its label in step.
            if (isDownloaded) {
                deleteGame();
            } else {
                downloadGame();
            }
        });
    }

    private void launchEmulator() {
        // The file is checked again because it may have been removed since the last status check.
        if (localPath == null || !new File(localPath).exists()) {
            Toast.makeText(this, "ROM file not found", Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.d(TAG, "Launching emulator for: " + localPath);

        Intent intent = new Intent(this, EmulatorActivity.class);
        // EmulatorActivity receives the absolute ROM path and the display name under these keys.
        intent.putExtra("rom_path", localPath);
        intent.putExtra("game_name", gameName);
        startActivity(intent);
    }

    private void downloadGame() {
        // This guard backs up the disabled button; a tap during a download only shows a message.
        if (isDownloading) {
            Toast.makeText(this, "Download already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        if (downloadUrl == null) {
            Toast.makeText(this, "Download URL not available", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button is disabled and progress shown before the worker starts, so the first tap
        // cannot be repeated.
        isDownloading = true;
        downloadButton.setEnabled(false);
        downloadProgressLayout.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(0);
        downloadProgressText.setText("Downloading... 0%");

        Logger.d(TAG, "Starting download from: " + downloadUrl);

        executorService.execute(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;

            try {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status other than 200 is thrown, so the catch block removes the partial file
                // and reports it.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Server returned HTTP " + responseCode);
                }

                // This is -1 when the server sends no length or it exceeds int range; then no
                // progress is posted and the bar stays at 0%.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                // The bytes go to a ".part" file that takes the ROM's name only once complete, so
                // a status check never takes an unfinished download for the game.
                File outputFile = new File(gamesDir, gameFileName + ".part");
                output = new FileOutputStream(outputFile);

                byte[] data = new byte[8192];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);

                    if (fileLength > 0) {
                        // total is a long, so the product cannot overflow; 4,194,304 of 8,388,608
                        // bytes gives 50.
                        int progress = (int) (total * 100 / fileLength);
                        final int finalProgress = progress;
                        final long finalTotal = total;

                        // Posts one UI update per read call, each with its own final copies of the
                        // counters.
                        runOnUiThread(() -> {
                            downloadProgress.setProgress(finalProgress);
                            String sizeText = String.format("Downloading... %d%% (%s / %s)",
                                    finalProgress,
                                    formatFileSize(finalTotal),
                                    formatFileSize(fileLength));
                            downloadProgressText.setText(sizeText);
                        });
                    }
                }

                // The stream is closed before the rename so every byte is on disk when the file
                // takes its final name; the close in finally then has no effect.
                output.flush();
                output.close();
                File romFile = new File(gamesDir, gameFileName);
                // A failed rename is thrown so the catch deletes the .part file and reports the
                // error.
                if (!outputFile.renameTo(romFile)) {
                    throw new IOException("Could not save " + gameFileName);
                }
                // This is written from the worker thread; the UI callback's checkDownloadStatus
                // sets it again on the main thread.
                localPath = romFile.getAbsolutePath();

                Logger.d(TAG, "Download complete: " + localPath);

                runOnUiThread(() -> {
                    isDownloading = false;
                    isDownloaded = true;
                    downloadButton.setEnabled(true);
                    downloadProgressLayout.setVisibility(View.GONE);
                    // Refreshes the labels and enables play now that the renamed file exists.
                    checkDownloadStatus();
                    Toast.makeText(this, "Download complete!", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                Logger.e(TAG, "Download failed: " + e.getMessage(), e);
                // Removes whatever was written so far; this does nothing when the file was never
                // created or was already renamed.
                new File(gamesDir, gameFileName + ".part").delete();
                runOnUiThread(() -> {
                    isDownloading = false;
                    downloadButton.setEnabled(true);
                    downloadProgressLayout.setVisibility(View.GONE);
                    // If getMessage() is null the toast reads "Download failed: null".
                    Toast.makeText(this, "Download failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            } finally {
                // Closes whichever resources were opened; a close error is ignored, since the
                // outcome has already been reported.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                    if (connection != null) connection.disconnect();
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Deletes only the path checkDownloadStatus found; if localPath is null or the file is already
     * gone, the method returns with no message and no state change.
     */
    private void deleteGame() {
        if (localPath != null) {
            File file = new File(localPath);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    Logger.d(TAG, "Deleted ROM: " + localPath);
                    Toast.makeText(this, "Game deleted", Toast.LENGTH_SHORT).show();
                    isDownloaded = false;
                    localPath = null;
                    checkDownloadStatus();
                } else {
                    Toast.makeText(this, "Failed to delete game", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB", 3,145,728
     * gives "3.0 MB". String.format uses the default locale, so the decimal mark may be a comma.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up any files added or removed while the screen was not in front.
        checkDownloadStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdownNow interrupts the worker thread and discards any queued task.
            executorService.shutdownNow();
        }
    }
}
