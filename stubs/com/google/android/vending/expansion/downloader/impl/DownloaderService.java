package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;

/**
 * Stand-in for the expansion downloader library's service (see README). Google Play hands out the
 * expansion file only after its licence check; that licence server is not here and its stand-in
 * always refuses, so each start and each continue request ends in STATE_FAILED_UNLICENSED.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private Messenger client;
    private int state = IDownloaderClient.STATE_IDLE;
    private int flags;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    download();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    // Flags live only in this field; the library also saves them to its download
                    // database.
                    flags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    setState(state);
                    break;
            }
        }
    });

    /**
     * Starts the service unless the main expansion file of this version is there with bytes in it.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        File file = new File(Helpers.generateSaveFileName(context,
                Helpers.getExpansionAPKFileName(context, true, versionCode)));
        // Only the main file's size decides here; the library also consults its download database
        // and can answer LVL_CHECK_REQUIRED.
        if (file.length() > 0) {
            return DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass));
        return DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
    }

    /** Google Play's licence server is not here: its stand-in refuses every app. */
    private boolean isLicensed() {
        return false;
    }

    private void download() {
        Log.d(TAG, "download requested, flags " + flags);
        if (!isLicensed()) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        download();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
