// Ireland //
// Holidays kept in the whole country by law, on their own dates (days off given in place of a
// holiday that falls on a weekend are not included), for the year Calendar.getYear().
var year = Calendar.getYear();
// Easter Sunday by the Gregorian computus (the anonymous algorithm), as a day of the year
var a = year % 19, b = Math.floor(year / 100), c = year % 100;
var h = (19 * a + b - Math.floor(b / 4) - Math.floor((b - Math.floor((b + 8) / 25) + 1) / 3) + 15) % 30;
var l = (32 + 2 * (b % 4) + 2 * Math.floor(c / 4) - h - c % 4) % 7;
var m = Math.floor((a + 11 * h + 22 * l) / 451);
var easter = Calendar.getDayOfYear(Math.floor((h + l - 7 * m + 114) / 31), (h + l - 7 * m + 114) % 31 + 1);
var easterHoliday = function (offset, name) {
  Calendar.addHoliday(Calendar.getMonth(easter + offset), Calendar.getDay(easter + offset), name, true);
};
// day of the month of the n-th weekday (1 Sunday, 2 Monday ... 7 Saturday) of a month
var nthWeekday = function (month, weekday, n) {
  return 1 + (weekday - Calendar.getWeekday(month, 1) + 7) % 7 + 7 * (n - 1);
};
// day of the month of the last weekday (1 Sunday, 2 Monday ... 7 Saturday) of a month that has
// lastDay days
var lastWeekday = function (month, lastDay, weekday) {
  return lastDay - (Calendar.getWeekday(month, lastDay) - weekday + 7) % 7;
};
Calendar.addHoliday(1, 1, "New Year's Day", true);
// St Brigid's Day: the first Monday in February, or 1 February when that is a Friday
if (year >= 2023) Calendar.addHoliday(2, Calendar.getWeekday(2, 1) == 6 ? 1 : nthWeekday(2, 2, 1), "St Brigid's Day", true);
Calendar.addHoliday(3, 17, "St Patrick's Day", true);
easterHoliday(1, "Easter Monday");
Calendar.addHoliday(5, nthWeekday(5, 2, 1), "May Day", true);
Calendar.addHoliday(6, nthWeekday(6, 2, 1), "June Holiday", true);
Calendar.addHoliday(8, nthWeekday(8, 2, 1), "August Holiday", true);
Calendar.addHoliday(10, lastWeekday(10, 31, 2), "October Holiday", true);
Calendar.addHoliday(12, 25, "Christmas Day", true);
Calendar.addHoliday(12, 26, "St Stephen's Day", true);
