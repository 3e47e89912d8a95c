/*
 * Holds one attachment's display name, stored filename and MIME type, and reads and writes lists
 * of them as a line-based block between attachment tags. It also removes directories in the app's
 * storage area that no given event or task refers to and whose contents have not changed for a
 * year. Orphans are found by matching the first 36 characters of each stored filename against
 * directory names of that length made only of hex digits and hyphens.
 */
package com.cydario.calendar;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Attachment {
    private static final boolean log = false;
    private static final String TAG = "Calendar";
    /**
     * Length of a canonical UUID string, 36 characters; it is used both to pick attachment
     * directory names and to cut the prefix from stored filenames.
     */
    private static final int uuidFilenameLength = UUID.randomUUID().toString().length();

    private static class AttachmentFilter implements FilenameFilter {

        public AttachmentFilter() {
        }

        /**
         * Accepts names exactly 36 characters long in which every character is a hex digit or a
         * hyphen; the loop stops at the first other character. Hyphen positions are not checked,
         * so 36 hyphens also pass.
         */
        public boolean accept(File dir, String filename) {
            boolean accept = (filename.length() == uuidFilenameLength);

            for(int i = 0; ((i < uuidFilenameLength) && accept); i++) {
                accept = filename.substring(i, (i + 1)).matches("[-0-9a-fA-F]");
            }

            return accept;
        }
    }

    /**
     * Joins the names with newlines after passing each through StringTools.convertLineBreaks; an
     * empty list gives an empty string.
     */
    public static String getAttachmentString(List<Attachment> attachmentList) {
        StringBuilder string = new StringBuilder(1000);

        for(Attachment attachment : attachmentList) {
            if(string.length() > 0) {
                string.append("\n");
            }
            string.append(StringTools.convertLineBreaks(attachment.name, ""));
        }
        return string.toString();
    }

    /**
     * Collects the referenced prefixes from every event and task in both layer lists, plus
     * exceptEvent when it is not null, then deletes unreferenced directories. The prefix cut runs
     * outside the try, so each attachment filename must be at least 36 characters long, or
     * substring throws to the caller.
     */
    public static void deleteOrphanedAttachments(Context context, List<Layer> activeLayerList,
            List<Layer> passiveLayerList, Event exceptEvent) {

        ArrayList<String> uuidFilenameList = new ArrayList<>();

        for(Layer layer : activeLayerList) {
            for(Event event : layer.getEventList()) {
                List<Attachment> attachmentList = event.getAttachmentList();
                for(Attachment attachment : attachmentList) {
                    uuidFilenameList.add(attachment.filename.substring(0, uuidFilenameLength));
                }
            }
            for(Task task : layer.getTaskList()) {
                List<Attachment> attachmentList = task.getAttachmentList();
                for(Attachment attachment : attachmentList) {
                    uuidFilenameList.add(attachment.filename.substring(0, uuidFilenameLength));
                }
            }
        }

        for(Layer layer : passiveLayerList) {
            for(Event event : layer.getEventList()) {
                List<Attachment> attachmentList = event.getAttachmentList();
                for(Attachment attachment : attachmentList) {
                    uuidFilenameList.add(attachment.filename.substring(0, uuidFilenameLength));
                }
            }
            for(Task task : layer.getTaskList()) {
                List<Attachment> attachmentList = task.getAttachmentList();
                for(Attachment attachment : attachmentList) {
                    uuidFilenameList.add(attachment.filename.substring(0, uuidFilenameLength));
                }
            }
        }

        if(exceptEvent != null) {
            List<Attachment> attachmentList = exceptEvent.getAttachmentList();
            for(Attachment attachment : attachmentList) {
                uuidFilenameList.add(attachment.filename.substring(0, uuidFilenameLength));
            }
        }

        try {
            File directory = ExternalStorage.getAppDirectory(context);
            if(directory != null) {
                String[] attachmentDirectoryList = directory.list(new AttachmentFilter());
                if((attachmentDirectoryList != null) && (attachmentDirectoryList.length > 0)) {
                    for(int i = 0; i < attachmentDirectoryList.length; i++) {
                        // A linear search of the collected prefixes for each directory; duplicate
                        // prefixes in the list do not change the result.
                        if(!uuidFilenameList.contains(attachmentDirectoryList[i])) {
                            File attachmentDirectory = new File(directory, attachmentDirectoryList[i])
                                    ;
                            if(attachmentDirectory.exists()) {
                                // list() returns null for a plain file, so only directories go
                                // further.
                                String[] attachmentList = attachmentDirectory.list();
                                if(attachmentList != null) {
                                    // The age comes from the newest of the directory and its
                                    // entries, so one recently modified file keeps the whole
                                    // directory.
                                    long timestamp = attachmentDirectory.lastModified();
                                    if(attachmentList.length > 0) {
                                        for(int j = 0; j < attachmentList.length; j++) {
                                            File attachment = new File(attachmentDirectory,
                                                    attachmentList[j]);
                                            if(attachment.exists()) {
                                                timestamp = Math.max(attachment.lastModified(), timestamp)
                                                        ;
                                            }
                                        }
                                    }
                                    // 365 days in milliseconds, 31,536,000,000; the long suffixes
                                    // keep the product from overflowing int.
                                    if((System.currentTimeMillis() - timestamp) > (365L * 24L * 60L * 60L *
                                            1000L)) {
                                        boolean valid = true;

                                        if(attachmentList.length > 0) {
                                            for(int j = 0; j < attachmentList.length; j++) {
                                                File attachment = new File(attachmentDirectory,
                                                        attachmentList[j]);
                                                // Any entry that cannot be deleted, such as a
                                                // non-empty subdirectory, clears valid, so the
                                                // directory is kept with whatever remains.
                                                if(!attachment.exists() || !attachment.delete()) {
                                                    valid = false;
                                                }
                                            }
                                        }
                                        if(valid) {
                                            attachmentDirectory.delete();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception | Error error) {
            // do nothing
        }
    }

    /**
     * Expects a start tag line, then numAttachments groups of three lines (name, filename, MIME
     * type), then an end tag line, and throws Error if either tag is missing. One group is read
     * before the loop, so a count below 1 still reads a group, taking the end tag as a name. A
     * line missing at end of input becomes an empty string.
     */
    public static List<Attachment> readFromFile(BufferedReader reader, int numAttachments) throws Exception {
        List<Attachment> attachmentList = new ArrayList<>();

        String line = reader.readLine();
        if((line != null) && StringTools.verifyStartTag(line, "attachment")) {
            line = reader.readLine();
            String name = (line != null) ? line : "";
            line = reader.readLine();
            String filename = (line != null) ? line : "";
            line = reader.readLine();
            String mimeType = (line != null) ? line : "";
            attachmentList.add(new Attachment(name, filename, mimeType));

            for(int i = 1; i < numAttachments; i++) {
                line = reader.readLine();
                name = (line != null) ? line : "";
                line = reader.readLine();
                filename = (line != null) ? line : "";
                line = reader.readLine();
                mimeType = (line != null) ? line : "";
                attachmentList.add(new Attachment(name, filename, mimeType));
            }

            line = reader.readLine();
            if((line == null) || !StringTools.verifyEndTag(line, "attachment")) {
                throw new Error();
            }
        }
        else {
            throw new Error();
        }

        return attachmentList;
    }

    public static void writeToFile(FileWriter writer, List<Attachment> attachmentList) throws Exception {
        // Produces the block readFromFile parses. Each field goes through
        // StringTools.convertLineBreaks before its newline, since the reader takes exactly one
        // line per field. An empty list writes only the two tags.
        writer.write("<attachment>\n");
        for(Attachment attachment : attachmentList) {
            writer.write(StringTools.convertLineBreaks(attachment.name, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attachment.filename, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attachment.mimeType, "") + "\n");
        }
        writer.write("</attachment>\n");
    }

    /**
     * Same output as the FileWriter overload.
     */
    public static void writeToFile(BufferedWriter writer, List<Attachment> attachmentList) throws Exception {
        writer.write("<attachment>\n");
        for(Attachment attachment : attachmentList) {
            writer.write(StringTools.convertLineBreaks(attachment.name, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attachment.filename, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attachment.mimeType, "") + "\n");
        }
        writer.write("</attachment>\n");
    }

    public final String name;
    public final String filename;
    public final String mimeType;

    public Attachment(String name, String filename, String mimeType) {
        this.name = name;
        this.filename = filename;
        this.mimeType = mimeType;
    }
}
