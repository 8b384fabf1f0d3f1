/* Replacement for PRDownloader (not served here): downloads over HTTP into the file, off the main thread, and reports on the main thread. */
package com.downloader;

public final class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
