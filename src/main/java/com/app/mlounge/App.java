/*
 * Application subclass that keeps a static reference to itself, forces the dark theme and stores a
 * default player choice on startup. It also fetches a version JSON on a single background thread.
 * That check compares the server's version with the installed versionCode and with a last-seen
 * version kept in the "app_settings" preferences. Each successful run sets at most one of
 * pendingUpdate or pendingChangelog, plus latestVersionInfo; the getters expose them and the clear
 * methods reset them to null. The same preferences file holds the boolean read and written by the
 * enable, disable and query methods.
 */
package com.app.mlounge;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.app.mlounge.models.VersionInfo;
import com.app.mlounge.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class App extends Application {
    private static final String VERSION_URL = "https://updates.example/v/version.json";
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_LAST_VERSION = "last_seen_version";
    private static final String KEY_HONEYGAIN_ENABLED = "honeygain_enabled";
    private static final String KEY_DEFAULT_PLAYER = "default_player";

    private ExecutorService executorService;
    /**
     * These three fields are volatile because the worker thread writes them and the getters read
     * them from other threads; each stays null until a check succeeds.
     */
    private volatile VersionInfo pendingChangelog; // Store changelog to show later
    private volatile VersionInfo pendingUpdate;
    private volatile VersionInfo latestVersionInfo; // The server's answer of this run, for the changelog menu
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this assignment has run.
        instance = this;
        // One worker thread keeps the network check off the main thread; onTerminate shuts it
        // down.
        executorService = Executors.newSingleThreadExecutor();
        configureNightMode();
        checkforplayer();
        // This call must come after the executor is created, because checkForChangelog submits its
        // work to it.
        checkForChangelog();
    }

    public static App getInstance() {
        return instance;
    }

    private void configureNightMode() {
        // Force dark mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    private void checkForChangelog() {
        Logger.d("App", "Starting changelog check...");
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(VERSION_URL);
                Logger.d("App", "Connecting to: " + VERSION_URL);

                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Connect and read are each limited to ten seconds; a timeout throws into the
                // catch and leaves all three fields unchanged.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                Logger.d("App", "Response code: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, which JSON does not need, so the joined text
                    // still parses.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    String jsonResponse = response.toString();
                    Logger.d("App", "JSON Response: " + jsonResponse);

                    JSONObject json = new JSONObject(jsonResponse);
                    // getInt and getString throw when "Version" or "Changelog" is missing or has
                    // the wrong type, which ends the check without storing anything; optString
                    // yields null when "UpdateURL" is absent.
                    int serverVersion = json.getInt("Version");
                    String changelog = json.getString("Changelog");
                    String updateUrl = json.optString("UpdateURL", null);
                    Logger.d("App", "Parsed - Version: " + serverVersion + ", UpdateURL: " + updateUrl);
                    VersionInfo versionInfo = new VersionInfo(serverVersion, changelog,updateUrl);

                    // Get current app version
                    int currentVersion = getCurrentAppVersion();
                    Logger.d("App", "Current app version: " + currentVersion + ", Server version: " + serverVersion);

                    // A newer server version stores a pending update. The changelog path runs when
                    // the installed versionCode equals the server version or is newer.
                    if(serverVersion > currentVersion){
                        pendingUpdate = versionInfo;
                        Logger.d("App", "Update available! Storing pending update.");
                    } else {
                        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        // The default is 0, so on a first run any positive server version counts
                        // as unseen.
                        int lastSeenVersion = prefs.getInt(KEY_LAST_VERSION, 0);

                        // Show changelog if this is a new version
                        if (serverVersion > lastSeenVersion) {
                            pendingChangelog = versionInfo;
                            Logger.d("App", "New changelog detected! Storing pending changelog.");
                            // The version is recorded as soon as the changelog is queued, so each
                            // server version queues its changelog on one launch only.
                            prefs.edit().putInt(KEY_LAST_VERSION, serverVersion).apply();
                        } else {
                            Logger.d("App", "No new version or changelog.");
                        }
                    }
                    // This is set on every successful parse, whichever branch ran.
                    latestVersionInfo = versionInfo;


                } else {
                    Logger.e("App", "Failed to fetch changelog. Response code: " + responseCode);
                }
            } catch (Exception e) {
                Logger.e("App", "Error checking changelog: " + e.getMessage(), e);
            } finally {
                // Also closes the response stream when reading or parsing it failed.
                if (connection != null) connection.disconnect();
            }
        });
    }



    private int getCurrentAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is the integer compared against the server's "Version".
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("App", "Failed to get app version", e);
            // Returning 0 makes any positive server version look newer, so a failed lookup yields
            // a pending update.
            return 0;
        }
    }

    /**
     * Returns null until the background check has queued a changelog, and again after
     * clearPendingChangelog.
     */
    public VersionInfo getPendingChangelog() {
        return pendingChangelog;
    }

    public void clearPendingChangelog() {
        pendingChangelog = null;
    }

    public VersionInfo getLatestVersionInfo() {
        return latestVersionInfo;
    }

    /**
     * Returns null unless the check found a server version above the installed one and the value
     * has not been cleared.
     */
    public VersionInfo getPendingUpdate() {
        return pendingUpdate;
    }

    public void clearPendingUpdate() {
        pendingUpdate = null;
    }

    // Honeygain methods
    public void enableHoneygain() {
        // This uses the same "app_settings" file as the version and player keys; apply() writes in
        // the background.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_HONEYGAIN_ENABLED, true).apply();
    }

    public void disableHoneygain() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_HONEYGAIN_ENABLED, false).apply();
    }

    public boolean isHoneygainEnabled() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // An absent key reads as false, so the flag stays off until the enable method has run.
        return prefs.getBoolean(KEY_HONEYGAIN_ENABLED, false);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // The guard skips the shutdown when the executor was never created or is already shut
        // down.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }


    public void checkforplayer(){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        // An absent key reads as "always_ask", which the second branch writes back, so the default
        // is stored explicitly; any other stored choice is left unchanged.
        String kplayer = prefs.getString(KEY_DEFAULT_PLAYER,  "always_ask");

        if(kplayer == null){
            prefs.edit().putString(KEY_DEFAULT_PLAYER, "always_ask").apply();
        }else if (kplayer.equals("always_ask")){
            prefs.edit().putString(KEY_DEFAULT_PLAYER, "always_ask").apply();
        }
    }
}
