// United Kingdom //
// Bank holidays of England and Wales by their regular rules, on their own dates (days off given in
// place of a holiday that falls on a weekend, and holidays moved or added for one year only, are
// not included), for the year Calendar.getYear().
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
easterHoliday(-2, "Good Friday");
easterHoliday(1, "Easter Monday");
Calendar.addHoliday(5, nthWeekday(5, 2, 1), "Early May bank holiday", true);
Calendar.addHoliday(5, lastWeekday(5, 31, 2), "Spring bank holiday", true);
Calendar.addHoliday(8, lastWeekday(8, 31, 2), "Summer bank holiday", true);
Calendar.addHoliday(12, 25, "Christmas Day", true);
Calendar.addHoliday(12, 26, "Boxing Day", true);
