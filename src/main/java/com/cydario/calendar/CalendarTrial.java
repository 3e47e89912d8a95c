/*
 * Bridges to a separate trial package. It checks whether the trial's launcher activity is
 * installed, and pulls data files and a settings file out of the trial's file provider into this
 * app's external storage. It also estimates how long the app has been in use. copyFiles and
 * copyPreferences stream each named file from the provider URI into the file returned by
 * ExternalStorage.getFile, and they catch every failure. getUsageTime takes the earliest of three
 * timestamps (package first install, a stored first-start preference, and the modification time of
 * a marker file in the public DCIM directory) and returns the elapsed milliseconds.
 */
package com.cydario.calendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CalendarTrial {

    private final static String TAG = "Calendar";
    @SuppressWarnings("unused")
    private final static boolean log = false;

    private final static String COMPONENT_CALENDARTRIAL = "com.cydario.calendartrial/com.cydario.calendartrial.Calendar";
    private final static String DIRECTORY_THUMBNAILS = ".thumbnails";
    private final static String THUMBNAIL_FILENAME = "1584951849732.jpg";
    /**
     * Exact byte size the marker file must have; a file of any other length is treated as absent
     * and rewritten.
     */
    private final static int THUMBNAIL_LENGTH = 9265;
    private final static String appName = "Calendar";
    /**
     * copyFiles appends each name to contentUriString for the source and also uses it as the
     * target name in external storage.
     */
    private final static String[] filenames = {"active.xml", "passive.xml", "clipboard.xml", "custom.js", "birthdays.js"};
    private final static String contentUriString = "content://com.cydario.calendartrial.fileprovider/";

    /**
     * True only when the package manager resolves an explicit MAIN/LAUNCHER intent aimed at the
     * trial component with MATCH_DEFAULT_ONLY; a null ResolveInfo, as when that package is not
     * installed, gives false.
     */
    public static boolean isAvailable(Context context) {
        boolean isAvailable = false;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setComponent(ComponentName.unflattenFromString(COMPONENT_CALENDARTRIAL));
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            isAvailable = true;
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Copies each entry of filenames, overwriting any existing local file. Failures are caught per
     * file, so a missing or unreadable file is skipped and the loop moves on to the next name.
     */
    public static void copyFiles(Context context) {
        try {
            // One 1 MiB buffer serves every file; a larger file is copied over several reads.
            byte[] buffer = new byte[1024 * 1024];
            InputStream is;
            OutputStream os;
            for (int i = 0; i < filenames.length; i++) {
                // Reset so the finally block closes only a stream opened in this iteration.
                os = null;
                try {
                    is = context.getContentResolver().openInputStream(Uri.parse(contentUriString + filenames[i]));
                    File file = ExternalStorage.getFile(context, filenames[i]);
                    os = new FileOutputStream(file);
                    int len = is.read(buffer, 0, buffer.length);
                    while (len > 0) {
                        os.write(buffer, 0, len);
                        len = is.read(buffer, 0, buffer.length);
                    }
                    os.flush();
                    is.close();
                } catch (SecurityException e) {
                } catch (Exception e) {
                } catch (Error e) {
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Copies settings.xml the same way as copyFiles, then imports it with
     * CalendarPrefs.readPreferences and deletes it, so the copy exists only until it has been
     * read.
     */
    public static void copyPreferences(Context context) {
        try {
            byte[] buffer = new byte[1024 * 1024];
            {
                InputStream is;
                OutputStream os;
                os = null;
                try {
                    is = context.getContentResolver().openInputStream(Uri.parse(contentUriString + "settings.xml"));
                    File file = ExternalStorage.getFile(context, "settings.xml");
                    os = new FileOutputStream(file);
                    int len = is.read(buffer, 0, buffer.length);
                    while (len > 0) {
                        os.write(buffer, 0, len);
                        len = is.read(buffer, 0, buffer.length);
                    }
                    os.flush();
                    is.close();
                } catch (SecurityException e) {
                } catch (Exception e) {
                } catch (Error e) {
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                        } catch (Error e) {
                        }
                    }
                }
            }
            {
                // Looked up again here, so the import runs whenever a file is present, even if the
                // copy block above failed partway.
                File file = ExternalStorage.getFile(context, "settings.xml");
                if ((file != null) && (file.exists())) {
                    CalendarPrefs.readPreferences(context, file);
                    file.delete();
                }
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * Milliseconds since the earliest known start of use, or 0 when no timestamp is known or the
     * marker header is present. Example: install 1000, stored first start 800, marker 900 gives
     * candidate 800; with now 5000 the result is 4200.
     */
    public static long getUsageTime(Context context) {
        long usageTime = 0;

        boolean disableUsageTimeForTest = false;
        {
            String defaultCode = Day.readBirthdaysCode(context);
            // A birthdays code that begins with exactly this comment header makes the method
            // return 0.
            disableUsageTimeForTest = defaultCode.startsWith("/*\n91119bf4-354a-092c-45a7-10f3093d7342\nea4c3737-7859-6083-a8f9-5beaadafdfa1\naca13af9-fab7-22c0-b950-072a8feab7ba\n51c831fb-a662-794b-d4cb-7bcaf103ba49\n*/\n");
        }

        if (disableUsageTimeForTest) return usageTime;

        long nowTime = System.currentTimeMillis();

        long packageFirstInstallTime = 0;
        {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // A firstInstallTime of 0 or a failed lookup leaves this at 0, meaning unknown.
                if ((packageInfo != null) && (packageInfo.firstInstallTime > 0)) {
                    packageFirstInstallTime = packageInfo.firstInstallTime;
                }
            } catch (Exception e) {
            } catch (Error e) {
            }
        }

        long firstStartTime = 0;
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences(appName, 0);
            firstStartTime = sharedPreferences.getLong(appName + ":firstStartTime", 0);
        }

        long thumbnailModTime = 0;
        {
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (picturesDir != null) {
                File thumbnailDir = new File(picturesDir, DIRECTORY_THUMBNAILS);
                try {
                    //noinspection ResultOfMethodCallIgnored
                    thumbnailDir.mkdirs();
                } catch (Exception e) {
                } catch (Error e) {
                }
                File thumbnailFile = new File(thumbnailDir, THUMBNAIL_FILENAME);
                // Only an existing file of exactly THUMBNAIL_LENGTH bytes counts; its lastModified
                // becomes a candidate.
                if (thumbnailFile.exists() && (thumbnailFile.length() == THUMBNAIL_LENGTH)) {
                    thumbnailModTime = thumbnailFile.lastModified();
                } else {
                    // Otherwise it writes THUMBNAIL_LENGTH zero bytes, so a later call finds a
                    // valid file dated at this write; this call contributes no marker time.
                    OutputStream os = null;
                    try {
                        // 16 KiB exceeds THUMBNAIL_LENGTH, so a single write fills the file from
                        // the zero-initialised array.
                        byte[] buffer = new byte[16 * 1024];
                        os = new FileOutputStream(thumbnailFile);
                        os.write(buffer, 0, THUMBNAIL_LENGTH);
                        os.flush();
                    } catch (IOException e) {
                    } catch (Exception e) {
                    } catch (Error e) {
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (Exception e) {
                            } catch (Error e) {
                            }
                        }
                    }
                }
            }
        }

        // Minimum over the non-zero timestamps; zero entries are skipped, so an unknown source
        // never wins.
        long candidate = 0;
        if (packageFirstInstallTime > 0) candidate = packageFirstInstallTime;
        if (firstStartTime > 0) {
            if ((candidate == 0) || (firstStartTime < candidate)) {
                candidate = firstStartTime;
            }
        }
        if (thumbnailModTime > 0) {
            if ((candidate == 0) || (thumbnailModTime < candidate)) {
                candidate = thumbnailModTime;
            }
        }

        if (candidate > 0) {
            usageTime = nowTime - candidate;
        }

        return usageTime;
    }

}
