/*
 * Runs an OAuth device-code sign-in against a debrid web API, keeps the resulting tokens in a
 * private SharedPreferences file, and turns a torrent info hash into a direct download URL.
 * Sign-in is driven by the caller: startDeviceAuth fetches a device code, then the caller calls
 * pollDeviceCredentials repeatedly until it stops reporting onPending, after which the client
 * credentials are exchanged for tokens and saved. Every API call is asynchronous through Retrofit
 * enqueue, so results come back only through the callback interfaces at the bottom. Methods that
 * need a token reread it from the shared preferences, and a 401 from the user-info or add-magnet
 * call triggers one refresh and one retry. The unrestrict path chains adding a magnet, status
 * polling, file selection, link lookup and link unrestriction, with main-looper delays between
 * some steps.
 */
package com.app.mlounge.realdebrid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.app.mlounge.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager class for Real-Debrid OAuth authentication and API operations
 */
public class RealDebridManager {
    private static final String TAG = "RealDebridManager";
    /**
     * Name of the private preferences file; logout clears every key in this file, not just the
     * token keys.
     */
    private static final String PREFS_NAME = "real_debrid_prefs";

    // Preference keys
    private static final String KEY_CLIENT_ID = "client_id";
    /**
     * The client id and secret come from the device-credentials step, and refreshAccessToken needs
     * them together with the refresh token.
     */
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * Absolute expiry time in epoch milliseconds, written by saveCredentials and compared against
     * the clock by needsTokenRefresh.
     */
    private static final String KEY_TOKEN_EXPIRY = "token_expiry";

    // Real-Debrid client ID
    private static final String RD_CLIENT_ID = "YOUR_RD_CLIENT_ID";

    /**
     * Holds all auth state; methods reread it on each call rather than caching values in fields,
     * so a token saved by one flow is picked up by the next request.
     */
    private final SharedPreferences prefs;
    private final RealDebridApiService apiService;

    /**
     * Opens the preferences file in private mode and takes the API service from
     * RealDebridApiClient; no network call happens here.
     */
    public RealDebridManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiService = RealDebridApiClient.getApiService();
    }

    /**
     * Check if an access token is stored
     */
    public boolean isLoggedIn() {
        // Only the presence of a token is checked, not its expiry, so an expired token still
        // counts as logged in until a failed refresh calls logout.
        String token = prefs.getString(KEY_ACCESS_TOKEN, null);
        Logger.d(TAG, "isLoggedIn() called - access_token: " + (token != null ? "Present (length: " + token.length() + ")" : "NULL"));
        return token != null;
    }

    /**
     * Step 1: Get device code for authentication
     * Uses the Real-Debrid client ID
     */
    public void startDeviceAuth(AuthCallback callback) {
        // The fixed client id and the literal second argument are passed as they stand; the
        // response body is handed to the caller unchanged.
        apiService.getDeviceCode(RD_CLIENT_ID, "yes").enqueue(new Callback<RealDebridAuthResponse>() {
            @Override
            public void onResponse(Call<RealDebridAuthResponse> call, Response<RealDebridAuthResponse> response) {
                // A 2xx status with an empty body is treated as a failure, just like a non-2xx
                // status.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());

                } else {
                    callback.onError("Failed to get device code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RealDebridAuthResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Step 2: Poll for device-authorized credentials and exchange for access token
     */
    public void pollDeviceCredentials(String deviceCode, TokenCallback callback) {
        Logger.d(TAG, "pollDeviceCredentials() called with device code");
        // Each call makes exactly one request; there is no internal timer, so the caller decides
        // when and how often to poll again.
        apiService.getDeviceCredentials(RD_CLIENT_ID, deviceCode).enqueue(new Callback<RealDebridTokenResponse>() {
            @Override
            public void onResponse(Call<RealDebridTokenResponse> call, Response<RealDebridTokenResponse> response) {
                Logger.d(TAG, "pollDeviceCredentials() response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    // Got client credentials, now exchange for access token
                    RealDebridTokenResponse clientCredsResponse = response.body();
                    Logger.d(TAG, "Response successful! Got client credentials");
                    String clientId = clientCredsResponse.getClientId();
                    String clientSecret = clientCredsResponse.getClientSecret();

                    // Both values are needed for the token exchange, so a success response missing
                    // either one ends the flow with onError instead of onPending.
                    if (clientId != null && clientSecret != null) {
                        Logger.d(TAG, "Exchanging credentials for access token");
                        exchangeForAccessToken(clientId, clientSecret, deviceCode, callback);
                    } else {
                        Logger.e(TAG, "Missing client credentials in response");
                        callback.onError("Invalid credentials received");
                    }
                } else if (response.code() == 403) {
                    // User hasn't authorized yet, keep polling
                    Logger.d(TAG, "User hasn't authorized yet (403), continuing to poll");
                    // A 403 is read as the user not having authorized yet, which is the only case
                    // that leaves the caller free to poll again.
                    callback.onPending();
                } else {
                    // Any other status ends the sign-in; the caller sees the HTTP code in the
                    // message.
                    Logger.e(TAG, "Failed to get credentials: " + response.code());
                    callback.onError("Failed to get credentials: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RealDebridTokenResponse> call, Throwable t) {
                // Transport failures are reported as errors, not as pending, so a dropped
                // connection stops a polling loop that only continues on onPending.
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Exchange client credentials for access token
     */
    private void exchangeForAccessToken(String clientId, String clientSecret, String deviceCode, TokenCallback callback) {
        Logger.d(TAG, "exchangeForAccessToken() called");
        Logger.d(TAG, "Client ID: " + clientId);
        Logger.d(TAG, "Device Code: " + (deviceCode != null ? "Present" : "NULL"));
        // This uses the same endpoint and grant type string as refreshAccessToken, but passes the
        // device code in the slot where the refresh flow passes the refresh token.
        apiService.refreshToken(clientId, clientSecret, deviceCode, "http://oauth.net/grant_type/device/1.0")
            .enqueue(new Callback<RealDebridTokenResponse>() {
                @Override
                public void onResponse(Call<RealDebridTokenResponse> call, Response<RealDebridTokenResponse> response) {
                    Logger.d(TAG, "exchangeForAccessToken() response code: " + response.code());
                    if (response.isSuccessful() && response.body() != null) {
                        Logger.d(TAG, "Successfully got access token!");
                        // Save all credentials
                        RealDebridTokenResponse tokenResponse = response.body();
                        // Tokens are saved first. The following commit then writes the client id
                        // and secret that were passed into this method, overwriting any that
                        // saveCredentials copied from the token body, so a later refresh uses the
                        // device-flow pair.
                        saveCredentials(tokenResponse);
                        // The client credentials that refreshAccessToken renews the token with
                        prefs.edit().putString(KEY_CLIENT_ID, clientId)
                                .putString(KEY_CLIENT_SECRET, clientSecret).commit();
                        callback.onSuccess(tokenResponse);
                    } else {
                        Logger.e(TAG, "Failed to get access token: " + response.code());
                        // The error body is read only for logging. A failure while reading it is
                        // swallowed so that onError below still fires.
                        try {
                            if (response.errorBody() != null) {
                                String errorBody = response.errorBody().string();
                                Logger.e(TAG, "Error body: " + errorBody);
                            }
                        } catch (Exception e) {
                            Logger.e(TAG, "Error reading error body", e);
                        }
                        callback.onError("Failed to get access token: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<RealDebridTokenResponse> call, Throwable t) {
                    Logger.e(TAG, "Network error getting access token: " + t.getMessage());
                    callback.onError("Network error: " + t.getMessage());
                }
            });
    }

    /**
     * Refresh access token using stored refresh token
     */
    public void refreshAccessToken(TokenCallback callback) {
        // A refresh needs all three stored values; for example, after logout all of them are null
        // and the method fails at once without a request.
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        String clientSecret = prefs.getString(KEY_CLIENT_SECRET, null);
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);

        if (clientId == null || clientSecret == null || refreshToken == null) {
            callback.onError("No credentials found");
            return;
        }

        // The stored refresh token goes in the same argument position that exchangeForAccessToken
        // fills with the device code.
        apiService.refreshToken(clientId, clientSecret, refreshToken, "http://oauth.net/grant_type/device/1.0")
            .enqueue(new Callback<RealDebridTokenResponse>() {
                @Override
                public void onResponse(Call<RealDebridTokenResponse> call, Response<RealDebridTokenResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // The new tokens are committed before the callback runs, so a retry
                        // started from onSuccess reads the fresh access token from prefs.
                        saveCredentials(response.body());
                        callback.onSuccess(response.body());
                    } else {
                        Logger.e(TAG, "Token refresh failed: " + response.code());
                        // Clear credentials if refresh fails
                        logout();
                        callback.onError("Token refresh failed, please login again");
                    }
                }

                @Override
                public void onFailure(Call<RealDebridTokenResponse> call, Throwable t) {
                    // A network failure leaves the stored credentials untouched, so a later call
                    // can try the refresh again.
                    callback.onError("Network error: " + t.getMessage());
                }
            });
    }

    /**
     * Check if access token needs refresh
     */
    public boolean needsTokenRefresh() {
        // When no expiry has ever been saved, the default 0 makes expiry minus now negative, so
        // the method reports that a refresh is needed. For example, a token saved with expiresIn
        // 86400 starts returning true 23 hours after it was saved.
        long expiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0);
        long now = System.currentTimeMillis();
        // Refresh if token expires in less than 1 hour
        return (expiry - now) < (60 * 60 * 1000);
    }

    /**
     * Get current user information
     */
    public void getUserInfo(UserInfoCallback callback) {
        // Starts with the retry flag false, so one refresh-and-retry is allowed.
        getUserInfoInternal(callback, false);
    }

    /**
     * Internal method to get user info with retry tracking
     */
    private void getUserInfoInternal(UserInfoCallback callback, boolean isRetryAfterRefresh) {
        // The token is read fresh on every attempt, which is what lets the retry after a refresh
        // use the new value.
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);

        if (accessToken == null) {
            callback.onError("Not logged in");
            return;
        }

        Logger.d(TAG, "getUserInfo() called with token length: " + accessToken.length());

        // The stored token is sent as a Bearer authorization header.
        apiService.getUserInfo("Bearer " + accessToken).enqueue(new Callback<RealDebridUserInfo>() {
            @Override
            public void onResponse(Call<RealDebridUserInfo> call, Response<RealDebridUserInfo> response) {
                Logger.d(TAG, "getUserInfo() response code: " + response.code());
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "User info retrieved successfully");
                    callback.onSuccess(response.body());
                } else if (response.code() == 401 && !isRetryAfterRefresh) {
                    // Token expired - try to refresh
                    Logger.w(TAG, "Access token expired (401), attempting refresh...");
                    // A refresh is tried only on the first attempt. A second 401 after a refresh
                    // falls through to the generic error branch, which stops the flow from
                    // looping.
                    refreshAccessToken(new TokenCallback() {
                        @Override
                        public void onSuccess(RealDebridTokenResponse tokenResponse) {
                            // The retry passes true, so it can never start another refresh.
                            Logger.d(TAG, "Token refreshed successfully, retrying getUserInfo");
                            // Retry the original request with new token
                            getUserInfoInternal(callback, true);
                        }

                        @Override
                        public void onError(String error) {
                            Logger.e(TAG, "Token refresh failed: " + error);
                            // The refresh error text is replaced with a fixed message. By this
                            // point refreshAccessToken may already have cleared all stored
                            // credentials.
                            callback.onError("Session expired, please sign in again");
                        }

                        @Override
                        public void onPending() {
                            // Not used in refresh flow
                        }
                    });
                } else {
                    // Covers non-2xx codes other than a first 401, a 2xx with an empty body, and a
                    // 401 on the retry.
                    Logger.e(TAG, "Failed to get user info: " + response.code());
                    try {
                        if (response.errorBody() != null) {
                            String errorBody = response.errorBody().string();
                            Logger.e(TAG, "Error body: " + errorBody);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "Error reading error body", e);
                    }
                    callback.onError("Failed to get user info: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RealDebridUserInfo> call, Throwable t) {
                // Network failures are not retried and do not trigger a refresh.
                Logger.e(TAG, "Network error getting user info", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Unrestrict a torrent hash to get direct download URL
     */
    public void unrestrictTorrent(String infoHash, Integer fileIndex, UnrestrictCallback callback) {
        // Starts with the retry flag false, so a 401 from the add-magnet step can trigger one
        // refresh.
        unrestrictTorrentInternal(infoHash, fileIndex, callback, false);
    }

    /**
     * Internal method to unrestrict torrent with retry tracking
     * Real-Debrid unrestrict flow:
     * 1. Add magnet
     * 2. Select files
     * 3. Get torrent info to find links
     * 4. Unrestrict the download link
     */
    private void unrestrictTorrentInternal(String infoHash, Integer fileIndex, UnrestrictCallback callback, boolean isRetryAfterRefresh) {
        // Without a stored token, the flow stops before any request is made.
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);

        if (accessToken == null) {
            callback.onError("Not logged in");
            return;
        }

        // Construct magnet link from info hash
        String magnetLink = "magnet:?xt=urn:btih:" + infoHash;
        // The info hash is inserted without any check, and the magnet carries only the xt
        // parameter.
        Logger.d(TAG, "Adding magnet to Real-Debrid: " + magnetLink);

        // Step 1: Add magnet to Real-Debrid
        apiService.addMagnet("Bearer " + accessToken, magnetLink).enqueue(new Callback<RealDebridTorrentAddResponse>() {
            @Override
            public void onResponse(Call<RealDebridTorrentAddResponse> call, Response<RealDebridTorrentAddResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The torrent id returned here identifies the torrent in every later step of
                    // the chain.
                    String torrentId = response.body().getId();
                    Logger.d(TAG, "Torrent added with ID: " + torrentId);

                    // Step 2: Check torrent info to get available files
                    // Note: Use latest token in case it was refreshed during this flow
                    String currentToken = prefs.getString(KEY_ACCESS_TOKEN, null);
                    // Polling starts at attempt 0. From here on, the same token string is passed
                    // through every later step without being reread.
                    waitForTorrentReady(currentToken != null ? currentToken : accessToken, torrentId, fileIndex, callback, 0);
                } else if (response.code() == 401 && !isRetryAfterRefresh) {
                    // Token expired - try to refresh
                    Logger.w(TAG, "Access token expired (401) during unrestrict, attempting refresh...");
                    // Only the add-magnet step handles a 401 with a refresh. A 401 from any later
                    // step in the chain ends as a plain error.
                    refreshAccessToken(new TokenCallback() {
                        @Override
                        public void onSuccess(RealDebridTokenResponse tokenResponse) {
                            // The retry restarts the whole flow from adding the magnet, with the
                            // flag set to true.
                            Logger.d(TAG, "Token refreshed successfully, retrying unrestrict");
                            // Retry the original request with new token
                            unrestrictTorrentInternal(infoHash, fileIndex, callback, true);
                        }

                        @Override
                        public void onError(String error) {
                            Logger.e(TAG, "Token refresh failed during unrestrict: " + error);
                            // The caller receives a fixed message rather than the refresh error
                            // text.
                            callback.onError("Session expired, please sign in again");
                        }

                        @Override
                        public void onPending() {
                            // Not used in refresh flow
                        }
                    });
                } else {
                    try {
                        // Reading the error body can throw, so the catch still delivers onError
                        // with the status code.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        Logger.e(TAG, "Failed to add magnet: " + response.code() + " - " + errorBody);
                        callback.onError("Failed to add magnet: " + response.code());
                    } catch (Exception e) {
                        callback.onError("Failed to add magnet: " + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<RealDebridTorrentAddResponse> call, Throwable t) {
                // A network failure on the add step is not retried.
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Wait for torrent to be ready and then unrestrict the download link
     */
    private void waitForTorrentReady(String accessToken, String torrentId, Integer fileIdx,
                                     UnrestrictCallback callback, int attempt) {
        // Up to 10 status requests are made, with 2000 ms between them. Attempts 0 to 9 each send
        // a request, and the call with attempt 10 reports a timeout, after about 20 seconds of
        // delays plus request time.
        final int MAX_ATTEMPTS = 10;
        final int DELAY_MS = 2000; // 2 seconds

        if (attempt >= MAX_ATTEMPTS) {
            callback.onError("Timeout waiting for torrent to be ready");
            return;
        }

        // Get torrent info to check status and files
        Logger.d(TAG, "Checking torrent status (attempt " + (attempt + 1) + "/" + MAX_ATTEMPTS + ")");
        // The torrent info request serves both as a status check and as the source of the file
        // list.
        apiService.getTorrentInfo("Bearer " + accessToken, torrentId).enqueue(new Callback<RealDebridTorrentInfo>() {
            @Override
            public void onResponse(Call<RealDebridTorrentInfo> call, Response<RealDebridTorrentInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    RealDebridTorrentInfo torrentInfo = response.body();
                    String status = torrentInfo.getStatus();
                    Logger.d(TAG, "Torrent status: " + status);

                    // Check if files are available to select
                    if (torrentInfo.getFiles() != null && !torrentInfo.getFiles().isEmpty()) {
                        // Once the file list is non-empty, selection goes ahead whatever the
                        // status string says.
                        Logger.d(TAG, "Torrent has " + torrentInfo.getFiles().size() + " files, selecting...");

                        // Select the specific file or all files
                        String fileSelection = "all";
                        // fileIdx is a position in the files list and is turned into that file's
                        // id. For example, fileIdx 2 with 5 files selects the third file's id,
                        // while null or 5 or more selects all files. Only the upper bound is
                        // checked, so fileIdx must be null or non-negative.
                        if (fileIdx != null && fileIdx < torrentInfo.getFiles().size()) {
                            int selectedFileId = torrentInfo.getFiles().get(fileIdx).getId();
                            fileSelection = String.valueOf(selectedFileId);
                            Logger.d(TAG, "Selecting file at index " + fileIdx + " with ID " + selectedFileId);
                        } else {
                            Logger.d(TAG, "Selecting all files");
                        }

                        // Select the file(s)
                        apiService.selectFiles("Bearer " + accessToken, torrentId, fileSelection).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                if (response.isSuccessful()) {
                                    // After a successful selection, the link lookup runs once
                                    // after a 1000 ms delay on the main looper. If links are not
                                    // listed yet by then, getTorrentDownloadLink reports an error
                                    // and does not poll again.
                                    Logger.d(TAG, "Files selected successfully");

                                    // Wait a moment for the selection to process
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        // Now try to get the download link
                                        getTorrentDownloadLink(accessToken, torrentId, fileIdx, callback);
                                    }, 1000);
                                } else {
                                    try {
                                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                                        Logger.e(TAG, "Failed to select files: " + response.code() + " - " + errorBody);
                                        // A failed selection ends the flow, and the caller sees
                                        // the HTTP code.
                                        callback.onError("Failed to select files: " + response.code());
                                    } catch (Exception e) {
                                        callback.onError("Failed to select files: " + response.code());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                Logger.e(TAG, "Network error selecting files", t);
                                callback.onError("Network error selecting files: " + t.getMessage());
                            }
                        });
                    } else if ("waiting_files_selection".equals(status) || "magnet_conversion".equals(status)) {
                        // Still processing, wait and retry
                        Logger.d(TAG, "Torrent not ready yet, waiting...");
                        // These two statuses mean the torrent is not ready yet, so the check is
                        // repeated after 2 s with the attempt count increased by one.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            waitForTorrentReady(accessToken, torrentId, fileIdx, callback, attempt + 1);
                        }, DELAY_MS);
                    } else if ("error".equals(status) || "magnet_error".equals(status)) {
                        // These error statuses end the flow at once, without using up the
                        // remaining attempts.
                        callback.onError("Torrent error: " + status);
                    } else {
                        // Unknown status, wait and retry
                        Logger.d(TAG, "Unknown status, retrying...");
                        // Unrecognized statuses are also retried, and they count toward the same
                        // limit of 10 attempts.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            waitForTorrentReady(accessToken, torrentId, fileIdx, callback, attempt + 1);
                        }, DELAY_MS);
                    }
                } else {
                    // Any non-2xx code here, including 401, ends the flow without a refresh.
                    callback.onError("Failed to get torrent info: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RealDebridTorrentInfo> call, Throwable t) {
                Logger.e(TAG, "Network error getting torrent info", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Get the download link from torrent info and unrestrict it
     */
    private void getTorrentDownloadLink(String accessToken, String torrentId, Integer fileIdx, UnrestrictCallback callback) {
        // A second info request is made because the links list is read only after the file
        // selection.
        apiService.getTorrentInfo("Bearer " + accessToken, torrentId).enqueue(new Callback<RealDebridTorrentInfo>() {
            @Override
            public void onResponse(Call<RealDebridTorrentInfo> call, Response<RealDebridTorrentInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    RealDebridTorrentInfo torrentInfo = response.body();

                    Logger.d(TAG, "Torrent info - Status: " + torrentInfo.getStatus() +
                          ", Links: " + (torrentInfo.getLinks() != null ? torrentInfo.getLinks().size() : 0));

                    // If the links list is null or empty, the flow ends with an error that
                    // includes the current status.
                    if (torrentInfo.getLinks() != null && !torrentInfo.getLinks().isEmpty()) {
                        // Always try to use the first available link if we only have one
                        String linkToUnrestrict;
                        // When there is exactly one link, it is used whatever fileIdx says.
                        if (torrentInfo.getLinks().size() == 1) {
                            linkToUnrestrict = torrentInfo.getLinks().get(0);
                            Logger.d(TAG, "Using single available link: " + linkToUnrestrict);
                        } else if (fileIdx != null && fileIdx < torrentInfo.getLinks().size()) {
                            // With several links, fileIdx indexes the links list directly. For
                            // example, with 3 links, fileIdx 1 picks the second link, while
                            // fileIdx 5 or null falls back to the first link.
                            linkToUnrestrict = torrentInfo.getLinks().get(fileIdx);
                            Logger.d(TAG, "Using link at index " + fileIdx + ": " + linkToUnrestrict);
                        } else {
                            // Fallback to first link
                            linkToUnrestrict = torrentInfo.getLinks().get(0);
                            Logger.d(TAG, "Using first link: " + linkToUnrestrict);
                        }

                        // Unrestrict the link to get direct download URL
                        Logger.d(TAG, "Unrestricting link to get direct download URL...");
                        // The chosen link is sent to the unrestrict endpoint, which turns it into
                        // the direct URL.
                        apiService.unrestrictLink("Bearer " + accessToken, linkToUnrestrict)
                            .enqueue(new Callback<RealDebridUnrestrictResponse>() {
                                @Override
                                public void onResponse(Call<RealDebridUnrestrictResponse> call, Response<RealDebridUnrestrictResponse> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        // The download field of the response is what the caller
                                        // receives as the final URL.
                                        String downloadUrl = response.body().getDownload();
                                        Logger.d(TAG, "Got direct URL: " + downloadUrl);
                                        callback.onSuccess(downloadUrl);
                                    } else {
                                        try {
                                            String errorBody = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                                            Logger.e(TAG, "Failed to unrestrict link: " + response.code() + " - " + errorBody);
                                            // The error body is read only for the log line;
                                            // onError carries just the status code.
                                            callback.onError("Failed to unrestrict link: " + response.code());
                                        } catch (Exception e) {
                                            callback.onError("Failed to unrestrict link: " + response.code());
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<RealDebridUnrestrictResponse> call, Throwable t) {
                                    Logger.e(TAG, "Network error unrestricting", t);
                                    // Network failures at this last step are not retried.
                                    callback.onError("Network error unrestricting: " + t.getMessage());
                                }
                            });
                    } else {
                        // No links available yet - torrent might still be processing
                        callback.onError("No download links available yet. Status: " + torrentInfo.getStatus());
                    }
                } else {
                    callback.onError("Failed to get torrent info: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<RealDebridTorrentInfo> call, Throwable t) {
                // The message prefix here differs from the one in waitForTorrentReady, so a caller
                // can tell which info request failed.
                callback.onError("Network error getting torrent info: " + t.getMessage());
            }
        });
    }

    /**
     * Logout and clear all credentials (including client credentials)
     */
    public void logout() {
        // clear also removes the client id and secret. apply writes to disk in the background, but
        // the in-memory values change at once, so isLoggedIn returns false immediately after this
        // call.
        prefs.edit().clear().apply();
    }

    /**
     * Save credentials from token response
     */
    private void saveCredentials(RealDebridTokenResponse response) {
        Logger.d(TAG, "saveCredentials() called");
        // Only the presence and length of each token are logged, never the token values.
        Logger.d(TAG, "Access Token: " + (response.getAccessToken() != null ? "Present (length: " + response.getAccessToken().length() + ")" : "NULL"));
        Logger.d(TAG, "Refresh Token: " + (response.getRefreshToken() != null ? "Present" : "NULL"));
        Logger.d(TAG, "Token Type: " + (response.getTokenType() != null ? response.getTokenType() : "NULL"));

        // Validate we have at least an access token
        if (response.getAccessToken() == null) {
            // When there is no access token, nothing at all is written, so any previously stored
            // credentials stay in place.
            Logger.e(TAG, "No access token in response!");
            return; // Don't save if no access token
        }

        // The long literal forces long arithmetic. For example, expiresIn 86400 stores now plus
        // 86,400,000 ms.
        long expiryTime = System.currentTimeMillis() + (response.getExpiresIn() * 1000L);

        SharedPreferences.Editor editor = prefs.edit();
        // The client id and secret are written only when the response carries them, so a refresh
        // response without them keeps the stored pair.
        if (response.getClientId() != null) {
            editor.putString(KEY_CLIENT_ID, response.getClientId());
        }
        if (response.getClientSecret() != null) {
            editor.putString(KEY_CLIENT_SECRET, response.getClientSecret());
        }
        editor.putString(KEY_ACCESS_TOKEN, response.getAccessToken());
        // A response without a refresh token keeps the one already stored.
        if (response.getRefreshToken() != null) {
            editor.putString(KEY_REFRESH_TOKEN, response.getRefreshToken());
        }
        editor.putLong(KEY_TOKEN_EXPIRY, expiryTime);

        // Use commit() instead of apply() to ensure immediate write
        boolean success = editor.commit();
        // commit writes synchronously and returns whether the write succeeded. The result is only
        // logged, not returned to the caller.
        Logger.d(TAG, "Credentials saved: " + (success ? "SUCCESS" : "FAILED"));
        Logger.d(TAG, "Token expires in: " + response.getExpiresIn() + " seconds");

        // Verify the token was set
        String verifyToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        // Reading the token back confirms what later calls will see in prefs.
        Logger.d(TAG, "Verification - Saved access token: " + (verifyToken != null ? "Present (length: " + verifyToken.length() + ")" : "NULL"));
    }

    // Callback interfaces
    public interface AuthCallback {
        /**
         * Receives the result of startDeviceAuth. Error strings contain either the HTTP code or
         * the network exception message.
         */
        void onSuccess(RealDebridAuthResponse response);
        void onError(String error);
    }

    /**
     * Shared by the device polling and refresh flows. onPending is called only by
     * pollDeviceCredentials, on a 403 response.
     */
    public interface TokenCallback {
        void onSuccess(RealDebridTokenResponse response);
        void onError(String error);
        void onPending(); // Still waiting for user authorization
    }

    /**
     * onError here carries either a fixed session-expired message after a failed refresh, or the
     * HTTP or network error text.
     */
    public interface UserInfoCallback {
        void onSuccess(RealDebridUserInfo userInfo);
        void onError(String error);
    }

    /**
     * onSuccess receives the download field of the unrestrict response. Errors can come from any
     * step of the chain, including the timeout after 10 status checks.
     */
    public interface UnrestrictCallback {
        void onSuccess(String downloadUrl);
        void onError(String error);
    }
}
