/*
 * Helpers for content and file URIs. They check a URI's scheme and rewrite one provider's content
 * URIs to plain file URIs when the mapped file exists. Three query methods read a URI's display
 * name, file path or MIME type. Each of these asks the content resolver for a single MediaStore
 * column and reads it from the first row if the column is present. Any failure returns a default.
 */
package com.cydario.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class ContentTools {

    @SuppressWarnings("unused")
    private final static String TAG = "Calendar";
    @SuppressWarnings("unused")
    private final static boolean log = false;

    public final static String CHARSET_UTF8 = "UTF-8";
    public final static String MIMETYPE_HTML = "text/html";
    public final static String MIMETYPE_OCTET_STREAM = "application/octet-stream";
    public final static String MIMETYPE_GENERAL = "*/*";

    /**
     * A null URI or a missing scheme gives false; the comparison is case-sensitive, as is
     * isFileUri's.
     */
    public static boolean isContentUri(Uri uri) {
        boolean isContentUri = false;
        if (uri != null) {
            String uriScheme = uri.getScheme();
            if (uriScheme != null) {
                isContentUri = uriScheme.equals("content");
            }
        }
        return isContentUri;
    }

    public static boolean isFileUri(Uri uri) {
        boolean isFileUri = false;
        if (uri != null) {
            String uriScheme = uri.getScheme();
            if (uriScheme != null) {
                isFileUri = uriScheme.equals("file");
            }
        }
        return isFileUri;
    }

    /**
     * Returns the input unchanged unless a table entry matches. Each entry holds an authority, a
     * path prefix and a replacement prefix. On a match the prefix is swapped, and a file URI is
     * returned only if the resulting file exists. Example: "/mimetype/sdcard/a.zip" becomes
     * "/sdcard/a.zip".
     */
    public static Uri replaceProblematicUri(Uri uri) {
        try {
            if (uri != null) {
                if (isContentUri(uri)) {
                    String path = uri.getPath();
                    String authority = uri.getAuthority();
                    if ((authority != null) && (path != null)) {
                        String[][] uriToReplace = {{"com.agilesoftresource.androzip", "/mimetype/", ""},};
                        for (String[] strings : uriToReplace) {
                            if ((authority.equals(strings[0])) && (path.startsWith(strings[1]))) {
                                String newPath = strings[2] + path.substring(strings[1].length());
                                File file = new File(newPath);
                                if (file.exists()) {
                                    uri = Uri.fromFile(file);
                                    // The first match whose file exists wins.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return uri;
    }

    /**
     * Returns null when the query yields no row or no DISPLAY_NAME column, or when it throws.
     */
    public static String getDisplayNameForUri(Context context, Uri uri) {
        String displayName = null;
        try {
            String[] projection = new String[]{
                    MediaStore.MediaColumns.DISPLAY_NAME
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (column_index != -1) {
                        displayName = cursor.getString(column_index);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return displayName;
    }

    /**
     * Reads the DATA column, a filesystem path where the provider supplies one; otherwise the
     * result is null.
     */
    public static String getFilenameForUri(Context context, Uri uri) {
        String filename = null;
        try {
            String[] projection = new String[]{
                    MediaStore.MediaColumns.DATA
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column_index != -1) {
                        filename = cursor.getString(column_index);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return filename;
    }

    /**
     * Defaults to an empty string rather than null on failure, but a present column holding null
     * still returns null.
     */
    public static String getMIMETypeForUri(Context context, Uri uri) {
        String mime = "";
        try {
            String[] projection = new String[]{
                    MediaStore.MediaColumns.MIME_TYPE
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                    if (column_index != -1) {
                        mime = cursor.getString(column_index);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return mime;
    }

}
