/*
 * Runs an OAuth device-code login against a remote debrid API and keeps the resulting tokens in
 * private SharedPreferences. A caller first runs startDeviceAuth to get a device code. It then
 * calls pollDeviceCredentials repeatedly until that reports success, which stores the client id,
 * secret, access and refresh tokens and an absolute expiry. Later calls read that shared store:
 * isLoggedIn and getAccessToken check the access token, needsTokenRefresh compares the expiry
 * against a one-hour margin, refreshAccessToken renews the tokens, and getUserInfo sends the token
 * as a Bearer header. Each network result comes back asynchronously through one of the three
 * callback interfaces.
 */
package com.app.mlounge.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.mlounge.api.RealDebridApiClient;
import com.app.mlounge.api.RealDebridApiService;
import com.app.mlounge.models.RealDebridAuthResponse;
import com.app.mlounge.models.RealDebridTokenResponse;
import com.app.mlounge.models.RealDebridUserInfo;
import com.app.mlounge.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages Real-Debrid authentication and token lifecycle.
 * Uses SharedPreferences to persist credentials and handles token refresh.
 */
public class RealDebridManager {
    
    /**
     * saveCredentials writes all five preference keys and logout removes all five, so any new key
     * must be added to both methods to keep the login state consistent.
     */
    private static final String TAG = "RealDebridManager";
    private static final String PREFS_NAME = "real_debrid_prefs";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_CLIENT_SECRET = "client_secret";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_EXPIRY = "token_expiry";
    
    // Real-Debrid OAuth client ID for device flow
    private static final String RD_CLIENT_ID = "YOUR_CLIENT_ID";
    
    /**
     * Holds the application context rather than the caller's, so a long-lived manager does not
     * keep an activity alive.
     */
    private final Context context;
    private final SharedPreferences prefs;
    private final RealDebridApiService apiService;
    
    /**
     * Receives the device-code reply from startDeviceAuth; the device code in it is what the
     * caller later passes to pollDeviceCredentials.
     */
    public interface AuthCallback {
        void onAuthStarted(RealDebridAuthResponse response);
        void onError(String message);
    }
    
    /**
     * Shared by polling and refresh, but only pollDeviceCredentials ever calls onPending, and only
     * on HTTP 403.
     */
    public interface TokenCallback {
        void onSuccess();
        void onError(String message);
        void onPending(); // User hasn't authorized yet
    }
    
    public interface UserInfoCallback {
        void onSuccess(RealDebridUserInfo userInfo);
        void onError(String message);
    }
    
    /**
     * Every instance opens the same preference file, so separate managers see and change the same
     * login state.
     */
    public RealDebridManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiService = RealDebridApiClient.getApiService();
    }
    
    /**
     * Checks if user is logged in (has access token).
     */
    public boolean isLoggedIn() {
        // An empty string counts as logged out, the same as a missing key.
        String accessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
        return accessToken != null && !accessToken.isEmpty();
    }
    
    /**
     * Gets the current access token, or null if not logged in.
     */
    public String getAccessToken() {
        // Returns the stored token even after it has expired; callers use needsTokenRefresh to
        // decide whether to renew it first.
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }
    
    /**
     * Starts the device authentication flow.
     * Returns device code and user authorization URL.
     */
    public void startDeviceAuth(final AuthCallback callback) {
        Logger.d(TAG, "Starting device authentication...");
        
        // A successful reply with a body goes to onAuthStarted; any other HTTP status or an empty
        // body is reported as a generic error, with the status code only in the log.
        apiService.getDeviceCode(RD_CLIENT_ID, "yes").enqueue(new Callback<RealDebridAuthResponse>() {
            @Override
            public void onResponse(Call<RealDebridAuthResponse> call, Response<RealDebridAuthResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Device code obtained successfully");
                    callback.onAuthStarted(response.body());
                } else {
                    Logger.e(TAG, "Failed to get device code: " + response.code());
                    callback.onError("Failed to start authentication");
                }
            }
            
            @Override
            public void onFailure(Call<RealDebridAuthResponse> call, Throwable t) {
                Logger.e(TAG, "Error getting device code", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Polls for user authorization and obtains credentials.
     */
    public void pollDeviceCredentials(String deviceCode, final TokenCallback callback) {
        Logger.d(TAG, "Polling for device credentials...");
        
        // Each call makes exactly one request, so the caller owns the polling loop and its
        // interval: call again after onPending, and stop on onSuccess or onError.
        apiService.getDeviceCredentials(RD_CLIENT_ID, deviceCode).enqueue(new Callback<RealDebridTokenResponse>() {
            @Override
            public void onResponse(Call<RealDebridTokenResponse> call, Response<RealDebridTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Credentials obtained successfully");
                    RealDebridTokenResponse tokenResponse = response.body();
                    // Credentials are saved before onSuccess fires, so isLoggedIn and
                    // getAccessToken already return the new token inside that callback.
                    saveCredentials(tokenResponse);
                    callback.onSuccess();
                } else if (response.code() == 403) {
                    // User hasn't authorized yet - continue polling
                    Logger.d(TAG, "Waiting for user authorization...");
                    callback.onPending();
                } else {
                    Logger.e(TAG, "Error polling credentials: " + response.code());
                    callback.onError("Authentication failed");
                }
            }
            
            @Override
            public void onFailure(Call<RealDebridTokenResponse> call, Throwable t) {
                Logger.e(TAG, "Error polling credentials", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Refreshes the access token using stored refresh token.
     */
    public void refreshAccessToken(final TokenCallback callback) {
        // All three values come from an earlier successful poll. After logout or a failed refresh
        // they are gone, and the method ends with onError without any network call.
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        String clientSecret = prefs.getString(KEY_CLIENT_SECRET, null);
        String refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null);
        
        if (clientId == null || clientSecret == null || refreshToken == null) {
            Logger.w(TAG, "Cannot refresh token - credentials missing");
            callback.onError("Not logged in");
            return;
        }
        
        Logger.d(TAG, "Refreshing access token...");
        
        // The refresh request reuses the device grant type together with the stored client id and
        // secret rather than the fixed client id.
        String grantType = "http://oauth.net/grant_type/device/1.0";
        apiService.refreshToken(clientId, clientSecret, refreshToken, grantType).enqueue(new Callback<RealDebridTokenResponse>() {
            @Override
            public void onResponse(Call<RealDebridTokenResponse> call, Response<RealDebridTokenResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "Token refreshed successfully");
                    RealDebridTokenResponse tokenResponse = response.body();
                    saveCredentials(tokenResponse);
                    callback.onSuccess();
                } else {
                    // A non-success HTTP reply clears every stored credential via logout, so
                    // isLoggedIn turns false. A network failure in onFailure leaves them in place,
                    // so a later retry can still use the refresh token.
                    Logger.e(TAG, "Failed to refresh token: " + response.code());
                    // Clear credentials on refresh failure
                    logout();
                    callback.onError("Session expired - please login again");
                }
            }
            
            @Override
            public void onFailure(Call<RealDebridTokenResponse> call, Throwable t) {
                Logger.e(TAG, "Error refreshing token", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Checks if the access token needs to be refreshed (expires within 1 hour).
     */
    public boolean needsTokenRefresh() {
        // With no stored expiry the default 0 is below any current time, so this returns true. For
        // example, an expiry at now plus 30 minutes is less than now plus 60 minutes, so a refresh
        // is needed. An expiry at now plus 2 hours is not.
        long tokenExpiry = prefs.getLong(KEY_TOKEN_EXPIRY, 0);
        long oneHourFromNow = System.currentTimeMillis() + (60 * 60 * 1000);
        return tokenExpiry < oneHourFromNow;
    }
    
    /**
     * Fetches user account information.
     */
    public void getUserInfo(final UserInfoCallback callback) {
        // Only a missing token stops the call here. An expired token is still sent, and the
        // server's rejection arrives as onError.
        String accessToken = getAccessToken();
        if (accessToken == null) {
            callback.onError("Not logged in");
            return;
        }
        
        Logger.d(TAG, "Fetching user info...");
        
        apiService.getUserInfo("Bearer " + accessToken).enqueue(new Callback<RealDebridUserInfo>() {
            @Override
            public void onResponse(Call<RealDebridUserInfo> call, Response<RealDebridUserInfo> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Logger.d(TAG, "User info fetched successfully");
                    callback.onSuccess(response.body());
                } else {
                    Logger.e(TAG, "Failed to get user info: " + response.code());
                    callback.onError("Failed to fetch account info");
                }
            }
            
            @Override
            public void onFailure(Call<RealDebridUserInfo> call, Throwable t) {
                Logger.e(TAG, "Error fetching user info", t);
                callback.onError("Network error: " + t.getMessage());
            }
        });
    }
    
    /**
     * Logs out by removing all stored credentials.
     */
    public void logout() {
        Logger.d(TAG, "Logging out...");
        // apply updates the in-memory values at once, so isLoggedIn returns false immediately even
        // though the disk write happens later.
        prefs.edit()
                .remove(KEY_CLIENT_ID)
                .remove(KEY_CLIENT_SECRET)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_TOKEN_EXPIRY)
                .apply();
    }
    
    /**
     * Saves credentials from a token response.
     */
    private void saveCredentials(RealDebridTokenResponse response) {
        // Calculate expiry time (current time + expires_in seconds)
        long expiryTime = System.currentTimeMillis() + (response.getExpiresIn() * 1000L);
        
        // The expiry is stored as an absolute epoch time in milliseconds, and the 1000L keeps the
        // multiplication in long arithmetic. For example, expires_in 3600 gives now + 3,600,000. A
        // refresh reply carries no client id or secret, so the stored ones are kept for the next
        // refresh.
        prefs.edit()
                .putString(KEY_CLIENT_ID, response.getClientId() != null ? response.getClientId() : prefs.getString(KEY_CLIENT_ID, null))
                .putString(KEY_CLIENT_SECRET, response.getClientSecret() != null ? response.getClientSecret() : prefs.getString(KEY_CLIENT_SECRET, null))
                .putString(KEY_ACCESS_TOKEN, response.getAccessToken())
                .putString(KEY_REFRESH_TOKEN, response.getRefreshToken())
                .putLong(KEY_TOKEN_EXPIRY, expiryTime)
                .apply();
        
        // All five values are written in a single edit, so a reader never sees a new access token
        // paired with an old expiry or refresh token.
        Logger.d(TAG, "Credentials saved successfully");
    }
}
