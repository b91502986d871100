/*
 * Links the app to a TorBox account and turns an info hash into a direct download URL. One API key
 * is kept in private SharedPreferences. The app gets it either by checking a pasted key against
 * the user endpoint or through the device-code flow, which a caller drives by calling
 * startDeviceAuth and then polling pollDeviceToken. Every network method is asynchronous through
 * Retrofit's enqueue and reports back through a small callback interface. Methods that need the
 * key read it fresh from prefs, and with no key they fail at once with "Not logged in".
 * Unrestricting chains up to three requests: create the torrent, or find it by hash if it already
 * exists; read its file list; then request a link for one file.
 */
package com.app.mlounge.torbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.mlounge.utils.Logger;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TorBoxManager {
    private static final String TAG = "TorBoxManager";
    /**
     * The key sits in this private prefs file under KEY_API_KEY, and logout removes only that
     * entry.
     */
    private static final String PREFS_NAME = "torbox_prefs";
    private static final String KEY_API_KEY = "api_key";
    /**
     * Sent as the app query parameter when device auth starts.
     */
    private static final String APP_NAME = "CinemaHQ";

    private final Context context;
    private final SharedPreferences prefs;
    private final TorBoxApiService apiService;

    public TorBoxManager(Context context) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not held for the manager's lifetime.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // All managers share the single service built in TorBoxApiClient.
        this.apiService = TorBoxApiClient.getApiService();
    }

    /**
     * Only checks that a non-empty key is stored; whether the server still accepts it is left to
     * getUserInfo or refreshAccessToken.
     */
    public boolean isLoggedIn() {
        String apiKey = prefs.getString(KEY_API_KEY, null);
        boolean loggedIn = apiKey != null && !apiKey.isEmpty();
        Logger.d(TAG, "isLoggedIn() check - API key present: " + loggedIn);
        return loggedIn;
    }

    /**
     * Returns null when no key is stored. The requestdl call sends this raw key as a token query
     * parameter, not as a header.
     */
    public String getApiKey() {
        return prefs.getString(KEY_API_KEY, null);
    }

    /**
     * Builds the Authorization value, e.g. key abc gives "Bearer abc". A null result tells callers
     * to stop before making any request.
     */
    private String getAuthHeader() {
        String apiKey = getApiKey();
        return apiKey != null ? "Bearer " + apiKey : null;
    }

    /**
     * apply() writes to disk in the background, but the in-memory prefs hold the new key at once,
     * so the next getApiKey already returns it. Only the key's length is logged.
     */
    private void saveApiKey(String apiKey) {
        prefs.edit().putString(KEY_API_KEY, apiKey).apply();
        Logger.d(TAG, "Saved API key - length: " + (apiKey != null ? apiKey.length() : 0));
    }

    /**
     * Removes only the stored key; requests already in flight are not cancelled.
     */
    public void logout() {
        prefs.edit().remove(KEY_API_KEY).apply();
        Logger.d(TAG, "User logged out");
    }

    // API key authentication
    public void validateApiKey(String apiKey, ApiKeyCallback callback) {
        // The candidate key goes straight into the header instead of reading prefs. It is saved
        // only after a success reply with user data, so a rejected key never replaces the one
        // already stored.
        String authHeader = "Bearer " + apiKey;
        apiService.getUserInfo(authHeader).enqueue(new Callback<TorBoxUserInfo>() {
            @Override
            public void onResponse(Call<TorBoxUserInfo> call, Response<TorBoxUserInfo> response) {
                // A non-2xx status or an empty body reports the HTTP code. A 2xx reply with
                // success false reports the server's detail text instead.
                if (response.isSuccessful() && response.body() != null) {
                    TorBoxUserInfo userInfo = response.body();
                    if (userInfo.isSuccess() && userInfo.getData() != null) {
                        saveApiKey(apiKey);
                        callback.onSuccess(userInfo);
                    } else {
                        String error = userInfo.getDetail() != null ? userInfo.getDetail() : "Invalid API key";
                        callback.onError(error);
                    }
                } else {
                    callback.onError("Failed to validate API key: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TorBoxUserInfo> call, Throwable t) {
                // The message text may be null, which gives "Network error: null".
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * When onSuccess runs, the key has already been saved.
     */
    public interface ApiKeyCallback {
        void onSuccess(TorBoxUserInfo userInfo);
        void onError(String error);
    }

    // Device auth flow
    public void startDeviceAuth(AuthCallback callback) {
        // Nothing is stored at this step; the caller keeps the returned device code for
        // pollDeviceToken.
        apiService.startDeviceAuth(APP_NAME).enqueue(new Callback<TorBoxAuthResponse>() {
            @Override
            public void onResponse(Call<TorBoxAuthResponse> call, Response<TorBoxAuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TorBoxAuthResponse authResponse = response.body();
                    if (authResponse.isSuccess() && authResponse.getData() != null) {
                        Logger.d(TAG, "Device auth started - user code: " + authResponse.getData().getUserCode());
                        callback.onSuccess(authResponse);
                    } else {
                        String error = authResponse.getDetail() != null ? authResponse.getDetail() : "Failed to start device auth";
                        callback.onError(error);
                    }
                } else {
                    callback.onError("Failed to start device auth: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TorBoxAuthResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Makes a single request; repeating it is up to the caller, which stops once onSuccess or
     * onError arrives. The device code is sent as a JSON body field, not a query parameter.
     */
    public void pollDeviceToken(String deviceCode, TokenCallback callback) {
        JsonObject body = new JsonObject();
        body.addProperty("device_code", deviceCode);

        apiService.getDeviceToken(body).enqueue(new Callback<TorBoxTokenResponse>() {
            @Override
            public void onResponse(Call<TorBoxTokenResponse> call, Response<TorBoxTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TorBoxTokenResponse tokenResponse = response.body();
                    if (tokenResponse.isSuccess() && tokenResponse.getData() != null) {
                        // getToken falls back to access_token, so a reply using either field name
                        // yields the key.
                        String token = tokenResponse.getData().getToken();
                        if (token != null && !token.isEmpty()) {
                            Logger.d(TAG, "Device token received");
                            // The device token is stored as the API key, so every later call sends
                            // it the same way as a pasted key.
                            saveApiKey(token);
                            callback.onSuccess(tokenResponse);
                        } else {
                            // A success reply with an empty or null token is not an error yet; the
                            // caller should poll again.
                            callback.onPending();
                        }
                    } else {
                        // success false is also treated as pending, so any detail text the server
                        // sends here is not passed on.
                        callback.onPending();
                    }
                } else if (response.code() == 400 || response.code() == 403) {
                    // Device not yet authorized
                    callback.onPending();
                } else {
                    // Any other status, e.g. 500, ends polling with onError.
                    callback.onError("Failed to get token: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TorBoxTokenResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    public interface AuthCallback {
        void onSuccess(TorBoxAuthResponse response);
        void onError(String error);
    }

    /**
     * onPending means the caller should ask again later. refreshAccessToken also uses this
     * interface but never calls onPending.
     */
    public interface TokenCallback {
        void onSuccess(TorBoxTokenResponse response);
        void onPending();
        void onError(String error);
    }

    // User Info
    public void getUserInfo(UserInfoCallback callback) {
        // With no stored key, onError fires at once on the calling thread and no request is made.
        String authHeader = getAuthHeader();
        if (authHeader == null) {
            callback.onError("Not logged in");
            return;
        }

        apiService.getUserInfo(authHeader).enqueue(new Callback<TorBoxUserInfo>() {
            @Override
            public void onResponse(Call<TorBoxUserInfo> call, Response<TorBoxUserInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TorBoxUserInfo userInfo = response.body();
                    if (userInfo.isSuccess() && userInfo.getData() != null) {
                        callback.onSuccess(userInfo);
                    } else {
                        String error = userInfo.getDetail() != null ? userInfo.getDetail() : "Failed to get user info";
                        callback.onError(error);
                    }
                } else if (response.code() == 401 || response.code() == 403) {
                    // A 401 or 403 goes to onKeyRejected so callers can tell a refused key from a
                    // passing failure; the key is not cleared here.
                    callback.onKeyRejected("Authentication failed. Please sign in again.");
                } else {
                    callback.onError("Failed to get user info: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<TorBoxUserInfo> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    public interface UserInfoCallback {
        void onSuccess(TorBoxUserInfo userInfo);
        void onError(String error);
        /** The server refused the key (401 or 403); by default an error like any other. */
        default void onKeyRejected(String error) {
            onError(error);
        }
    }

    // Create torrent from magnet link and get download URL
    public void unrestrictTorrent(String infoHash, Integer fileIdx, UnrestrictCallback callback) {
        // Checked before any network work, so a logged-out caller gets onError at once.
        String authHeader = getAuthHeader();
        if (authHeader == null) {
            callback.onError("Not logged in");
            return;
        }

        // Create magnet link
        String magnet = "magnet:?xt=urn:btih:" + infoHash;
        // The magnet built above holds only the hash, e.g. hash abc gives magnet:?xt=urn:btih:abc.
        Logger.d(TAG, "Creating torrent in TorBox: " + magnet);

        // Create multipart body
        MultipartBody multipartBody = new MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("magnet", magnet)
            .addFormDataPart("seed", "1")
            .addFormDataPart("allow_zip", "true")
            .build();

        // Create the torrent; if it already exists, look it up in the list
        Call<TorBoxCreateTorrentResponse> createCall = apiService.createTorrent(authHeader, multipartBody);
        // Three outcomes follow. A new torrent id goes to getTorrentAndDownload. A reply saying
        // the torrent already exists goes to findExistingTorrent by hash. Anything else ends in
        // onError.
        createCall.enqueue(new Callback<TorBoxCreateTorrentResponse>() {
            @Override
            public void onResponse(Call<TorBoxCreateTorrentResponse> call, Response<TorBoxCreateTorrentResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    TorBoxCreateTorrentResponse createResponse = response.body();
                    if (createResponse.isSuccess() && createResponse.getData() != null) {
                        int torrentId = createResponse.getData().getTorrentId();
                        Logger.d(TAG, "Torrent created with ID: " + torrentId);

                        // Get torrent info to find the file ID
                        getTorrentAndDownload(torrentId, fileIdx, callback);
                    } else {
                        // The duplicate test is a substring match on the detail text, so any
                        // message containing "already" or "exists" takes the lookup path. When
                        // detail is null, the default text matches neither word.
                        String error = createResponse.getDetail() != null ? createResponse.getDetail() : "Failed to create torrent";
                        // Check if it's because torrent already exists
                        if (error.contains("already") || error.contains("exists")) {
                            Logger.d(TAG, "Torrent may already exist, searching in list...");
                            findExistingTorrent(infoHash, fileIdx, callback);
                        } else {
                            callback.onError(error);
                        }
                    }
                } else {
                    try {
                        // string() reads the error body once and can throw IOException; the catch
                        // below turns that into a plain onError with the status code.
                        String errorBody = response.errorBody() != null ? response.errorBody().string() : "";
                        Logger.e(TAG, "Create torrent failed: " + response.code() + " - " + errorBody);

                        // Check if it's because torrent already exists
                        if (errorBody.contains("already") || errorBody.contains("exists") || response.code() == 409) {
                            Logger.d(TAG, "Torrent already exists (from error), searching in list...");
                            // A 409 status alone is enough to start the lookup, e.g. a 409 with an
                            // empty body.
                            findExistingTorrent(infoHash, fileIdx, callback);
                        } else {
                            callback.onError("Failed to create torrent: " + response.code());
                        }
                    } catch (Exception e) {
                        // Any exception from reading the body, or from the branch above, ends here
                        // with only the status code.
                        callback.onError("Failed to create torrent: " + response.code());
                    }
                }
            }

            @Override
            public void onFailure(Call<TorBoxCreateTorrentResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Used only after creation reports a duplicate. It fetches the whole list with bypass_cache
     * true and continues with the first torrent whose hash matches, ignoring case.
     */
    private void findExistingTorrent(String infoHash, Integer fileIdx, UnrestrictCallback callback) {
        String authHeader = getAuthHeader();
        if (authHeader == null) {
            callback.onError("Not logged in");
            return;
        }

        // Get all torrents and find matching infohash
        apiService.getTorrentList(authHeader, true).enqueue(new Callback<TorBoxTorrentListResponse>() {
            @Override
            public void onResponse(Call<TorBoxTorrentListResponse> call, Response<TorBoxTorrentListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    String targetHash = infoHash.toLowerCase();
                    for (TorBoxTorrentListResponse.TorrentItem torrent : response.body().getData()) {
                        // Both hashes are lowercased, so an uppercase hash from the caller still
                        // matches. Entries with no hash are skipped.
                        if (torrent.getHash() != null && torrent.getHash().toLowerCase().equals(targetHash)) {
                            Logger.d(TAG, "Found existing torrent ID: " + torrent.getId());
                            getTorrentAndDownload(torrent.getId(), fileIdx, callback);
                            return;
                        }
                    }
                    // Both an empty list and a list with no match end here.
                    callback.onError("Torrent not found in list");
                } else {
                    // Also reached on a 2xx reply whose data is null, not only on HTTP errors.
                    callback.onError("Failed to get torrent list");
                }
            }

            @Override
            public void onFailure(Call<TorBoxTorrentListResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Needs the key in two forms: as the Bearer header for the info call and raw as the token
     * parameter of requestdl.
     */
    private void getTorrentAndDownload(int torrentId, Integer fileIdx, UnrestrictCallback callback) {
        String authHeader = getAuthHeader();
        String apiKey = getApiKey();
        if (authHeader == null || apiKey == null) {
            callback.onError("Not logged in");
            return;
        }

        // Uses the same mylist endpoint as the list call, but with id set; the reply is parsed as
        // a single TorrentItem.
        apiService.getTorrentInfo(authHeader, torrentId, true).enqueue(new Callback<TorBoxTorrentInfoResponse>() {
            @Override
            public void onResponse(Call<TorBoxTorrentInfoResponse> call, Response<TorBoxTorrentInfoResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    TorBoxTorrentListResponse.TorrentItem torrent = response.body().getData();
                    List<TorBoxTorrentListResponse.TorrentFile> files = torrent.getFiles();

                    if (files != null && !files.isEmpty()) {
                        // Find the file to download
                        TorBoxTorrentListResponse.TorrentFile targetFile = null;
                        // maxSize changes only together with targetFile, so it is still 0 if the
                        // video pass picks nothing, and the fallback pass starts from scratch.
                        long maxSize = 0;

                        // Only video files are considered: the one at position fileIdx if that
                        // position holds a video, otherwise the largest. Positions count all
                        // files, not just videos. Example: sizes [100 video, 500 other, 300 video]
                        // with fileIdx 2 stops at position 2. With fileIdx 1, which is not a
                        // video, the pass picks the 300 video as the largest.
                        for (int i = 0; i < files.size(); i++) {
                            TorBoxTorrentListResponse.TorrentFile file = files.get(i);
                            if (file.isVideoFile()) {
                                // The break stops the scan, so once fileIdx is reached, larger
                                // videos further on are not compared.
                                if (fileIdx != null && fileIdx == i) {
                                    targetFile = file;
                                    break;
                                }
                                // Strict greater-than keeps the earlier of two equal sizes, and a
                                // file of size 0 can be chosen only through fileIdx.
                                if (file.getSize() > maxSize) {
                                    maxSize = file.getSize();
                                    targetFile = file;
                                }
                            }
                        }

                        // Reached when no video was chosen. fileIdx plays no part in this pass,
                        // which takes the largest file of any kind.
                        if (targetFile == null) {
                            // Fallback to largest file
                            for (TorBoxTorrentListResponse.TorrentFile file : files) {
                                if (file.getSize() > maxSize) {
                                    maxSize = file.getSize();
                                    targetFile = file;
                                }
                            }
                        }

                        if (targetFile != null) {
                            Logger.d(TAG, "Requesting download for file: " + targetFile.getName() + " (ID: " + targetFile.getId() + ")");
                            // zip_link false asks for a link to the single file; the raw key goes
                            // in the token parameter rather than a header.
                            apiService.requestTorrentDownload(apiKey, torrentId, targetFile.getId(), false).enqueue(new Callback<TorBoxRequestDlResponse>() {
                                @Override
                                public void onResponse(Call<TorBoxRequestDlResponse> call, Response<TorBoxRequestDlResponse> response) {
                                    if (response.isSuccessful() && response.body() != null) {
                                        TorBoxRequestDlResponse dlResponse = response.body();
                                        if (dlResponse.isSuccess() && dlResponse.getData() != null) {
                                            Logger.d(TAG, "Got download URL");
                                            // The data string is passed on as the download URL
                                            // without any check.
                                            callback.onSuccess(dlResponse.getData());
                                        } else {
                                            String error = dlResponse.getDetail() != null ? dlResponse.getDetail() : "Failed to get download link";
                                            callback.onError(error);
                                        }
                                    } else {
                                        callback.onError("Failed to get download link: " + response.code());
                                    }
                                }

                                @Override
                                public void onFailure(Call<TorBoxRequestDlResponse> call, Throwable t) {
                                    callback.onError("Network error: " + t.getMessage());
                                }
                            });
                        } else {
                            // Reached when no video was chosen and no file has a size above 0.
                            callback.onError("No suitable file found in torrent");
                        }
                    } else {
                        callback.onError("No files in torrent");
                    }
                } else {
                    callback.onError("Failed to get torrent info");
                }
            }

            @Override
            public void onFailure(Call<TorBoxTorrentInfoResponse> call, Throwable t) {
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * onSuccess receives the URL string taken from the requestdl reply.
     */
    public interface UnrestrictCallback {
        void onSuccess(String downloadUrl);
        void onError(String error);
    }

    /**
     * True exactly when isLoggedIn is, since no expiry time is stored.
     */
    public boolean needsTokenRefresh() {
        return isLoggedIn();
    }

    /**
     * No token exchange happens here; the stored key is rechecked through getUserInfo. Success
     * calls onSuccess(null), so the response must not be read. Only a refused key (401 or 403)
     * runs logout and clears it; a network failure or another error keeps it.
     */
    public void refreshAccessToken(TokenCallback callback) {
        // Validate the stored API key; log out if it is rejected
        getUserInfo(new UserInfoCallback() {
            @Override
            public void onSuccess(TorBoxUserInfo userInfo) {
                // callback may be null; the check then runs only for its logout side effect.
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onKeyRejected(String error) {
                logout();
                // This calls the anonymous class's own onError, so the outer callback still gets
                // the message after the key is removed.
                onError(error);
            }

            @Override
            public void onError(String error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });
    }
}
