package com.app.mlounge.models;

/**
 * One entry of sync/history/movies or /episodes. The app only counts them.
 */
public class TraktHistoryItem {
}
