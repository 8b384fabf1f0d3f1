/* Replacement for PRDownloader (not served here): downloads over HTTP into the file, off the main thread, and reports on the main thread. */
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
