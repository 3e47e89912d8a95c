/*
 * Holds one attendee's name, email and three integer codes, and reads and writes lists of them as
 * a line-based block between attendee tags, five lines per attendee. The nested classes each
 * define only 0 as the None code for relationship, type and status, which the reader uses when a
 * line is missing.
 */
package com.cydario.calendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class Attendee {
    private static final boolean log = false;
    private static final String TAG = "Calendar";

    public static class Relationship {
        public static final int None = 0;
    }

    public static class Type {
        public static final int None = 0;
    }

    public static class Status {
        public static final int None = 0;
    }

    /**
     * Joins attendee names with newlines, each passed through StringTools.convertLineBreaks; an
     * empty list gives an empty string.
     */
    public static String getAttendeeString(List<Attendee> attendeeList) {
        StringBuilder string = new StringBuilder(1000);

        for(Attendee attendee : attendeeList) {
            if(string.length() > 0) {
                string.append("\n");
            }
            string.append(StringTools.convertLineBreaks(attendee.name, ""));
        }
        return string.toString();
    }

    /**
     * Expects a start tag, numAttendees groups of name, email, relationship, type and status
     * lines, then an end tag. A missing tag throws Error, and a non-numeric code line throws
     * NumberFormatException from parseInt. A line missing at end of input becomes an empty string
     * or the None code 0. The first group is read before the loop, so at least one attendee is
     * always read.
     */
    public static List<Attendee> readFromFile(BufferedReader reader, int numAttendees) throws Exception {
        List<Attendee> attendeeList = new ArrayList<>();

        String line = reader.readLine();
        if((line != null) && StringTools.verifyStartTag(line, "attendee")) {
            line = reader.readLine();
            String name = (line != null) ? line : "";
            line = reader.readLine();
            String email = (line != null) ? line : "";
            line = reader.readLine();
            int relationship = (line != null) ? Integer.parseInt(line) : Relationship.None;
            line = reader.readLine();
            int type = (line != null) ? Integer.parseInt(line) : Type.None;
            line = reader.readLine();
            int status = (line != null) ? Integer.parseInt(line) : Status.None;
            attendeeList.add(new Attendee(name, email, relationship, type, status));

            for(int i = 1; i < numAttendees; i++) {
                line = reader.readLine();
                name = (line != null) ? line : "";
                line = reader.readLine();
                email = (line != null) ? line : "";
                line = reader.readLine();
                relationship = (line != null) ? Integer.parseInt(line) : Relationship.None;
                line = reader.readLine();
                type = (line != null) ? Integer.parseInt(line) : Type.None;
                line = reader.readLine();
                status = (line != null) ? Integer.parseInt(line) : Status.None;
                attendeeList.add(new Attendee(name, email, relationship, type, status));
            }

            line = reader.readLine();
            if((line == null) || !StringTools.verifyEndTag(line, "attendee")) {
                throw new Error();
            }
        }
        else {
            throw new Error();
        }

        return attendeeList;
    }

    /**
     * Writes the block readFromFile parses; only name and email go through
     * StringTools.convertLineBreaks, since the codes are written as decimal integers on one line
     * each.
     */
    public static void writeToFile(FileWriter writer, List<Attendee> attendeeList) throws Exception {
        writer.write("<attendee>\n");
        for(Attendee attendee : attendeeList) {
            writer.write(StringTools.convertLineBreaks(attendee.name, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attendee.email, "") + "\n");
            writer.write(attendee.relationship + "\n");
            writer.write(attendee.type + "\n");
            writer.write(attendee.status + "\n");
        }
        writer.write("</attendee>\n");
    }

    /**
     * Same output as the FileWriter overload.
     */
    public static void writeToFile(BufferedWriter writer, List<Attendee> attendeeList) throws Exception {
        writer.write("<attendee>\n");
        for(Attendee attendee : attendeeList) {
            writer.write(StringTools.convertLineBreaks(attendee.name, "") + "\n");
            writer.write(StringTools.convertLineBreaks(attendee.email, "") + "\n");
            writer.write(attendee.relationship + "\n");
            writer.write(attendee.type + "\n");
            writer.write(attendee.status + "\n");
        }
        writer.write("</attendee>\n");
    }

    public final String name;
    public final String email;
    public final int relationship;
    public final int type;
    public final int status;

    public Attendee(String name, String email, int relationship, int type, int status) {
        this.name = name;
        this.email = email;
        this.relationship = relationship;
        this.type = type;
        this.status = status;
    }

    /**
     * Copies all five fields; the strings are shared.
     */
    public Attendee(Attendee attendee) {
        this.name = attendee.name;
        this.email = attendee.email;
        this.relationship = attendee.relationship;
        this.type = attendee.type;
        this.status = attendee.status;
    }
}
