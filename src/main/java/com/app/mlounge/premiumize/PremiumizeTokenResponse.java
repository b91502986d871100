package com.app.mlounge.premiumize;

/**
 * What PremiumizeManager.TokenCallback reports. A personal API key gets no new token, so the
 * manager always hands null.
 */
public class PremiumizeTokenResponse {
}
