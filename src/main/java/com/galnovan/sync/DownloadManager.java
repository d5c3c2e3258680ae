/*
 * Streams one Drive file's media to a local path, creating missing parent folders on the way. The
 * Drive client comes from the caller, and IOExceptions from the request or the disk go up to it.
 */
package com.galnovan.sync;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the content of one Drive file to a local file, replacing what was there.
 */
public class DownloadManager {

    private final File driveFile;
    private final java.io.File target;

    public DownloadManager(File driveFile, java.io.File target) {
        this.driveFile = driveFile;
        this.target = target;
    }

    public void download(Drive service) throws IOException {
        java.io.File dir = target.getParentFile();
        if (dir != null && !dir.exists())
            dir.mkdirs();

        // Opening the stream empties the target at once, so if the download fails the file holds
        // only the bytes written so far.
        try (OutputStream out = new FileOutputStream(target)) {
            service.files().get(driveFile.getId()).executeMediaAndDownloadTo(out);
        }
    }
}
