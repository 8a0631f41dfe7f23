package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the expansion downloader library (see README): bytes done of the total, the time
 * left in milliseconds and the speed in kilobytes a second.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
