/*
 * Keeps a personal Premiumize API key in private shared preferences and uses it to check the
 * account and to turn a torrent info hash into a playable URL. Every call is an asynchronous
 * Retrofit request, and its result is handed to one of the nested callback interfaces. Streaming
 * follows a fixed chain: create a transfer from a magnet link, find that transfer in the transfer
 * list, then read either its file's direct-link content or its folder listing and pick a video
 * file. The stored key is the only shared state: validateApiKey writes it, logout removes it, and
 * refreshAccessToken removes it when the server rejects it.
 */
package com.app.mlounge.premiumize;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.mlounge.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager for Premiumize integration (personal API key only)
 * 
 * Handles:
 * - User authentication via personal API key
 * - Magnet -> Direct link conversion
 */
public class PremiumizeManager {
    private static final String TAG = "PremiumizeManager";
    
    /**
     * Preference file and key that hold the single API key. The methods read the key from here on
     * each call rather than caching it in a field.
     */
    private static final String PREFS_NAME = "premiumize_prefs";
    private static final String KEY_API_KEY = "api_key";
    
    private final Context context;
    private final SharedPreferences prefs;
    private final PremiumizeApiService apiService;
    
    public PremiumizeManager(Context context) {
        // Holding the application context rather than the caller's context keeps an activity from
        // being retained by this object.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiService = PremiumizeApiClient.getApiService();
    }
    
    /**
     * Check if user is logged in with a stored API key
     */
    public boolean isLoggedIn() {
        String apiKey = prefs.getString(KEY_API_KEY, null);
        // A stored empty string counts as logged out, the same as a missing key.
        boolean loggedIn = apiKey != null && !apiKey.isEmpty();
        Logger.d(TAG, "isLoggedIn() check - API key present: " + loggedIn);
        return loggedIn;
    }
    
    // ==================== Personal API Key Auth ====================
    
    /**
     * Validate and save API key (personal login)
     */
    public void validateApiKey(String apiKey, ApiKeyCallback callback) {
        // The key is sent as given and is stored only after the server reports success, so a
        // rejected key here does not replace the saved one.
        apiService.checkApiKey(apiKey).enqueue(new Callback<PremiumizeUserInfo>() {
            @Override
            public void onResponse(Call<PremiumizeUserInfo> call, Response<PremiumizeUserInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PremiumizeUserInfo userInfo = response.body();
                    // An HTTP success can still carry a failure status in the body, so isSuccess
                    // is checked separately from isSuccessful.
                    if (userInfo.isSuccess()) {
                        // API key is valid, save it
                        saveApiKey(apiKey);
                        // The key is already saved at this point, so code in onSuccess sees
                        // isLoggedIn return true.
                        callback.onSuccess(userInfo);
                    } else {
                        // The server's message is passed on when present; otherwise a generic text
                        // is used.
                        callback.onError(userInfo.getMessage() != null ? userInfo.getMessage() : "Invalid API key");
                    }
                } else {
                    // A non-2xx reply reports only the status code, so 401 gives "Failed to
                    // validate API key: 401".
                    callback.onError("Failed to validate API key: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<PremiumizeUserInfo> call, Throwable t) {
                // A network failure passes the throwable's message straight through, and that
                // message can be null.
                callback.onError(t.getMessage());
            }
        });
    }
    
    /**
     * Save API key for personal login
     */
    private void saveApiKey(String apiKey) {
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so
        // later reads in this process see the new key.
        prefs.edit()
            .putString(KEY_API_KEY, apiKey)
            .apply();
        // Only the length of the key is logged.
        Logger.d(TAG, "Saved API key - length: " + (apiKey != null ? apiKey.length() : 0));
    }
    
    /**
     * Get user account info
     */
    public void getUserInfo(UserInfoCallback callback) {
        String apiKey = prefs.getString(KEY_API_KEY, null);
        
        // Only a missing key is refused here, and the request goes out with whatever string is
        // stored.
        if (apiKey == null) {
            callback.onError("Not logged in");
            return;
        }
        
        apiService.checkApiKey(apiKey).enqueue(new Callback<PremiumizeUserInfo>() {
            @Override
            public void onResponse(Call<PremiumizeUserInfo> call, Response<PremiumizeUserInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PremiumizeUserInfo userInfo = response.body();
                    if (userInfo.isSuccess()) {
                        callback.onSuccess(userInfo);
                    } else {
                        // A reply that arrives but reports failure goes to onKeyRejected, which by
                        // default falls back to onError. HTTP and network failures go straight to
                        // onError.
                        callback.onKeyRejected(userInfo.getMessage() != null ? userInfo.getMessage() : "Failed to get account info");
                    }
                } else {
                    callback.onError("Failed to get user info: " + response.code());
                }
            }
            
            @Override
            public void onFailure(Call<PremiumizeUserInfo> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }
    
    // ==================== Token Refresh ====================
    
    /**
     * Check if token needs refresh; true whenever an API key is stored
     */
    public boolean needsTokenRefresh() {
        // Returns true whenever a key is stored, so a caller that checks this before refreshing
        // verifies the key every time.
        return isLoggedIn();
    }
    
    /**
     * Refresh access token - for personal API keys this verifies the stored key
     */
    public void refreshAccessToken(TokenCallback callback) {
        // Verify login status instead of refreshing
        getUserInfo(new UserInfoCallback() {
            @Override
            public void onSuccess(PremiumizeUserInfo userInfo) {
                // API key is still valid
                if (callback != null) {
                    // A personal key has no token, so success is reported with a null token
                    // response.
                    callback.onSuccess(null);
                }
            }
            
            @Override
            public void onKeyRejected(String error) {
                // API key is invalid, logout
                logout();
                onError(error);
            }
            
            @Override
            public void onError(String error) {
                // A network or server failure keeps the key
                if (callback != null) {
                    // A null callback is allowed; the refresh then only checks the key and logs
                    // out if the key is rejected.
                    callback.onError(error);
                }
            }
        });
    }
    
    // ==================== Unrestrict Links ====================
    
    /**
     * Create transfer and get direct link
     * Flow: create transfer -> transfer list (get file_id or folder_id) -> direct link or folder list
     * @param infoHash The torrent info hash
     * @param fileIdx The file index to select (0-based), can be null to use first file
     */
    public void unrestrictTorrent(String infoHash, Integer fileIdx, UnrestrictCallback callback) {
        // Checked before any network work, so a missing key fails at once.
        String apiKey = prefs.getString(KEY_API_KEY, null);
        if (apiKey == null) {
            callback.onError("Not logged in");
            return;
        }
        
        // Only the info hash goes into the magnet link, so the hash abc123 gives
        // magnet:?xt=urn:btih:abc123.
        String magnetLink = "magnet:?xt=urn:btih:" + infoHash;
        
        // Create transfer in Premiumize
        Logger.d(TAG, "Creating transfer in Premiumize: " + magnetLink);
        apiService.createTransfer(apiKey, magnetLink)
            .enqueue(new Callback<PremiumizeTransferResponse>() {
                @Override
                public void onResponse(Call<PremiumizeTransferResponse> call, Response<PremiumizeTransferResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // This id is the only link to the later list lookup, which matches
                        // transfers by this exact string.
                        String transferId = response.body().getId();
                        Logger.d(TAG, "Transfer created with ID: " + transferId);
                        
                        // Get transfer list to find file_id or folder_id
                        getDirectLink(apiKey, transferId, fileIdx, callback);
                    } else {
                        // A failed creation ends the chain before any list lookup.
                        callback.onError("Failed to create transfer: " + response.code());
                    }
                }
                
                @Override
                public void onFailure(Call<PremiumizeTransferResponse> call, Throwable t) {
                    callback.onError("Network error: " + t.getMessage());
                }
            });
    }
    
    /**
     * Get direct link from transfer
     */
    private void getDirectLink(String apiKey, String transferId, Integer fileIdx, UnrestrictCallback callback) {
        // Get transfer list to find file_id or folder_id
        apiService.getTransfers(apiKey)
            .enqueue(new Callback<PremiumizeTransferList>() {
                @Override
                public void onResponse(Call<PremiumizeTransferList> call, Response<PremiumizeTransferList> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Find our transfer
                        PremiumizeTransferList.Transfer transfer = null;
                        // The whole transfer list of the account is fetched and scanned in order
                        // for the new id, and the first equal id wins.
                        for (PremiumizeTransferList.Transfer t : response.body().getTransfers()) {
                            if (t.getId().equals(transferId)) {
                                transfer = t;
                                break;
                            }
                        }
                        
                        // When the transfer carries both ids, the file id is used. With neither,
                        // the error includes the transfer's status.
                        if (transfer != null) {
                            // Try to get file_id first (single file transfer)
                            if (transfer.getFileId() != null) {
                                String fileId = transfer.getFileId();
                                Logger.d(TAG, "Got file ID: " + fileId);
                                getDirectLinkForFile(apiKey, fileId, fileIdx, callback);
                            } 
                            // If no file_id, try folder_id (multi-file transfer)
                            else if (transfer.getFolderId() != null) {
                                String folderId = transfer.getFolderId();
                                Logger.d(TAG, "Got folder ID: " + folderId);
                                getDirectLinkFromFolder(apiKey, folderId, fileIdx, callback);
                            }
                            else {
                                callback.onError("Transfer has no file_id or folder_id. Status: " + transfer.getStatus());
                            }
                        } else {
                            // The chain ends here when the new id is absent from the returned
                            // list.
                            callback.onError("Transfer not found");
                        }
                    } else {
                        callback.onError("Failed to get transfer list: " + response.code());
                    }
                }
                
                @Override
                public void onFailure(Call<PremiumizeTransferList> call, Throwable t) {
                    callback.onError("Network error getting transfer list: " + t.getMessage());
                }
            });
    }
    
    /**
     * Get direct link for a file
     */
    private void getDirectLinkForFile(String apiKey, String fileId, Integer fileIdx, UnrestrictCallback callback) {
        // The reply for one file id can list several content items, each with a path. These are
        // filtered to videos before fileIdx is applied.
        apiService.getDirectLink(apiKey, fileId)
            .enqueue(new Callback<PremiumizeDirectDlResponse>() {
                @Override
                public void onResponse(Call<PremiumizeDirectDlResponse> call, Response<PremiumizeDirectDlResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        PremiumizeDirectDlResponse directDlResponse = response.body();
                        
                        // Check status first
                        Logger.d(TAG, "DirectDL response status: " + directDlResponse.getStatus());
                        Logger.d(TAG, "DirectDL content null? " + (directDlResponse.getContent() == null));
                        Logger.d(TAG, "DirectDL content empty? " + (directDlResponse.getContent() != null && directDlResponse.getContent().isEmpty()));
                        
                        // Null and empty content both end as "No files available"; the log lines
                        // above record which case occurred.
                        if (directDlResponse.getContent() != null && !directDlResponse.getContent().isEmpty()) {
                            Logger.d(TAG, "Got " + directDlResponse.getContent().size() + " items in response");
                            
                            // Filter out non-video files
                            List<PremiumizeDirectDlResponse.Content> videoFiles = 
                                new ArrayList<>();
                            for (PremiumizeDirectDlResponse.Content item : directDlResponse.getContent()) {
                                String path = item.getPath();
                                // Items keep their response order, so fileIdx counts video files
                                // only: with content [a.nfo, b.mkv, c.mp4], fileIdx 1 selects
                                // c.mp4.
                                if (path != null && isVideoFile(path)) {
                                    videoFiles.add(item);
                                    Logger.d(TAG, "Found video file: " + path);
                                }
                            }
                            
                            // The return keeps the selection below from running after an error has
                            // been reported.
                            if (videoFiles.isEmpty()) {
                                callback.onError("No video files found in transfer");
                                return;
                            }
                            
                            // Pick the video file based on fileIdx (or first video file if no index)
                            int selectedIdx = 0;
                            // An index at or beyond the number of video files falls back to the
                            // first one, so fileIdx 5 with 2 videos picks index 0.
                            if (fileIdx != null && fileIdx < videoFiles.size()) {
                                selectedIdx = fileIdx;
                            }
                            
                            PremiumizeDirectDlResponse.Content selectedContent = videoFiles.get(selectedIdx);
                            // The stream link is preferred, and the plain link is used only when
                            // the stream link is null.
                            String streamUrl = selectedContent.getStreamLink() != null ? 
                                selectedContent.getStreamLink() : selectedContent.getLink();
                            
                            Logger.d(TAG, "Selected video file: " + selectedContent.getPath());
                            Logger.d(TAG, "Got direct URL: " + streamUrl);
                            
                            callback.onSuccess(streamUrl);
                        } else {
                            Logger.e(TAG, "No files available - content is " + 
                                (directDlResponse.getContent() == null ? "null" : "empty"));
                            callback.onError("No files available");
                        }
                    } else {
                        // Try to log error details from response body
                        try {
                            // The error body is read only for the log. Any exception while reading
                            // it is swallowed, so the callback below still receives the HTTP code.
                            String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                            Logger.e(TAG, "Failed to get direct link: " + response.code() + " - " + errorMsg);
                        } catch (Exception e) {
                            // Error body could not be read
                        }
                        callback.onError("Failed to get direct link: " + response.code());
                    }
                }
                
                @Override
                public void onFailure(Call<PremiumizeDirectDlResponse> call, Throwable t) {
                    callback.onError("Network error getting direct link: " + t.getMessage());
                }
            });
    }
    
    /**
     * Get direct link from a folder
     */
    private void getDirectLinkFromFolder(String apiKey, String folderId, Integer fileIdx, UnrestrictCallback callback) {
        // Lists the transfer's folder without descending into it, so only direct entries of type
        // file are considered and videos inside subfolders are not reached.
        apiService.getFolderList(apiKey, folderId)
            .enqueue(new Callback<PremiumizeFolderListResponse>() {
                @Override
                public void onResponse(Call<PremiumizeFolderListResponse> call, Response<PremiumizeFolderListResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        PremiumizeFolderListResponse folderResponse = response.body();
                        
                        // Check status first
                        Logger.d(TAG, "Folder list response status: " + folderResponse.getStatus());
                        
                        // Null and empty listings end with the same error, and the log line does
                        // not tell them apart.
                        if (folderResponse.getContent() != null && !folderResponse.getContent().isEmpty()) {
                            Logger.d(TAG, "Got " + folderResponse.getContent().size() + " items in folder");
                            
                            // Filter video files (only select files, not folders)
                            List<PremiumizeFolderListResponse.FolderItem> videoFiles = new ArrayList<>();
                            for (PremiumizeFolderListResponse.FolderItem item : folderResponse.getContent()) {
                                // "file".equals also handles a null type, and isVideoFile returns
                                // false for a null name.
                                if ("file".equals(item.getType()) && isVideoFile(item.getName())) {
                                    videoFiles.add(item);
                                    Logger.d(TAG, "Found video file: " + item.getName());
                                }
                            }
                            
                            if (videoFiles.isEmpty()) {
                                callback.onError("No video files found in folder");
                                return;
                            }
                            
                            // Select file based on fileIdx or default to first
                            PremiumizeFolderListResponse.FolderItem selectedItem;
                            // Uses the same index rule as the single-file path: an out-of-range
                            // fileIdx falls back to the first video.
                            if (fileIdx != null && fileIdx < videoFiles.size()) {
                                selectedItem = videoFiles.get(fileIdx);
                            } else {
                                selectedItem = videoFiles.get(0);
                            }
                            
                            String streamUrl = selectedItem.getStreamLink() != null ? 
                                selectedItem.getStreamLink() : selectedItem.getLink();
                            
                            Logger.d(TAG, "Selected video file: " + selectedItem.getName());
                            Logger.d(TAG, "Got direct URL: " + streamUrl);
                            
                            callback.onSuccess(streamUrl);
                        } else {
                            Logger.e(TAG, "Folder content is empty or null");
                            callback.onError("No files in folder");
                        }
                    } else {
                        // Try to log error details from response body
                        try {
                            // As in the single-file path, a failure to read the error body only
                            // costs the log line.
                            String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                            Logger.e(TAG, "Failed to get folder list: " + response.code() + " - " + errorMsg);
                        } catch (Exception e) {
                            // Error body could not be read
                        }
                        callback.onError("Failed to get folder list: " + response.code());
                    }
                }
                
                @Override
                public void onFailure(Call<PremiumizeFolderListResponse> call, Throwable t) {
                    // The throwable is logged in full before the callback receives its message
                    // text.
                    Logger.e(TAG, "Network error getting folder list", t);
                    callback.onError("Network error getting folder list: " + t.getMessage());
                }
            });
    }
    
    /**
     * Check if a file path is a video file
     */
    private boolean isVideoFile(String path) {
        if (path == null) return false;
        // The check ignores case and looks only at the ending, so "Movie.MKV" passes but
        // "clip.mkv.part" does not.
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".mp4") ||
               lowerPath.endsWith(".mkv") ||
               lowerPath.endsWith(".avi") ||
               lowerPath.endsWith(".mov") ||
               lowerPath.endsWith(".wmv") ||
               lowerPath.endsWith(".flv") ||
               lowerPath.endsWith(".webm") ||
               lowerPath.endsWith(".m4v") ||
               lowerPath.endsWith(".mpg") ||
               lowerPath.endsWith(".mpeg") ||
               lowerPath.endsWith(".3gp") ||
               lowerPath.endsWith(".ts") ||
               lowerPath.endsWith(".m2ts");
    }
    
    /**
     * Logout and clear the stored API key
     */
    public void logout() {
        // Removing the key is all that logout does. isLoggedIn then returns false, and later calls
        // fail with "Not logged in".
        prefs.edit()
            .remove(KEY_API_KEY)
            .apply();
        Logger.d(TAG, "User logged out");
    }
    
    // ==================== Callbacks ====================
    
    public interface ApiKeyCallback {
        void onSuccess(PremiumizeUserInfo userInfo);
        void onError(String error);
    }
    
    /**
     * refreshAccessToken reports through onSuccess and onError, and onSuccess receives null for a
     * personal key.
     */
    public interface TokenCallback {
        void onPending();
        void onSuccess(PremiumizeTokenResponse tokenResponse);
        void onError(String error);
    }
    
    public interface UserInfoCallback {
        void onSuccess(PremiumizeUserInfo userInfo);
        void onError(String error);
        /** The server answered that the key is not valid; by default an error like any other. */
        default void onKeyRejected(String error) {
            onError(error);
        }
    }
    
    /**
     * onSuccess receives the stream link, or the plain link when no stream link exists. Every
     * failure arrives as a message string.
     */
    public interface UnrestrictCallback {
        void onSuccess(String streamUrl);
        void onError(String error);
    }
}
