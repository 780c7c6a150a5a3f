package com.seldarel.backgrounddownload;

/**
 * Receives a request's progress and completion.
 */
public interface IBackgroundDownloadCallback {
    /**
     * Bytes received since the last call; negative to take back bytes of a request that failed or
     * started over from the first byte.
     */
    void OnDownloadProgress(long downloadedBytes);

    void onDownloadComplete(boolean skipped);
}
