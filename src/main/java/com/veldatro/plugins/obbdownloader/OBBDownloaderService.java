package com.veldatro.plugins.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The game's expansion file download service, started and bound by OBBDownloaderActivity.
 */
public class OBBDownloaderService extends DownloaderService {
}
