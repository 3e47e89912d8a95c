// United States //
// Federal holidays on their own dates (days off given in place of a holiday that falls on a
// weekend are not included), for the year Calendar.getYear().
var year = Calendar.getYear();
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
if (year >= 1986) Calendar.addHoliday(1, nthWeekday(1, 2, 3), "Martin Luther King Jr. Day", true);
Calendar.addHoliday(2, nthWeekday(2, 2, 3), "Washington's Birthday", true);
Calendar.addHoliday(5, lastWeekday(5, 31, 2), "Memorial Day", true);
if (year >= 2021) Calendar.addHoliday(6, 19, "Juneteenth", true);
Calendar.addHoliday(7, 4, "Independence Day", true);
Calendar.addHoliday(9, nthWeekday(9, 2, 1), "Labor Day", true);
Calendar.addHoliday(10, nthWeekday(10, 2, 2), "Columbus Day", true);
Calendar.addHoliday(11, 11, "Veterans Day", true);
Calendar.addHoliday(11, nthWeekday(11, 5, 4), "Thanksgiving Day", true);
Calendar.addHoliday(12, 25, "Christmas Day", true);
