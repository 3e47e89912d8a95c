/*
 * Tests holidays and birthdays in three ways: choosing them in HolidaysBirthdaysActivity until
 * their names are drawn on the time line, the yearly lists computed for religious calendars and
 * countries, and the flag icon shown after a custom script is checked. The helpers do the legwork.
 * choose picks a titled option from the latest popup list, check waits for the flag icon,
 * drawnTexts records every string the time line draws, and dates formats chosen days of a list.
 * Lists and checks are produced in the background, so the tests poll with real sleeps and
 * main-looper idling.
 */
package com.cydario.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScriptWebView.class)
public class HolidaysBirthdaysTest {

    @Test
    public void chosenHolidaysAndBirthdaysAreShownOnTimeLine() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);

        HolidaysBirthdaysActivity settings = Robolectric.buildActivity(HolidaysBirthdaysActivity.class).setup().get();
        // Each section switch is turned on before its add button is used.
        settings.findViewById(R.id.calendarprefs_holidaysbirthdays_religious).performClick();
        choose(settings, R.id.calendarprefs_holidaysbirthdays_religious_add, "Western Christian");
        settings.findViewById(R.id.calendarprefs_holidaysbirthdays_public).performClick();
        choose(settings, R.id.calendarprefs_holidaysbirthdays_public_add, "United States");
        // a country with a two-part id is removed through its popup
        choose(settings, R.id.calendarprefs_holidaysbirthdays_public_add, "Canada (English)");
        ListView countries = settings.findViewById(R.id.calendarprefs_holidaysbirthdays_public_list);
        StartApp.idle();
        // Rows only exist once the list has laid out, which the idle above allows.
        countries.getChildAt(1).findViewById(R.id.holidaysadapter_title).performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.publicholidaysoptions_remove).performClick();
        assertEquals(1, countries.getAdapter().getCount());
        settings.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays).performClick();
        ((EditText) settings.findViewById(R.id.calendarprefs_holidaysbirthdays_birthdays_code)).setText("Calendar.addBirthday(12, 25, 'Ann');");
        // The second button of the dialog saves the settings and finishes the activity.
        settings.findViewById(R.id.dialogtwobuttons_button2).performClick();
        assertTrue(settings.isFinishing());

        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        // Month 11 in GregorianCalendar is December, so the view is moved to 25 December 2024.
        timeLine.timeLineView.setOffset(new GregorianCalendar(2024, 11, 25).getTimeInMillis(), 0, 0);
        List<String> texts = new ArrayList<>();
        // Redraws up to 200 times with 20 ms sleeps until the merged label appears.
        for (int i = 0; i < 200 && !texts.contains("Christmas Day | Ann"); i++) {
            StartApp.idle();
            Thread.sleep(20);
            texts = drawnTexts(timeLine.timeLineView);
        }
        // western and US Christmas Day are merged into one name, with the birthday beside it
        assertTrue(texts.toString(), texts.contains("Christmas Day | Ann"));
        assertTrue(texts.toString(), texts.contains("St Stephen's Day"));
    }

    @Test
    public void religiousAndPublicHolidaysAreComputedForOneYear() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        StartApp.writeLayers(context);
        // The settings are stored directly rather than through the activity: four religious
        // calendars and the country codes de and us.
        CalendarPrefs.setHolidaysAndBirthdays(context, true, new HashSet<>(Arrays.asList("western", "eastern", "jewish", "muslim")),
                true, new HashSet<>(Arrays.asList("de", "us")), false, false);

        TimeLineActivity timeLine = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        timeLine.timeLineView.setOffset(new GregorianCalendar(2024, 5, 1).getTimeInMillis(), 0, 0);
        // Each pass idles, redraws the view at June 2024 and sleeps, for up to 300 passes, until
        // the US list for 2024 can be read back.
        for (int i = 0; i < 300 && Day.readPublicHolidayList(context, "us", 2024).isEmpty(); i++) {
            StartApp.idle();
            drawnTexts(timeLine.timeLineView);
            Thread.sleep(20);
        }

        // Easter and Whit Monday in a leap year, Pascha by the Julian computus
        assertEquals("[2/31 Easter Sunday*, 4/20 Whit Monday*]", dates(Day.readReligiousHolidayList(context, "western", "", 2024), "Easter Sunday", "Whit Monday"));
        assertEquals("[4/5 Pascha*]", dates(Day.readReligiousHolidayList(context, "eastern", "", 2024), "Pascha"));
        // Hanukkah has no asterisk, so its flag is false while the other two are true.
        assertEquals("[3/23 Passover*, 9/12 Yom Kippur*, 11/26 Hanukkah]", dates(Day.readReligiousHolidayList(context, "jewish", "", 2024), "Passover", "Yom Kippur", "Hanukkah"));
        assertEquals("[3/10 Eid al-Fitr*]", dates(Day.readReligiousHolidayList(context, "muslim", "", 2024), "Eid al-Fitr"));
        assertEquals("[9/3 Tag der Deutschen Einheit*]", dates(Day.readPublicHolidayList(context, "de", 2024), "Tag der Deutschen Einheit"));
        // 4/27 is 27 May and 10/28 is 28 November 2024.
        assertEquals("[4/27 Memorial Day*, 10/28 Thanksgiving Day*]", dates(Day.readPublicHolidayList(context, "us", 2024), "Memorial Day", "Thanksgiving Day"));
    }

    @Test
    public void customScriptsAreCheckedAndErrorsReported() throws Exception {
        HolidaysBirthdaysActivity settings = Robolectric.buildActivity(HolidaysBirthdaysActivity.class).setup().get();
        EditText code = settings.findViewById(R.id.calendarprefs_holidaysbirthdays_custom_code);
        TextView flag = settings.findViewById(R.id.calendarprefs_holidaysbirthdays_custom_flag);

        // The expected icons are: checked for a script that adds a holiday, warning for valid code
        // that adds nothing, error for an unclosed call, and error for addBirthday in the custom
        // holiday field.
        assertEquals(R.drawable.ic_menu_checked_disabled, check(code, flag, "Calendar.addHoliday(5, 4, 'Star Wars Day', false);"));
        assertEquals(R.drawable.ic_menu_warning_disabled, check(code, flag, "var nothing = 0;"));
        assertEquals(R.drawable.ic_menu_error_disabled, check(code, flag, "Calendar.addHoliday(5, 4, 'Star Wars Day', false"));
        assertEquals(R.drawable.ic_menu_error_disabled, check(code, flag, "Calendar.addBirthday(5, 4, 'Luke');"));
    }

    private static void choose(HolidaysBirthdaysActivity settings, int addId, String title) {
        settings.findViewById(addId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.options_listview);
        // Rows are built through the adapter rather than taken from the list's children, so rows
        // that are not laid out can still be matched.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.textintegeradapter_text);
            // The list itself is passed as the clicked view, with the index as both position and
            // id.
            if (text.getText().toString().equals(title)) list.performItemClick(list, i, i);
        }
    }

    private static int check(EditText code, TextView flag, String script) throws Exception {
        code.setText(script);
        // The flag's left drawable stays null until the background check ends; polling lasts at
        // most 300 passes of 20 ms.
        for (int i = 0; i < 300 && flag.getCompoundDrawables()[0] == null; i++) {
            Thread.sleep(20);
            StartApp.idle();
        }
        Drawable drawable = flag.getCompoundDrawables()[0];
        // Returns 0 when no flag appeared, otherwise the resource id the shadow records for the
        // drawable.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private static List<String> drawnTexts(TimeLineView view) {
        final List<String> texts = new ArrayList<>();
        view.measure(720, 1280);
        view.layout(0, 0, 720, 1280);
        // Overriding drawText on the canvas records each string the view draws through this
        // overload, instead of reading pixels.
        view.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** month (from 0)/day, name and * for a major holiday of the named days of a list */
    private static String dates(List<Day> list, String... names) {
        List<String> dates = new ArrayList<>();
        for (Day day : list)
            if (Arrays.asList(names).contains(day.name)) dates.add(day.month + "/" + day.day + " " + day.name + (day.flag ? "*" : ""));
        return dates.toString();
    }
}
