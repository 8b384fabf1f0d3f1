/* Replacement for PRDownloader (not served here): downloads over HTTP into the file, off the main thread, and reports on the main thread. */
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {
    static final Map<Integer, Status> STATUS = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);

    private PRDownloader() {
    }

    /**
     * Keeps nothing here, whereas PRDownloader.initialize sets up the library's configuration.
     */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        Status status = STATUS.get(downloadId);
        return status == null ? Status.UNKNOWN : status;
    }
}
