/*
 * Keeps the app's settings in the default SharedPreferences and hosts the screen that edits them.
 * Static getters and setters convert between stored integer codes and the values callers use, such
 * as java.util.Calendar weekday numbers and the TimeFormat and Notifications enums.
 * writePreferences exports the keys in allowedKeys to a small XML file. readPreferences clears the
 * preferences and rebuilds them from such a file through the SAX PreferencesHandler, committing
 * only if the parse finishes. The activity picks its theme from the stored color scheme and dark
 * flag before its window is built, adds a toolbar above the list, and shows one of three
 * preference fragments that refresh summaries and widgets as settings change.
 */
package com.cydario.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Settings activity and static access point for every stored setting; other classes read settings
 * through these static methods with a Context rather than through an instance.
 */
public class CalendarPrefs extends PreferenceActivity {
    private static final String TAG = "Calendar";
    private static final boolean log = false;
    public static final boolean fullPreference = true;

    /**
     * Each OPT_ constant is a SharedPreferences key, and the matching _DEF constant is the value a
     * getter returns while that key is absent, for example after an import that did not contain
     * it.
     */
    private static final String OPT_USE_DARK_THEME = "use_dark_theme";
    private static final boolean OPT_USE_DARK_THEME_DEF = false;
    private static final String OPT_COLOR_SCHEME = "color_scheme";
    /**
     * Stored color scheme codes run from 0 to 3, the count getNumberOfColorSchemes reports; the
     * accent getters and onCreate treat any other code like 0.
     */
    private static final int OPT_COLOR_SCHEME_DEF = 0;
    private static final String OPT_ADJUST_SMALL_SCREEN = "adjust_small_screen";
    private static final boolean OPT_ADJUST_SMALL_SCREEN_DEF = false;
    private static final String OPT_KEEP_SCREEN_ON = "keep_screen_on";
    private static final boolean OPT_KEEP_SCREEN_ON_DEF = false;
    private static final String OPT_FIRST_DAY_OF_WEEK = "first_day_of_week";
    /**
     * Stored first-day codes are 0 for Saturday, 1 for Sunday and 2 for Monday; getFirstDayOfWeek
     * converts them and the fragments use them directly as indexes into firstDayOfWeekSummaryIds.
     */
    private static final int OPT_FIRST_DAY_OF_WEEK_DEF = 1;
    private static final String OPT_MARKED_DAY_OF_WEEK = "marked_day_of_week";
    /**
     * Stored marked-day codes are 0 for Friday, 1 for Saturday, 2 for Sunday and -1 for none, so
     * this default reads back as java.util.Calendar.SUNDAY.
     */
    private static final int OPT_MARKED_DAY_OF_WEEK_DEF = 2;
    private static final String OPT_TIME_FORMAT = "time_format";
    /**
     * Code 0 means 24-hour time and 1 means AM/PM, matching getTimeFormat and
     * timeFormatSummaryIds.
     */
    private static final int OPT_TIME_FORMAT_DEF = 0;

    private static final String OPT_RELIGIOUS_HOLIDAYS = "religious_holidays";
    private static final boolean OPT_RELIGIOUS_HOLIDAYS_DEF = false;
    private static final String OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS = "religious_holidays_denominations";
    /**
     * Empty fallback set returned by getReligiousHolidaysDenominationSet while no set is stored.
     */
    private static final HashSet<String> OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS_DEF = new HashSet<String>();
    private static final String OPT_PUBLIC_HOLIDAYS = "public_holidays";
    private static final boolean OPT_PUBLIC_HOLIDAYS_DEF = false;
    private static final String OPT_PUBLIC_HOLIDAYS_COUNTRIES = "public_holidays_countries";
    /**
     * Empty fallback set returned by getPublicHolidaysCountrySet while no set is stored.
     */
    private static final HashSet<String> OPT_PUBLIC_HOLIDAYS_COUNTRIES_DEF = new HashSet<String>();
    private static final String OPT_CUSTOM_HOLIDAYS = "custom_holidays";
    private static final boolean OPT_CUSTOM_HOLIDAYS_DEF = false;
    private static final String OPT_BIRTHDAYS = "birthdays";
    private static final boolean OPT_BIRTHDAYS_DEF = false;
    /**
     * Used only to look up the combined holidays and birthdays preference entry; it is not in
     * allowedKeys, so it is never exported or imported.
     */
    private static final String OPT_HOLIDAYS_BIRTHDAYS = "holidaysbirthdays";

    private static final String OPT_NOTIFICATIONS = "notifications";
    /**
     * Stored codes 0 to 3 map to Silent, Vibration, Notification and Alarm in intToNotifications
     * and index notificationsSummaryIds in the fragments.
     */
    private static final int OPT_NOTIFICATIONS_DEF = 0;

    // only these keys are written to and read from the settings file
    private static final String[] allowedKeys = {
            OPT_USE_DARK_THEME,
            OPT_COLOR_SCHEME,
            OPT_ADJUST_SMALL_SCREEN,
            OPT_KEEP_SCREEN_ON,
            OPT_FIRST_DAY_OF_WEEK,
            OPT_MARKED_DAY_OF_WEEK,
            OPT_TIME_FORMAT,
            OPT_RELIGIOUS_HOLIDAYS,
            OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS,
            OPT_PUBLIC_HOLIDAYS,
            OPT_PUBLIC_HOLIDAYS_COUNTRIES,
            OPT_CUSTOM_HOLIDAYS,
            OPT_BIRTHDAYS,
            OPT_NOTIFICATIONS
    };

    /**
     * Returns one line of XML-safe text for a string setting; writePreferencesInternal places it
     * on its own line between value or subvalue tags.
     */
    private static String stringToXMLString(String string) {
        // Line breaks become spaces first, so each string value fits on the single line the reader
        // trims and keeps. Html.toHtml then escapes markup characters, so "a<b" is written as
        // "a&lt;b" and parses back to "a<b".
        String str = Html.toHtml(new SpannableString(string.replaceAll("\n", " ")));
        // Html.toHtml wraps its output in a paragraph element, which may carry attributes, so the
        // opening tag is matched up to its closing '>' and removed along with the closing tag,
        // leaving only the escaped text.
        str = str.replaceAll("<[pP][^>]*>", "");        // opening paragraph
        str = str.replaceAll("</[pP]>", "");    // closing paragraph
        // Removing the trailing newlines keeps the value on one line; the writer appends its own
        // newline after it.
        str = str.replaceAll("\n+$", "");       // trailing newlines
        // "&nbsp;" is an HTML entity that a plain XML parser does not define, while the numeric
        // "&#160;" always parses.
        return str.replaceAll("&nbsp;", "&#160;"); // spaces to &#160; entities
    }

    /**
     * Writes one element block per exportable entry of map to fileWriter, without the surrounding
     * settings tags that writePreferences adds. An entry is written only if its key is in
     * allowedKeys, its value is not null and its class is one of the five handled types;
     * everything else is silently skipped.
     */
    private static void writePreferencesInternal(FileWriter fileWriter, Map<String, ?> map) throws IOException {
        List<String> allowedKeyList = Arrays.asList(allowedKeys);
        // The TreeSet sorts the keys, so the file lists settings alphabetically and two exports of
        // the same preferences give the same order.
        TreeSet<String> set = new TreeSet<String>(map.keySet());
        for (String key: set) {
            // do not write out unrecognized keys
            if (!allowedKeyList.contains(key))
                continue;

            // A null value would have no class to pick a type from, so it is skipped.
            Object value1 = map.get(key);
            if (value1 == null)
                continue;
            String typeString = null;
            Class<?> valueClass = value1.getClass();
            // Classes are compared exactly, so only a value whose class is HashSet itself is
            // written as a stringset.
            if (valueClass.equals(Boolean.class))
                typeString = "boolean";
            else if (valueClass.equals(Integer.class))
                typeString = "integer";
            else if (valueClass.equals(Float.class))
                typeString = "float";
            else if (valueClass.equals(String.class))
                typeString = "string";
            else if (valueClass.equals(HashSet.class))
                typeString = "stringset";
            // A value of any other class, such as Long, has no type tag the reader understands and
            // is left out of the file.
            if (typeString == null)
                continue;

            // Each tag and each value goes on its own line. PreferencesHandler relies on the
            // newline text that follows closing tags to notice that a field or subvalue is
            // complete.
            fileWriter.write("<element>\n");
            fileWriter.write("<key>\n");
            fileWriter.write(key + "\n");
            fileWriter.write("</key>\n");
            fileWriter.write("<type>\n");
            fileWriter.write(typeString + "\n");
            fileWriter.write("</type>\n");
            // A stringset is written as a values block with one subvalue per member. HashSet
            // iteration order is unspecified, so members can appear in any order, which does not
            // matter because the reader collects them back into a set.
            if (typeString.equals("stringset")) {
                HashSet<?> hashSet = (HashSet<?>)value1;
                fileWriter.write("<values>\n");
                for (Object value: hashSet) {
                    fileWriter.write("<subvalue>\n");
                    fileWriter.write(stringToXMLString(value.toString()) + "\n");
                    fileWriter.write("</subvalue>\n");
                }
                fileWriter.write("</values>\n");
            } else {
                fileWriter.write("<value>\n");
                // Only strings need escaping; booleans, integers and floats are written with
                // toString, for example "true", "3" or "1.5", which the matching parse methods in
                // PreferencesHandler read back.
                if (typeString.equals("string"))
                    fileWriter.write(stringToXMLString(value1.toString()) + "\n");
                else
                    fileWriter.write(value1.toString() + "\n");
                fileWriter.write("</value>\n");
            }
            fileWriter.write("</element>\n");
            // Flushing after each element pushes completed entries to the file as they are
            // written.
            fileWriter.flush();
        }
    }

    public final static String settingsXMLFilename = "settings.xml";            // user readable file

    /**
     * Exports the default SharedPreferences to destinationFile as an XML document rooted at
     * settings. Returns true once the document has been written and closed; any Exception or
     * Error, such as an unwritable path, makes it return false, and a file opened before the
     * failure may hold only part of the document.
     */
    public static boolean writePreferences(Context context, File destinationFile) {
        try {
            FileWriter fileWriter = new FileWriter(destinationFile);
            fileWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            fileWriter.write("<!-- do not alter this file! -->\n");
            fileWriter.write("<settings>\n");

            // getAll reads the preferences as they are at this moment; later changes are not
            // included in this export.
            Map<String, ?> map = PreferenceManager.getDefaultSharedPreferences(context).getAll();
            writePreferencesInternal(fileWriter, map);

            fileWriter.write("</settings>\n");
            fileWriter.flush();
            // Closing the writer releases the file once the settings tag has been written.
            fileWriter.close();
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
        return true;
    }
    
    /**
     * SAX content handler that rebuilds preferences from the format writePreferencesInternal
     * produces. One boolean per tag records which tags are open, characters collects text into the
     * key, type, value and subvalue buffers, and a field is stored into the editor when text
     * arrives inside settings but outside an element, as the newline after each closing element
     * tag does.
     */
    private static class PreferencesHandler extends DefaultHandler {
        private boolean _inSettings;
        private boolean _inElement;
        private boolean _inKey;
        private boolean _inType;
        private boolean _inValue;
        private boolean _inValues;
        private boolean _inSubvalue;

        /**
         * Text buffers for the element being read; they start empty and are reset after each
         * stored element, so an element with no key or no type is never stored.
         */
        private String key;
        private String type;
        private String value;
        private String subvalue;
        /**
         * Collects the subvalues of the current stringset; it is cleared after each stored element
         * rather than replaced.
         */
        private final HashSet<String> values;
        /**
         * Editor that receives every parsed value; setSharedPreferenceEditor must be called before
         * parsing, because characters uses it and allowedKeyList without null checks.
         */
        private SharedPreferences.Editor defaultSharedPreferencesEditor;
        private List<String> allowedKeyList;

        /**
         * Buffers start as empty strings so that += can append to them and isEmpty can test them
         * before any text has arrived.
         */
        public PreferencesHandler() {
            key = "";
            type = "";
            value = "";
            subvalue = "";
            values = new HashSet<String>();
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
            // Tags are matched by localName, which readPreferences' namespace-aware parser fills
            // in.
            if (localName.equals("settings")) {
                // Each opening tag sets its flag and the matching closing tag in endElement clears
                // it, so characters sees which tags currently enclose the text.
                _inSettings = true;
            } else if (localName.equals("element")) {
                _inElement = true;
            } else if (localName.equals("key")) {
                _inKey = true;
            } else if (localName.equals("type")) {
                _inType = true;
            } else if (localName.equals("value")) {
                _inValue = true;
            } else if (localName.equals("values")) {
                _inValues = true;
            } else if (localName.equals("subvalue")) {
                _inSubvalue = true;
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Clearing a flag does not store anything; storing happens in characters when the
            // whitespace after the closing tag arrives.
            if (localName.equals("settings")) {
                _inSettings = false;
            } else if (localName.equals("element")) {
                _inElement = false;
            } else if (localName.equals("key")) {
                _inKey = false;
            } else if (localName.equals("type")) {
                _inType = false;
            } else if (localName.equals("value")) {
                _inValue = false;
            } else if (localName.equals("values")) {
                _inValues = false;
            } else if (localName.equals("subvalue")) {
                _inSubvalue = false;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws NumberFormatException {
            // The parser may deliver one text run in several chunks, so each chunk is trimmed and
            // appended to its buffer. Whitespace between tags trims to an empty string but still
            // reaches the completion checks below.
            String str = new String(ch, start, length).trim();

            // Text outside the settings root is ignored.
            if (_inSettings) {
                if (_inElement) {
                    if (_inKey) {
                        key += str;
                    } else if (_inType) {
                        type += str;
                    } else if (_inValue) {
                        value += str;
                    } else if (_inValues) {
                        // Inside values but outside a subvalue, the newline after a closing
                        // subvalue tag moves the finished subvalue into the set. Example:
                        // "<subvalue>\nde\n</subvalue>\n" fills subvalue with "de", then the
                        // trailing newline adds "de" to values and empties subvalue.
                        if (_inSubvalue) {
                            subvalue += str;
                        } else if (!subvalue.isEmpty()) {
                            values.add(subvalue);
                            subvalue = "";
                        }
                    }
                } else if (!key.isEmpty() && !type.isEmpty()) {
                    // field is completed - update SharedPreferences
                    if (allowedKeyList.contains(key)) {
                        // A key outside allowedKeyList, or an unknown type, stores nothing, but
                        // the buffers below are still reset so the next element starts clean.
                        if (type.equals("boolean")) {
                            // parseBoolean gives true only for "true" in any letter case; any
                            // other text stores false.
                            defaultSharedPreferencesEditor.putBoolean(key, Boolean.parseBoolean(value));
                        } else if (type.equals("integer")) {
                            // Malformed text makes parseInt throw NumberFormatException, which
                            // ends the parse; readPreferences then returns false before
                            // committing, so the cleared editor is never applied.
                            defaultSharedPreferencesEditor.putInt(key, Integer.parseInt(value));
                        } else if (type.equals("float")) {
                            float floatPref = Float.parseFloat(value);
                            // NaN or infinite values are replaced by 1
                            if (Float.isNaN(floatPref) || Float.isInfinite(floatPref))
                                floatPref = 1;
                            defaultSharedPreferencesEditor.putFloat(key, floatPref);
                        } else if (type.equals("string")) {
                            // The string is stored as the parser decoded it, so "a&lt;b" in the
                            // file becomes "a<b".
                            defaultSharedPreferencesEditor.putString(key, value);
                        } else if (type.equals("stringset")) {
                            // The stored set is the one built from this element's subvalues.
                            defaultSharedPreferencesEditor.putStringSet(key, values);
                        }
                    }

                    // Resetting the buffers makes the next element independent of this one;
                    // subvalue is not reset here because each subvalue is emptied as soon as it is
                    // added.
                    key = "";
                    type = "";
                    value = "";
                    values.clear();
                }
            }
        }

        /**
         * Sets the editor that receives parsed values and builds the allowed-key list, so both are
         * ready before parsing starts.
         */
        public void setSharedPreferenceEditor(SharedPreferences.Editor editor) {
            defaultSharedPreferencesEditor = editor;
            allowedKeyList = Arrays.asList(allowedKeys);
        }
    }

    /**
     * Replaces all default SharedPreferences with the settings read from sourceFile. The editor is
     * cleared first and committed only after the whole file has parsed, so either every read value
     * replaces the old preferences or, on any Exception or Error, nothing changes and false is
     * returned. Example: a file holding only color_scheme leaves every other key absent after
     * import, so their getters return the _DEF values.
     */
    public static boolean readPreferences(Context context, File sourceFile) {
        try {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // SharedPreferences applies an editor's clear before its puts, whatever the call
            // order, so every key read from the file survives the commit.
            SharedPreferences.Editor defaultSharedPreferencesEditor = defaultSharedPreferences.edit().clear();

            FileReader fileReader = new FileReader(sourceFile);
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(fileReader);
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which PreferencesHandler
            // compares against the tag names.
            saxParserFactory.setNamespaceAware(true);
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // external entities resolve to nothing
            xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            PreferencesHandler preferencesHandle = new PreferencesHandler();
            // The editor must be set before parse, because PreferencesHandler writes to it from
            // the characters callback.
            preferencesHandle.setSharedPreferenceEditor(defaultSharedPreferencesEditor);
            xmlReader.setContentHandler(preferencesHandle);

            // parse drives the PreferencesHandler callbacks synchronously; all values are already
            // in the editor when it returns.
            xmlReader.parse(inputSource);
            fileReader.close();

            // commit writes synchronously, so the imported values are in place when this method
            // returns true.
            defaultSharedPreferencesEditor.commit();
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
        return true;
    }

    /**
     * Chooses a Locale from the calendar_language string resource by exact comparison; a tag not
     * listed here, such as "pt_BR", falls through to English.
     */
    public static Locale getLocale(Context context) {
        String calendarLanguage = context.getString(R.string.calendar_language);
        if (calendarLanguage.equals("ja_JP"))
            return Locale.JAPANESE;
        else if (calendarLanguage.equals("ru_RU"))
            return new Locale("ru");
        else if (calendarLanguage.equals("fr_FR"))
            return Locale.FRENCH;
        else if (calendarLanguage.equals("it_IT"))
            return new Locale("it");
        else if (calendarLanguage.equals("es_ES"))
            return new Locale("es");
        else if (calendarLanguage.equals("pt_PT"))
            return new Locale("pt");
        else if (calendarLanguage.equals("ko_KR"))
            return Locale.KOREAN;
        else if (calendarLanguage.equals("de_DE"))
            return Locale.GERMAN;
        else // default
            return Locale.ENGLISH;
    }

    /**
     * Returns the stored dark-theme flag regardless of platform version.
     */
    public static boolean getUseDarkTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_USE_DARK_THEME, OPT_USE_DARK_THEME_DEF);
    }

    /**
     * Dark theme applies only on Lollipop and later; on older versions this returns false even
     * when the flag is stored as true.
     */
    public static boolean getUseDarkPrefTheme(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getUseDarkTheme(context);
    }

    /**
     * Count of color schemes; codes 0 to 3 each have a case in the accent color switches and in
     * the activity's onCreate.
     */
    public static int getNumberOfColorSchemes() {
        return 4;
    }

    /**
     * Returns the first accent color for a scheme code. Because default shares case 0, an
     * out-of-range code such as 7 gives the same color as scheme 0.
     */
    public static int getPrimaryAccentColor(Context context, int colorScheme) {
        switch (colorScheme) {
        default:
        case 0:
            return Calendar.getColor(context, R.color.blue_500);
        case 1:
            return Calendar.getColor(context, R.color.pink_500);
        case 2:
            return Calendar.getColor(context, R.color.purple_500);
        case 3:
            return Calendar.getColor(context, R.color.green_500);
        }
    }

    /**
     * Uses the stored color scheme code.
     */
    public static int getPrimaryAccentColor(Context context) {
        return getPrimaryAccentColor(context, getColorScheme(context));
    }

    /**
     * Returns the second accent color for a scheme code, with unknown codes falling back to scheme
     * 0 as in getPrimaryAccentColor.
     */
    public static int getSecondaryAccentColor(Context context, int colorScheme) {
        switch (colorScheme) {
        default:
        case 0:
            return Calendar.getColor(context, R.color.pink_a200);
        case 1:
            return Calendar.getColor(context, R.color.blue_a200);
        case 2:
            return Calendar.getColor(context, R.color.green_a200);
        case 3:
            return Calendar.getColor(context, R.color.purple_a200);
        }
    }

    public static int getSecondaryAccentColor(Context context) {
        return getSecondaryAccentColor(context, getColorScheme(context));
    }

    /**
     * Returns true for every color scheme; colorScheme is not read.
     */
    public static boolean getAccentDarkSheme(Context context, int colorScheme) {
        return true;
    }

    /**
     * Reads the stored scheme only to pass it on; the result is always true.
     */
    public static boolean getAccentDarkSheme(Context context) {
        return getAccentDarkSheme(context, getColorScheme(context));
    }

    /**
     * Returns the stored scheme code, 0 by default; callers that use it as an array index rely on
     * it being 0 to 3.
     */
    public static int getColorScheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_COLOR_SCHEME, OPT_COLOR_SCHEME_DEF);
    }

    /**
     * commit writes synchronously and notifies registered listeners, so a visible preference
     * fragment reacts to the new scheme right away.
     */
    public static void setColorScheme(Context context, int colorScheme) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(OPT_COLOR_SCHEME, colorScheme).commit();
    }

    /**
     * Returns the stored small-screen adjustment flag, false by default.
     */
    public static boolean getAdjustToSmallScreen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_ADJUST_SMALL_SCREEN, OPT_ADJUST_SMALL_SCREEN_DEF);
    }

    /**
     * Returns the stored keep-screen-on flag, false by default.
     */
    public static boolean getKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(OPT_KEEP_SCREEN_ON, OPT_KEEP_SCREEN_ON_DEF);
    }

    public static int getFirstDayOfWeek(Context context) {
        // returned values as in java.util.Calendar: 1=sunday, 2=monday, 7=saturday
        int day =
                PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_FIRST_DAY_OF_WEEK, OPT_FIRST_DAY_OF_WEEK_DEF);
        // Converts stored codes 0, 1 and 2 to Saturday, Sunday and Monday; any other code, shared
        // with case 1, gives Sunday.
        switch (day) {
        default:
        case 1:
            return java.util.Calendar.SUNDAY;
        case 2:
            return java.util.Calendar.MONDAY;
        case 0:
            return java.util.Calendar.SATURDAY;
        }
    }

    public static int getMarkedDayOfWeek(Context context) {
        // returned values as in java.util.Calendar: 1=sunday, 6=friday, 7=saturday; -1=none
        int day =
                PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_MARKED_DAY_OF_WEEK, OPT_MARKED_DAY_OF_WEEK_DEF);
        // Converts stored codes 0, 1 and 2 to Friday, Saturday and Sunday; any other code,
        // including the -1 setFirstAndMarkedDayOfWeek stores for none, gives -1.
        switch (day) {
        default:
            return -1;
        case 2:
            return java.util.Calendar.SUNDAY;
        case 0:
            return java.util.Calendar.FRIDAY;
        case 1:
            return java.util.Calendar.SATURDAY;
        }
    }
    
    /**
     * Inverse of getFirstDayOfWeek and getMarkedDayOfWeek, taking java.util.Calendar weekday
     * numbers. A first day other than Sunday, Monday or Saturday is stored as Sunday; a marked day
     * other than Friday, Saturday or Sunday is stored as -1. Example: MONDAY and FRIDAY store 2
     * and 0, which read back as MONDAY and FRIDAY.
     */
    public static void setFirstAndMarkedDayOfWeek(Context context, int firstDay, int markedDay) {
        int firstDayPreference = 1;
        switch (firstDay) {
        default:
        case java.util.Calendar.SUNDAY:
            break;
        case java.util.Calendar.MONDAY:
            firstDayPreference = 2;
            break;
        case java.util.Calendar.SATURDAY:
            firstDayPreference = 0;
            break;
        }
        int markedDayPreference = -1;
        switch (markedDay) {
        default:
            break;
        case java.util.Calendar.SUNDAY:
            markedDayPreference = 2;
            break;
        case java.util.Calendar.FRIDAY:
            markedDayPreference = 0;
            break;
        case java.util.Calendar.SATURDAY:
            markedDayPreference = 1;
            break;
        }
        // Both keys go in one commit, so listeners and later readers never see a new first day
        // alongside an old marked day.
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putInt(OPT_FIRST_DAY_OF_WEEK, firstDayPreference).
                putInt(OPT_MARKED_DAY_OF_WEEK, markedDayPreference).
                commit();
    }
    
    public enum TimeFormat { Format24h, FormatAMPM }
    /**
     * Converts stored code 1 to FormatAMPM; 0 and any unknown code give Format24h.
     */
    public static TimeFormat getTimeFormat(Context context) {
        int format =
                PreferenceManager.getDefaultSharedPreferences(context).getInt(OPT_TIME_FORMAT, OPT_TIME_FORMAT_DEF);
        switch (format) {
        default:
        case 0:
            return TimeFormat.Format24h;
        case 1:
            return TimeFormat.FormatAMPM;
        }
    }
    
    /**
     * Stores 0 for Format24h and 1 for FormatAMPM, the codes getTimeFormat and
     * timeFormatSummaryIds expect.
     */
    public static void setTimeFormat(Context context, TimeFormat format) {
        int f = 0;
        switch (format)
        {
        case Format24h: default: f = 0; break;
        case FormatAMPM: f = 1; break;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(OPT_TIME_FORMAT, f).commit();
    }

    /**
     * Returns the stored religious-holidays flag, false by default.
     */
    public static boolean getReligiousHolidays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(OPT_RELIGIOUS_HOLIDAYS, OPT_RELIGIOUS_HOLIDAYS_DEF);
    }
    
    /**
     * Returns the stored denomination set, or the shared empty default set when none has been
     * stored.
     */
    public static Set<String> getReligiousHolidaysDenominationSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getStringSet(OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS, OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS_DEF);
    }
    
    /**
     * Returns the stored public-holidays flag, false by default.
     */
    public static boolean getPublicHolidays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(OPT_PUBLIC_HOLIDAYS, OPT_PUBLIC_HOLIDAYS_DEF);
    }
    
    /**
     * Returns the stored country set, or the shared empty default set when none has been stored.
     */
    public static Set<String> getPublicHolidaysCountrySet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getStringSet(OPT_PUBLIC_HOLIDAYS_COUNTRIES, OPT_PUBLIC_HOLIDAYS_COUNTRIES_DEF);
    }
    
    /**
     * Returns the stored custom-holidays flag, false by default.
     */
    public static boolean getCustomHolidays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(OPT_CUSTOM_HOLIDAYS, OPT_CUSTOM_HOLIDAYS_DEF);
    }
    
    /**
     * Returns the stored birthdays flag, false by default.
     */
    public static boolean getBirthdays(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(OPT_BIRTHDAYS, OPT_BIRTHDAYS_DEF);
    }
    
    /**
     * Writes all six holiday and birthday settings in one commit, so readers see them change
     * together.
     */
    public static void setHolidaysAndBirthdays(Context context, boolean religiousHolidays, Set<String> religiousHolidaysDenominationSet, boolean publicHolidays, Set<String> publicHolidaysCountrySet, boolean customHolidays, boolean birthdays) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putBoolean(OPT_RELIGIOUS_HOLIDAYS, religiousHolidays).
                putStringSet(OPT_RELIGIOUS_HOLIDAYS_DENOMINATIONS, religiousHolidaysDenominationSet).
                putBoolean(OPT_PUBLIC_HOLIDAYS, publicHolidays).
                putStringSet(OPT_PUBLIC_HOLIDAYS_COUNTRIES, publicHolidaysCountrySet).
                putBoolean(OPT_CUSTOM_HOLIDAYS, customHolidays).
                putBoolean(OPT_BIRTHDAYS, birthdays).
                commit();
    }

    /**
     * Declaration order matches the stored codes 0 to 3 and the order of notificationsSummaryIds.
     */
    public enum Notifications { Silent, Vibration, Notification, Alarm };

    /**
     * Maps a stored code to a Notifications value; default shares case 0, so an unknown code reads
     * as Silent.
     */
    private static Notifications intToNotifications(int n) {
        switch (n) {
        default: case 0: return Notifications.Silent;
        case 1: return Notifications.Vibration;
        case 2: return Notifications.Notification;
        case 3: return Notifications.Alarm;
        }
    }
    
    /**
     * Reads the stored code, 0 by default, and converts it with intToNotifications.
     */
    public static Notifications getNotifications(Context context) {
        int notifications = PreferenceManager.getDefaultSharedPreferences(context).
                getInt(OPT_NOTIFICATIONS, OPT_NOTIFICATIONS_DEF);
        return intToNotifications(notifications);
    }
    
    /**
     * Inverse of intToNotifications; stores codes 0 to 3 in declaration order.
     */
    public static void setNotifications(Context context, Notifications notifications) {
        int n = 0;
        switch (notifications) {
        case Silent: default: n = 0; break;
        case Vibration: n = 1; break;
        case Notification: n = 2; break;
        case Alarm: n = 3; break;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putInt(OPT_NOTIFICATIONS, n).
                commit();
    }
    
    /**
     * Dark flag chosen in onCreate and reused when the title color and the toolbar icon are set
     * later.
     */
    private boolean useDarkTheme = OPT_USE_DARK_THEME_DEF;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the version-checked flag, so platforms before Lollipop always get the light
        // variants.
        useDarkTheme = getUseDarkPrefTheme(this);
        int colorScheme = getColorScheme(this);
        // The theme is chosen from scheme and dark flag; an unknown scheme code gets the plain
        // Material theme without a scheme color.
        switch (colorScheme) {
        default: setTheme(useDarkTheme ? R.style.Theme_Material_Dark : R.style.Theme_Material_Light); break;
        case 0: setTheme(useDarkTheme ? R.style.Theme_Material_Dark_Blue : R.style.Theme_Material_Light_Blue); break;
        case 1: setTheme(useDarkTheme ? R.style.Theme_Material_Dark_Pink : R.style.Theme_Material_Light_Pink); break;
        case 2: setTheme(useDarkTheme ? R.style.Theme_Material_Dark_Purple : R.style.Theme_Material_Light_Purple); break;
        case 3: setTheme(useDarkTheme ? R.style.Theme_Material_Dark_Green : R.style.Theme_Material_Light_Green); break;
        }

        // setTheme runs before super.onCreate, which builds the window from the current theme, so
        // the chosen theme applies to every view of the screen.
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Loads the header list; if it cannot be loaded, shows an error message and finishes the
     * activity instead of showing an empty list.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        try {
            loadHeadersFromResource(R.xml.settings_headers, target);
        } catch (Resources.NotFoundException e) {
            try {
                // Showing the message is guarded separately so that a failure while reporting the
                // error cannot stop finish from running.
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        }

        // In the dark theme the title text color is set through reflection on a field named
        // mTextColor. Any Exception or Error there, for example when the view class has no such
        // field, is ignored and the title keeps its default color.
        if (useDarkTheme) {
            View view = findViewById(android.R.id.title);
            if (view != null) {
                try {
                    Field colorStateField = view.getClass().getDeclaredField("mTextColor");
                    colorStateField.setAccessible(true);
                    colorStateField.setInt(view, Calendar.getColor(this, R.color.dark_primary_text));
                } catch (Exception e) {
                } catch (Error e) {
                }
            }
        }
    }
    
    /**
     * PreferenceActivity asks this before showing a fragment named by class, for example from
     * EXTRA_SHOW_FRAGMENT, and refuses any fragment for which it returns false.
     */
    @Override
    public boolean isValidFragment(String fragmentName) {
        // only the preference fragments of this activity are accepted
        return FullPreference.class.getName().equals(fragmentName) ||
                HandlingPreference.class.getName().equals(fragmentName) ||
                DisplayPreference.class.getName().equals(fragmentName);
    }
    
    /**
     * Adds the app toolbar above the preference list after the standard layout exists. Any
     * failure, including a missing list view or a container that is not a LinearLayout, shows an
     * error message and finishes the activity.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            // The search starts from the list view, whose id the standard layout provides.
            View oldContent = findViewById(android.R.id.list);
            ViewGroup parent = (ViewGroup) oldContent.getParent();

            // walk up to the direct child of the content view
            while (parent.getId() != android.R.id.content) {
                // After the loop, oldContent is the child of the content view that contains the
                // list.
                oldContent = parent;
                parent = (ViewGroup) parent.getParent();
            }

            // The toolbar is inserted as the first child of this vertical LinearLayout, which puts
            // it above the list; a different container type raises ClassCastException, which the
            // Exception handler below catches.
            LinearLayout oldContentLayout = (LinearLayout) oldContent;

            // oldContent should be a LinearLayout object with vertical orientation

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing the container with attachToRoot false gives the toolbar layout parameters
            // from the container without adding it yet; addView below adds it.
            Toolbar toolbar = (Toolbar) inflater.inflate(R.layout.toolbar_layout, oldContentLayout, false);
            toolbar.setTitle(R.string.calendarprefs_title);
            toolbar.setNavigationIcon(useDarkTheme ? R.drawable.ic_menu_arrow_back_dark : R.drawable.ic_menu_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation closes the screen with the same left animations as the back key
                    // in onKeyUp.
                    finish();
                    overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
                }
            });
            // Index 0 puts the toolbar before the existing children.
            oldContentLayout.addView(toolbar, 0);
        } catch (InflateException e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        } catch (Exception e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        } catch (Error e) {
            try {
                Snack.makeText(this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
            } catch (Exception e2) {
            } catch (Error e2) {
            }
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // back button is handled in onKeyUp():
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true for the back key consumes the key-down, so the default back handling does
        // not run and onKeyUp alone closes the screen.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the back key is handled; returning false for other keys leaves them to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_BACK)
            return false;
        finish();
        // The custom transition replaces the default close animation, matching the toolbar
        // navigation button.
        overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
        return true;
    }
    
    /**
     * Fragment showing every setting on one page. It registers itself as change listener for the
     * three boolean switches and, while resumed, for SharedPreferences changes, keeping summaries
     * in step with stored values and restarting screens when the theme or color scheme changes.
     */
    public static class FullPreference extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener,
                    SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Indexed by color scheme code 0 to 3.
         */
        private static final int[] colorSchemeSummaryIds = {
            R.string.calendarprefs_color_scheme_summary_blue,
            R.string.calendarprefs_color_scheme_summary_pink,
            R.string.calendarprefs_color_scheme_summary_purple,
            R.string.calendarprefs_color_scheme_summary_green
        };
    
        /**
         * Indexed by the stored first-day code: 0 Saturday, 1 Sunday, 2 Monday.
         */
        private static final int[] firstDayOfWeekSummaryIds = {
            R.string.calendarprefs_first_day_of_week_summary_saturday,
            R.string.calendarprefs_first_day_of_week_summary_sunday,
            R.string.calendarprefs_first_day_of_week_summary_monday
        };
    
        /**
         * Indexed by the stored time-format code: 0 for 24-hour, 1 for AM/PM.
         */
        private static final int[] timeFormatSummaryIds = {
            R.string.calendarprefs_time_format_summary_24h,
            R.string.calendarprefs_time_format_summary_ampm
        };
    
        /**
         * Indexed by the stored notifications code 0 to 3. The array is static and onCreate may
         * overwrite slot 0, so once replaced the slot stays replaced for every later instance of
         * this fragment.
         */
        private static final int[] notificationsSummaryIds = {
            R.string.calendarprefs_notifications_summary_silent,
            R.string.calendarprefs_notifications_summary_vibration,
            R.string.calendarprefs_notifications_summary_notification,
            R.string.calendarprefs_notifications_summary_alarm
        };
    
        /**
         * References taken from the loaded preference tree in onCreate; the listeners below
         * compare against them and update their summaries.
         */
        private Preference useDarkThemePreference;
        private Preference colorSchemePreference;
        private Preference adjustSmallScreenPreference;
        private Preference keepScreenOnPreference;
        private Preference firstDayOfWeekPreference;
        private Preference timeFormatPreference;
    
        private Preference holidaysBirthdaysPreference;
        private Preference notificationsPreference;
    
        /**
         * Called for the dark-theme, small-screen and keep-screen-on switches only, so the new
         * value is always a Boolean. It runs before the new value is stored, and returning true
         * lets the preference store it.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            Activity activity = getActivity();
            boolean bool = (Boolean)o;
            if (preference == useDarkThemePreference) {
                // The switch is disabled so it cannot be toggled again while the restart is
                // pending.
                useDarkThemePreference.setSelectable(false);
                // Because the new value is not stored yet, this is the theme currently in use, and
                // the dialog built below matches the screen it appears over.
                boolean useDarkPrefTheme = getUseDarkPrefTheme(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        // On Android 12 and later the splash screen theme is set from the current
                        // dark flag; if the splash screen cannot be reached, the error is ignored.
                        activity.getSplashScreen().setSplashScreenTheme(useDarkPrefTheme ? 0 : R.style.Theme_Dark_Logo);
                    } catch (Exception e) { // SplashScreen not found
                    } catch (Error e) {
                    }
                }
                int colorScheme = getColorScheme(activity);
                // The dialog theme follows the current dark flag and color scheme so it matches
                // the screen.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Calendar.getAlertDialogTheme(useDarkPrefTheme, colorScheme));
                builder.setMessage(R.string.calendarprefs_use_dark_theme_message).
                        setCancelable(false).
                        setPositiveButton(R.string.general_OK,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing both fields keeps onPause, which runs when Calendar
                                    // is started here, from dismissing the dialog again or
                                    // starting Calendar a second time.
                                    alertDialogShown = null;
                                    restartOnPause = false;
                                    TimeLineWidgetProvider.forceWidgetUpdate(activity);
                                    Intent intent = new Intent(activity, Calendar.class);
                                    // CLEAR_TOP finishes the activities above an existing Calendar
                                    // instance, this settings screen among them.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                    } catch (Error e) {
                                        Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                    }
                                    activity.overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
                                }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.calendarprefs_use_dark_theme_title2));
                alertDialog.setIcon(useDarkPrefTheme ? R.drawable.ic_menu_warning_dark : R.drawable.ic_menu_warning_text);
                // Kept so onPause can dismiss the dialog if the screen goes away while it is open.
                alertDialogShown = alertDialog;
                try {
                    alertDialog.show();
                } catch (Exception e) { // window token not valid or something else is wrong
                } catch (Error e) {
                }
                // Set even if show failed, so leaving the screen without pressing OK still returns
                // to Calendar through onPause.
                restartOnPause = true;
            } else if (preference == adjustSmallScreenPreference) {
                // The switch summary follows the new value at once, because the stored value still
                // holds the old one.
                adjustSmallScreenPreference.setSummary(bool ?
                        R.string.calendarprefs_adjust_small_screen_summary_on :
                        R.string.calendarprefs_adjust_small_screen_summary_off);
            } else if (preference == keepScreenOnPreference) {
                keepScreenOnPreference.setSummary(bool ?
                        R.string.calendarprefs_keep_screen_on_summary_on :
                        R.string.calendarprefs_keep_screen_on_summary_off);
            }
            return true;
        }
    
        /**
         * Reacts only while resumed, between registration in onResume and removal in onPause. A
         * null key carries no setting to act on and is ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null)
                return;
            Activity activity = getActivity();
            // A color scheme change reopens CalendarPrefs, whose onCreate picks the theme from the
            // stored scheme. The intent asks for this fragment without the header list, and
            // CLEAR_TOP replaces the running instance.
            if (key.equals(OPT_COLOR_SCHEME)) {
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
                Intent intent = new Intent(activity, CalendarPrefs.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FullPreference.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                } catch (Error e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                // Zero animations make the restart in place look like a simple redraw.
                activity.overridePendingTransition(0, 0);
            } else if (key.equals(OPT_FIRST_DAY_OF_WEEK)) {
                int firstDayOfWeek =
                        PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_FIRST_DAY_OF_WEEK, OPT_FIRST_DAY_OF_WEEK_DEF);
                // The stored code is used directly as the index, so it must be 0, 1 or 2, as
                // setFirstAndMarkedDayOfWeek writes.
                firstDayOfWeekPreference.setSummary(firstDayOfWeekSummaryIds[firstDayOfWeek]);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            } else if (key.equals(OPT_TIME_FORMAT)) {
                int timeFormat =
                        PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_TIME_FORMAT, OPT_TIME_FORMAT_DEF);
                timeFormatPreference.setSummary(timeFormatSummaryIds[timeFormat]);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            } else if (key.equals(OPT_NOTIFICATIONS)) {
                int notifications = PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_NOTIFICATIONS, OPT_NOTIFICATIONS_DEF);
                // When NotificationReceiver.canPostNotifications returns false for the chosen
                // mode, the disabled summary is shown instead of the mode's own summary.
                notificationsPreference.setSummary(NotificationReceiver.canPostNotifications(activity, intToNotifications(notifications)) ?
                        notificationsSummaryIds[notifications] :
                        R.string.calendarprefs_notifications_summary_disabled);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            }
        }
        
        /**
         * Loads the full preference tree, keeps references to the entries it updates, attaches the
         * change listener to the three boolean switches and sets the first summaries. A load
         * failure shows an error message and finishes the activity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Activity activity = getActivity();
            try {
                addPreferencesFromResource(R.xml.settings_full);
            } catch (Resources.NotFoundException e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Exception e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Error e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            }
            
            // These keys must exist in settings_full; the entries are used without null checks.
            useDarkThemePreference = findPreference(OPT_USE_DARK_THEME);
            useDarkThemePreference.setOnPreferenceChangeListener(this);

            colorSchemePreference = findPreference(OPT_COLOR_SCHEME);

            adjustSmallScreenPreference = findPreference(OPT_ADJUST_SMALL_SCREEN);
            adjustSmallScreenPreference.setOnPreferenceChangeListener(this);

            keepScreenOnPreference = findPreference(OPT_KEEP_SCREEN_ON);
            keepScreenOnPreference.setOnPreferenceChangeListener(this);

            firstDayOfWeekPreference = findPreference(OPT_FIRST_DAY_OF_WEEK);

            timeFormatPreference = findPreference(OPT_TIME_FORMAT);

            holidaysBirthdaysPreference = findPreference(OPT_HOLIDAYS_BIRTHDAYS);
        
            notificationsPreference = findPreference(OPT_NOTIFICATIONS);
            // On a device without a vibrator the silent summary is replaced, and a stored
            // Vibration setting becomes Silent. The listener is not registered yet, so that change
            // produces no callback; onResume sets the notifications summary afterwards.
            Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (!vibrator.hasVibrator()) {
                notificationsSummaryIds[0] = R.string.calendarprefs_notifications_summary_silent_novibrator;
                if (getNotifications(activity) == Notifications.Vibration)
                    setNotifications(activity, Notifications.Silent);
            }

            // The stored scheme code indexes the summary array directly, so it must be 0 to 3.
            colorSchemePreference.setSummary(colorSchemeSummaryIds[getColorScheme(activity)]);
            useDarkThemePreference.setSummary(getUseDarkTheme(activity) ?
                    R.string.calendarprefs_use_dark_theme_summary_on :
                    R.string.calendarprefs_use_dark_theme_summary_off);
            adjustSmallScreenPreference.setSummary(getAdjustToSmallScreen(activity) ?
                    R.string.calendarprefs_adjust_small_screen_summary_on :
                    R.string.calendarprefs_adjust_small_screen_summary_off);
            keepScreenOnPreference.setSummary(getKeepScreenOn(activity) ?
                    R.string.calendarprefs_keep_screen_on_summary_on :
                    R.string.calendarprefs_keep_screen_on_summary_off);
            // The first-day and time-format summaries use their stored codes as array indexes, the
            // same way onSharedPreferenceChanged does.
            firstDayOfWeekPreference.setSummary(firstDayOfWeekSummaryIds[
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_FIRST_DAY_OF_WEEK, OPT_FIRST_DAY_OF_WEEK_DEF)]);
            timeFormatPreference.setSummary(timeFormatSummaryIds[
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_TIME_FORMAT, OPT_TIME_FORMAT_DEF)]);
        }

        /**
         * Dialog currently shown for the dark-theme change, or null; onPause dismisses it.
         */
        private AlertDialog alertDialogShown = null;
        /**
         * True after the dark-theme dialog has been shown and OK has not yet been pressed; onPause
         * then starts Calendar.
         */
        private boolean restartOnPause = false;

        /**
         * Dismisses any open dialog, stops listening for preference changes and calls
         * TimeLineWidgetProvider.forceWidgetUpdate; if a dark-theme change is pending, it also
         * starts Calendar with CLEAR_TOP.
         */
        @Override
        public void onPause() {
            super.onPause();
            Activity activity = getActivity();
            if (alertDialogShown != null) {
                try {
                    alertDialogShown.dismiss();
                } catch (Exception e) {
                } catch (Error e) {
                }
                alertDialogShown = null;
            }
            // Paired with the registration in onResume, so callbacks arrive only while the
            // fragment is in the foreground.
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
            TimeLineWidgetProvider.forceWidgetUpdate(activity);
            if (restartOnPause) {
                Intent intent = new Intent(activity, Calendar.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                } catch (Error e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                activity.overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
            }
        }
    
        /**
         * Registers for preference changes and recomputes the holidays and notifications
         * summaries, which can change on other screens while this one is paused.
         */
        @Override
        public void onResume() {
            super.onResume();
            final Activity activity = getActivity();
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
            // Builds a slash-separated list of the enabled holiday kinds. Example: with religious
            // and custom enabled the text grows to "/R/C", using the short strings, and
            // substring(1) leaves "R/C"; at least one kind is enabled in this branch, so the
            // leading slash is always there to remove.
            if (getReligiousHolidays(activity) || getPublicHolidays(activity) || getCustomHolidays(activity)) {
                String holidaysBirthdaysDesc = "";
                if (getReligiousHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_religious_short);
                }
                if (getPublicHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_public_short);
                }
                if (getCustomHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_custom_short);
                }
                holidaysBirthdaysDesc = holidaysBirthdaysDesc.substring(1); // remove leading '/'
                if (getBirthdays(activity)) {
                    // The birthdays flag chooses between the format string that mentions birthdays
                    // and the one for holidays only; both take the list built above.
                    holidaysBirthdaysPreference.setSummary(getString(R.string.calendarprefs_holidaysbirthdays_summary_holidaysbirthdays, holidaysBirthdaysDesc));
                } else {
                    holidaysBirthdaysPreference.setSummary(getString(R.string.calendarprefs_holidaysbirthdays_summary_holidays, holidaysBirthdaysDesc));
                }
            } else {
                if (getBirthdays(activity)) {
                    holidaysBirthdaysPreference.setSummary(R.string.calendarprefs_holidaysbirthdays_summary_birthdays);
                } else {
                    holidaysBirthdaysPreference.setSummary(R.string.calendarprefs_holidaysbirthdays_summary_noholidaysbirthdays);
                }
            }
            // The notifications summary is refreshed here as well, because onCreate may have reset
            // the stored mode and permission to post can change while the screen is paused.
            int notifications = PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_NOTIFICATIONS, OPT_NOTIFICATIONS_DEF);
            notificationsPreference.setSummary(NotificationReceiver.canPostNotifications(activity, intToNotifications(notifications)) ?
                    notificationsSummaryIds[notifications] :
                    R.string.calendarprefs_notifications_summary_disabled);
        }
    }
    
    /**
     * Fragment for the weekday, time-format, holidays and notifications settings. It has no change
     * listener on individual preferences; it reacts to SharedPreferences changes while resumed and
     * refreshes summaries there and in onResume.
     */
    public static class HandlingPreference extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Same index layout as in FullPreference: 0 Saturday, 1 Sunday, 2 Monday.
         */
        private static final int[] firstDayOfWeekSummaryIds = {
            R.string.calendarprefs_first_day_of_week_summary_saturday,
            R.string.calendarprefs_first_day_of_week_summary_sunday,
            R.string.calendarprefs_first_day_of_week_summary_monday
        };
    
        private static final int[] timeFormatSummaryIds = {
            R.string.calendarprefs_time_format_summary_24h,
            R.string.calendarprefs_time_format_summary_ampm
        };
    
        /**
         * Static and separate from FullPreference's array; onCreate may overwrite slot 0 here too.
         */
        private static final int[] notificationsSummaryIds = {
            R.string.calendarprefs_notifications_summary_silent,
            R.string.calendarprefs_notifications_summary_vibration,
            R.string.calendarprefs_notifications_summary_notification,
            R.string.calendarprefs_notifications_summary_alarm
        };
    
        private Preference firstDayOfWeekPreference;
        private Preference timeFormatPreference;
    
        private Preference holidaysBirthdaysPreference;
        private Preference notificationsPreference;
    
        /**
         * Only the first-day, time-format and notifications keys are handled; each updates its
         * summary from the stored code and calls TimeLineWidgetProvider.forceWidgetUpdate.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null)
                return;
            Activity activity = getActivity();
            if (key.equals(OPT_FIRST_DAY_OF_WEEK)) {
                int firstDayOfWeek =
                        PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_FIRST_DAY_OF_WEEK, OPT_FIRST_DAY_OF_WEEK_DEF);
                // The stored code must be 0, 1 or 2 to index the array.
                firstDayOfWeekPreference.setSummary(firstDayOfWeekSummaryIds[firstDayOfWeek]);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            } else if (key.equals(OPT_TIME_FORMAT)) {
                int timeFormat =
                        PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_TIME_FORMAT, OPT_TIME_FORMAT_DEF);
                timeFormatPreference.setSummary(timeFormatSummaryIds[timeFormat]);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            } else if (key.equals(OPT_NOTIFICATIONS)) {
                int notifications = PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_NOTIFICATIONS, OPT_NOTIFICATIONS_DEF);
                notificationsPreference.setSummary(NotificationReceiver.canPostNotifications(activity, intToNotifications(notifications)) ?
                        notificationsSummaryIds[notifications] :
                        R.string.calendarprefs_notifications_summary_disabled);
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
            }
        }
        
        /**
         * Loads settings_handling, keeps references to the entries it updates and sets the
         * first-day and time-format summaries; the holidays and notifications summaries are set in
         * onResume.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Activity activity = getActivity();
            try {
                addPreferencesFromResource(R.xml.settings_handling);
            } catch (Resources.NotFoundException e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Exception e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Error e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            }
            
            // These keys must exist in settings_handling; the entries are used without null
            // checks.
            firstDayOfWeekPreference = findPreference(OPT_FIRST_DAY_OF_WEEK);

            timeFormatPreference = findPreference(OPT_TIME_FORMAT);

            holidaysBirthdaysPreference = findPreference(OPT_HOLIDAYS_BIRTHDAYS);

            notificationsPreference = findPreference(OPT_NOTIFICATIONS);
            // Without a vibrator the silent summary is replaced and a stored Vibration setting
            // becomes Silent, before the change listener is registered in onResume.
            Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (!vibrator.hasVibrator()) {
                notificationsSummaryIds[0] = R.string.calendarprefs_notifications_summary_silent_novibrator;
                if (getNotifications(activity) == Notifications.Vibration)
                    setNotifications(activity, Notifications.Silent);
            }

            firstDayOfWeekPreference.setSummary(firstDayOfWeekSummaryIds[
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_FIRST_DAY_OF_WEEK, OPT_FIRST_DAY_OF_WEEK_DEF)]);
            timeFormatPreference.setSummary(timeFormatSummaryIds[
                    PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_TIME_FORMAT, OPT_TIME_FORMAT_DEF)]);
        }

        /**
         * Stops listening for preference changes and calls
         * TimeLineWidgetProvider.forceWidgetUpdate; this fragment has no dialog or restart to
         * handle.
         */
        @Override
        public void onPause() {
            super.onPause();
            Activity activity = getActivity();
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
            TimeLineWidgetProvider.forceWidgetUpdate(activity);
        }
    
        /**
         * Registers for changes and rebuilds the holidays and notifications summaries, because
         * they can change on other screens while this one is paused.
         */
        @Override
        public void onResume() {
            super.onResume();
            Activity activity = getActivity();
            PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
            if (getReligiousHolidays(activity) || getPublicHolidays(activity) || getCustomHolidays(activity)) {
                String holidaysBirthdaysDesc = "";
                if (getReligiousHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_religious_short);
                }
                if (getPublicHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_public_short);
                }
                if (getCustomHolidays(activity)) {
                    holidaysBirthdaysDesc += "/" + getString(R.string.calendarprefs_holidaysbirthdays_custom_short);
                }
                // At least one holiday kind is enabled in this branch, so the text starts with a
                // slash; for example "/P" becomes "P".
                holidaysBirthdaysDesc = holidaysBirthdaysDesc.substring(1); // remove leading '/'
                if (getBirthdays(activity)) {
                    holidaysBirthdaysPreference.setSummary(
                            getString(R.string.calendarprefs_holidaysbirthdays_summary_holidaysbirthdays, holidaysBirthdaysDesc));
                } else {
                    holidaysBirthdaysPreference.setSummary(
                            getString(R.string.calendarprefs_holidaysbirthdays_summary_holidays, holidaysBirthdaysDesc));
                }
            } else {
                if (getBirthdays(activity)) {
                    holidaysBirthdaysPreference.setSummary(
                            R.string.calendarprefs_holidaysbirthdays_summary_birthdays);
                } else {
                    holidaysBirthdaysPreference.setSummary(
                            R.string.calendarprefs_holidaysbirthdays_summary_noholidaysbirthdays);
                }
            }
            int notifications = PreferenceManager.getDefaultSharedPreferences(activity).getInt(OPT_NOTIFICATIONS, OPT_NOTIFICATIONS_DEF);
            notificationsPreference.setSummary(NotificationReceiver.canPostNotifications(activity, intToNotifications(notifications)) ?
                    notificationsSummaryIds[notifications] :
                    R.string.calendarprefs_notifications_summary_disabled);
        }
    }
    
    /**
     * Fragment for the display settings: dark theme, color scheme, small-screen adjustment and
     * keep screen on. Switch changes go through onPreferenceChange; a color scheme change arrives
     * through the SharedPreferences listener and reopens the settings screen.
     */
    public static class DisplayPreference extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener,
                    SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Indexed by color scheme code 0 to 3.
         */
        private static final int[] colorSchemeSummaryIds = {
            R.string.calendarprefs_color_scheme_summary_blue,
            R.string.calendarprefs_color_scheme_summary_pink,
            R.string.calendarprefs_color_scheme_summary_purple,
            R.string.calendarprefs_color_scheme_summary_green
        };

        private Preference useDarkThemePreference;
        private Preference colorSchemePreference;
        private Preference adjustSmallScreenPreference;
        private Preference keepScreenOnPreference;

        /**
         * Registered only on the three boolean switches, so the cast to Boolean holds. It works as
         * in FullPreference: the stored value is still the old one here, and returning true lets
         * the new one be stored.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            Activity activity = getActivity();
            boolean bool = (Boolean)o;
            // Disabling the switch blocks a second toggle while the dark-theme restart is pending.
            if (preference == useDarkThemePreference) {
                useDarkThemePreference.setSelectable(false);
                boolean useDarkPrefTheme = getUseDarkPrefTheme(activity);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        activity.getSplashScreen().setSplashScreenTheme(useDarkPrefTheme ? 0 : R.style.Theme_Dark_Logo);
                    } catch (Exception e) { // SplashScreen not found
                    } catch (Error e) {
                    }
                }
                int colorScheme = getColorScheme(activity);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Calendar.getAlertDialogTheme(useDarkPrefTheme, colorScheme));
                builder.setMessage(R.string.calendarprefs_use_dark_theme_message).
                        setCancelable(false).
                        setPositiveButton(R.string.general_OK,
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Clearing both fields keeps onPause from dismissing the
                                    // dialog again or starting Calendar a second time when
                                    // Calendar starts here.
                                    alertDialogShown = null;
                                    restartOnPause = false;
                                    TimeLineWidgetProvider.forceWidgetUpdate(activity);
                                    Intent intent = new Intent(activity, Calendar.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    try {
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                    } catch (Error e) {
                                        Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                                    }
                                    activity.overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
                                }
                                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setTitle(getString(R.string.calendarprefs_use_dark_theme_title2));
                alertDialog.setIcon(useDarkPrefTheme ? R.drawable.ic_menu_warning_dark : R.drawable.ic_menu_warning_text);
                alertDialogShown = alertDialog;
                try {
                    alertDialog.show();
                } catch (Exception e) { // window token not valid or something else is wrong
                } catch (Error e) {
                }
                // Set after show, so leaving without pressing OK still starts Calendar from
                // onPause.
                restartOnPause = true;
            } else if (preference == adjustSmallScreenPreference) {
                adjustSmallScreenPreference.setSummary(bool ?
                        R.string.calendarprefs_adjust_small_screen_summary_on :
                        R.string.calendarprefs_adjust_small_screen_summary_off);
            } else if (preference == keepScreenOnPreference) {
                keepScreenOnPreference.setSummary(bool ?
                        R.string.calendarprefs_keep_screen_on_summary_on :
                        R.string.calendarprefs_keep_screen_on_summary_off);
            }
            return true;
        }
        
        /**
         * Ignores a null key and reacts only to the color scheme key; changes reach it only while
         * the fragment is registered in onResume.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null)
                return;
            Activity activity = getActivity();
            if (key.equals(OPT_COLOR_SCHEME)) {
                TimeLineWidgetProvider.forceWidgetUpdate(activity);
                // Unlike FullPreference, the intent names no fragment, so the restarted activity
                // opens without a chosen fragment; CLEAR_TOP replaces the running instance and
                // onCreate applies the new scheme's theme.
                Intent intent = new Intent(activity, CalendarPrefs.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                } catch (Error e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                // No animation, so the new theme simply replaces the old screen.
                activity.overridePendingTransition(0, 0);
            }
        }
        
        /**
         * Loads settings_display, attaches the change listener to the three switches and sets all
         * four summaries from the stored values. A load failure shows an error message and
         * finishes the activity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Activity activity = getActivity();
            try {
                addPreferencesFromResource(R.xml.settings_display);
            } catch (Resources.NotFoundException e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Exception e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            } catch (Error e) {
                try {
                    Snack.makeText(activity, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                } catch (Exception e2) {
                } catch (Error e2) {
                }
                activity.finish();
            }

            useDarkThemePreference = findPreference(OPT_USE_DARK_THEME);
            useDarkThemePreference.setOnPreferenceChangeListener(this);

            colorSchemePreference = findPreference(OPT_COLOR_SCHEME);

            adjustSmallScreenPreference = findPreference(OPT_ADJUST_SMALL_SCREEN);
            adjustSmallScreenPreference.setOnPreferenceChangeListener(this);

            keepScreenOnPreference = findPreference(OPT_KEEP_SCREEN_ON);
            keepScreenOnPreference.setOnPreferenceChangeListener(this);

            // The dark-theme summary uses the stored flag without the platform check, so it can
            // read on while an older platform still shows the light theme.
            useDarkThemePreference.setSummary(getUseDarkTheme(activity) ?
                    R.string.calendarprefs_use_dark_theme_summary_on :
                    R.string.calendarprefs_use_dark_theme_summary_off);
            // The stored scheme code indexes the summary array, so it must be 0 to 3.
            colorSchemePreference.setSummary(colorSchemeSummaryIds[getColorScheme(activity)]);
            adjustSmallScreenPreference.setSummary(getAdjustToSmallScreen(activity) ?
                    R.string.calendarprefs_adjust_small_screen_summary_on :
                    R.string.calendarprefs_adjust_small_screen_summary_off);
            keepScreenOnPreference.setSummary(getKeepScreenOn(activity) ?
                    R.string.calendarprefs_keep_screen_on_summary_on :
                    R.string.calendarprefs_keep_screen_on_summary_off);
        }

        /**
         * Dialog currently shown for the dark-theme change, or null; onPause dismisses it.
         */
        private AlertDialog alertDialogShown = null;
        /**
         * True while a dark-theme change is waiting for OK; onPause then starts Calendar.
         */
        private boolean restartOnPause = false;

        /**
         * Dismisses any open dialog, unregisters the listener and calls
         * TimeLineWidgetProvider.forceWidgetUpdate; a pending dark-theme change also starts
         * Calendar with CLEAR_TOP.
         */
        @Override
        public void onPause() {
            super.onPause();
            Activity activity = getActivity();
            if (alertDialogShown != null) {
                try {
                    alertDialogShown.dismiss();
                } catch (Exception e) {
                } catch (Error e) {
                }
                alertDialogShown = null;
            }
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);

            TimeLineWidgetProvider.forceWidgetUpdate(activity);
            if (restartOnPause) {
                Intent intent = new Intent(activity, Calendar.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                } catch (Error e) {
                    Snack.makeText(activity, R.string.general_cannot_start_activity_toast, Snack.Type.Error).show();
                }
                activity.overridePendingTransition(R.anim.left_enter, R.anim.left_exit);
            }
        }
    
        /**
         * Registers for changes only while resumed, pairing with the removal in onPause; this
         * fragment has no summaries that need refreshing on resume.
         */
        @Override
        public void onResume() {
            super.onResume();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        }
    }
}
