/*
 * Constructing the object passes the file's absolute path to MediaScannerConnection.scanFile, with
 * no MIME type and no completion callback; nothing is kept afterwards.
 */
package com.zenretro.wallpapers.common;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a saved file to the media scanner, so that it shows in the gallery.
 */
public class FileScanner {

    public FileScanner(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
    }
}
