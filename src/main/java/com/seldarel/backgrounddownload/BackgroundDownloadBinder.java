package com.seldarel.backgrounddownload;

import android.os.Binder;

/**
 * Binder handed to clients bound to the download service.
 */
public class BackgroundDownloadBinder extends Binder {
    private final BackgroundDownloadService service;

    public BackgroundDownloadBinder(BackgroundDownloadService service) {
        this.service = service;
    }
}
