/* Replacement for PRDownloader (not served here): downloads over HTTP into the file, off the main thread, and reports on the main thread. */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /**
     * The pause and cancel listeners are kept but never called, because nothing here pauses or
     * cancels, unlike PRDownloader, whose pause, resume and cancel act on a download id.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Queues the download and returns its id; the listener hears the end on the main thread. */
    public int start(OnDownloadListener listener) {
        int id = PRDownloader.NEXT_ID.getAndIncrement();
        PRDownloader.STATUS.put(id, Status.QUEUED);
        PRDownloader.EXECUTOR.execute(() -> run(id, listener));
        return id;
    }

    private void run(int id, OnDownloadListener listener) {
        PRDownloader.STATUS.put(id, Status.RUNNING);
        if (onStartOrResumeListener != null) {
            main.post(onStartOrResumeListener::onStartOrResume);
        }
        File file = new File(dirPath, fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                fail(id, listener, new Error(true, false, "HTTP " + code));
                return;
            }
            long total = connection.getContentLengthLong();
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (onProgressListener != null && total > 0) {
                        Progress progress = new Progress(done, total);
                        main.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            PRDownloader.STATUS.put(id, Status.COMPLETED);
            main.post(listener::onDownloadComplete);
        } catch (IOException e) {
            file.delete();
            fail(id, listener, new Error(false, true, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(int id, OnDownloadListener listener, Error error) {
        PRDownloader.STATUS.put(id, Status.FAILED);
        main.post(() -> listener.onError(error));
    }
}
