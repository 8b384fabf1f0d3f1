/* Replacement for PRDownloader (not served here): downloads over HTTP into the file, off the main thread, and reports on the main thread. */
package com.downloader;

public final class Error {
    private final boolean serverError;
    private final boolean connectionError;
    private final String message;

    Error(boolean serverError, boolean connectionError, String message) {
        this.serverError = serverError;
        this.connectionError = connectionError;
        this.message = message;
    }

    public boolean isServerError() {
        return serverError;
    }

    public boolean isConnectionError() {
        return connectionError;
    }

    public String getServerErrorMessage() {
        return message;
    }
}
