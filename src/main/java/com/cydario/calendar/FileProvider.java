package com.cydario.calendar;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Shares the app's files, such as event attachments sent by e-mail, as content URIs.
 */
public class FileProvider extends androidx.core.content.FileProvider {

    /**
     * This must match the authority the provider is declared with in the manifest, or androidx
     * FileProvider will not resolve it.
     */
    public static final String AUTHORITY = "com.cydario.calendar.fileprovider";

    public static Uri getUriForFile(Context context, File file) {
        return getUriForFile(context, AUTHORITY, file);
    }
}
